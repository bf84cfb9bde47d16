package com.priribex.cherla_hr.ui.common;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.DateTimeFormat;

import java.util.Date;

/**
 <pre>
 Use {@link AttendanceDetailsActivity} to see Employee's Daily Attendance Details
 Invoked from {@link AttendanceReportActivity}
 </pre>
 */
public class AttendanceDetailsActivity extends AppCompatActivity
{
    /**Used to show the attendance Date*/
    private TextView tvDayOfWeek;
    /**Used to show the attendance Date*/
    private TextView tvDate;
    /**Used to show the attendance Date*/
    private TextView tvMonthYear;
    /**Used to show the attendance Shift*/
    private TextView tvShift;
    /**Used to show the attendance Status*/
    private TextView tvStatus;
    /**Used to show the attendance In Time*/
    private TextView tvInTime;
    /**Used to show the attendance Out Time*/
    private TextView tvOutTime;
    /**Used to show the attendance Duration*/
    private TextView tvDuration;
    /**Used to show the attendance Over-Time*/
    private TextView tvOt;
    /**Holds the selected date, to show attendance details*/
    private String dateText;
    /**Holds the selected Shift, to show attendance details*/
    private String shift;
    /**Holds the selected Status, to show attendance details*/
    private String status;
    /**Holds the selected In Time, to show attendance details*/
    private String inTime;
    /**Holds the selected Out Time, to show attendance details*/
    private String outTime;
    /**Holds the selected Duration, to show attendance details*/
    private String duration;
    /**Holds the selected Over-Time, to show attendance details*/
    private String ot;
    
    /**
     * Reads the attendance row passed by AttendanceReportActivity and shows it; it makes no
     * network request of its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is left empty because the date is shown in the three date views instead.
            getSupportActionBar().setTitle("");
        }
    
        // The views must be bound before setData writes to them.
        initializeView();
        Bundle extras = getIntent().getExtras();
        // Without extras, setData is skipped and the views keep their layout defaults.
        if(extras != null)
        {
            // These keys must match the ones AttendanceReportActivity.onClick uses when putting
            // the extras.
            dateText = extras.getString(getString(R.string.param_date));
            shift = extras.getString(getString(R.string.param_shift));
            status = extras.getString(getString(R.string.param_status));
            inTime = extras.getString(getString(R.string.param_in_time));
            outTime = extras.getString(getString(R.string.param_out_time));
            duration = extras.getString(getString(R.string.param_duration));
            ot = extras.getString(getString(R.string.param_ot));
            
            setData();
        }
    }
    
    /**
     * This method is used to initialize the Layout Views.
     */
    private void initializeView()
    {
        tvDayOfWeek = findViewById(R.id.tv_day_of_week);
        tvDate = findViewById(R.id.tv_date);
        tvMonthYear = findViewById(R.id.tv_month_year);
        tvShift = findViewById(R.id.tv_shift);
        tvStatus = findViewById(R.id.tv_status);
        tvInTime = findViewById(R.id.tv_in_time);
        tvOutTime = findViewById(R.id.tv_out_time);
        tvDuration = findViewById(R.id.tv_duration);
        tvOt = findViewById(R.id.tv_ot);
    }
    
    /**
     * This method is used to set selected Attendance Data to Views. <br>
     * Dates are formatted using {@link DateTimeFormat} methods.
     */
    private void setData()
    {
        tvShift.setText(shift);
        tvStatus.setText(status);
        tvInTime.setText(inTime);
        tvOutTime.setText(outTime);
        tvDuration.setText(duration);
        tvOt.setText(ot);
        
        // dateText is in the form DateTimeFormat.getRequestDate produces in
        // AttendanceReportActivity, so getDateType parses it back here. It is then shown as
        // weekday, day and month-year in separate views.
        Date date = DateTimeFormat.getDateType(dateText);
        tvDayOfWeek.setText(DateTimeFormat.getWeek(date));
        tvDate.setText(DateTimeFormat.getDay(date));
        tvMonthYear.setText(DateTimeFormat.getMonthAndYear(date));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            // The toolbar up arrow acts as back, returning to the report screen already on the
            // stack.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
