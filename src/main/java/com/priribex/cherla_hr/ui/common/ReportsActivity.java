/*
 * Collects either a single month or a from/to date range and opens AttendanceReportActivity with
 * that choice. The monthly radio button switches which input group is visible. Tapping a date
 * label opens a picker limited to the past year up to today, and the chosen date is kept as an
 * unpadded year-month-day string next to a formatted label. Generate first runs isDatePick, which
 * checks the fields of the active mode and shows a snackbar for each problem, and only then builds
 * the intent.
 */
package com.priribex.cherla_hr.ui.common;

import android.animation.LayoutTransition;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.ErrorSnackBar;

import java.util.Calendar;
import java.util.Date;

public class ReportsActivity extends AppCompatActivity 
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView tvMonthWise, tvFromDate, tvToDate;
    private RelativeLayout rlBetweenDate;
    private LinearLayout llMonthly;
    private RadioButton rbMonthly;

    /**
     * Raw picker values as year-month-day strings with a one-based month; each is null until the
     * user picks it, and each keeps its value while the other mode is active.
     */
    private String fromDate, toDate, monthWise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initializeView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int i = item.getItemId();

        if(i == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeView(){
        rbMonthly = findViewById(R.id.rb_monthly);
        Button btnGenerate = findViewById(R.id.btn_generate);

        tvMonthWise = findViewById(R.id.tv_month);
        tvFromDate = findViewById(R.id.tv_from_date);
        tvToDate = findViewById(R.id.tv_to_date);
        rlBetweenDate = findViewById(R.id.rl_between);
        llMonthly = findViewById(R.id.ll_monthly);

        rbMonthly.setOnCheckedChangeListener(this);

        btnGenerate.setOnClickListener(this);
        tvMonthWise.setOnClickListener(this);
        tvFromDate.setOnClickListener(this);
        tvToDate.setOnClickListener(this);

        // container animates visibility changes of its children over 500 ms, so switching modes
        // transitions the groups in and out.
        LinearLayout layout = findViewById(R.id.container);

        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);

        layout.setLayoutTransition(layoutTransition);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checked shows the month field and hides the range; unchecked does the reverse, so one
        // input group is visible at a time.
        if(isChecked){
            llMonthly.setVisibility(View.VISIBLE);
            rlBetweenDate.setVisibility(View.GONE);
        } else {
            rlBetweenDate.setVisibility(View.VISIBLE);
            llMonthly.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_generate:
                // Nothing is launched unless isDatePick passes; when it fails it has already shown
                // the reason.
                if(!isDatePick()) return;
                onGenerateReport();
                break;

            case R.id.tv_month:
                getDateAndMonth(tvMonthWise);
                break;

            case R.id.tv_from_date:
                getDateAndMonth(tvFromDate);
                break;

            case R.id.tv_to_date:
                getDateAndMonth(tvToDate);
                break;

            default:
                break;
        }
    }

    private void onGenerateReport(){
        Intent intent = new Intent(this, AttendanceReportActivity.class);
        // The boolean report type tells the receiving screen which extras were sent: monthWise
        // when true, fromDate and toDate when false.
        intent.putExtra(getString(R.string.param_type), rbMonthly.isChecked());

        if(rbMonthly.isChecked()){
            intent.putExtra(getString(R.string.param_monthly), monthWise);
        } else {
            intent.putExtra(getString(R.string.param_from_date), fromDate);
            intent.putExtra(getString(R.string.param_to_date), toDate);
        }
        startActivity(intent);
    }

    /**
     * Opens a picker preset to today and routes the result by the id of the tapped label; any id
     * other than the month and from-date labels is treated as the to-date field.
     */
    private void getDateAndMonth(final TextView view){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        StringBuilder date = new StringBuilder();
                        // DatePicker months are zero-based, so month + 1 is stored; picking the
                        // fifth of January yields year-1-5, with no zero padding.
                        date.append(year).append("-").append(month + 1).append("-").append(day);

                        if(view.getId() == R.id.tv_month){
                            monthWise = date.toString();
                            tvMonthWise.setText(DateTimeFormat.getMonthAndYear(DateTimeFormat.getDateType(monthWise)));

                        } else if(view.getId() == R.id.tv_from_date){
                            fromDate = date.toString();
                            tvFromDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(fromDate)));

                        } else{
                            toDate = date.toString();
                            tvToDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(toDate)));
                        }
                    }
                }, year, month, day);
        // The selectable window runs from the same moment one year ago up to now, so future dates
        // cannot be chosen.
        datePickerDialog.getDatePicker().setMinDate(getMinimumDate());
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Current time minus one calendar year, in epoch milliseconds.
     */
    private long getMinimumDate(){
        Date date = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, -1);

        return calendar.getTime().getTime();
    }

    /**
     * In monthly mode only monthWise must be set; in range mode both ends must be set and then
     * correctly ordered, and the first missing field is the one reported. The snackbar is anchored
     * on rlBetweenDate in both modes.
     */
    private boolean isDatePick(){
        boolean isDateSuccess;

        if(rbMonthly.isChecked()) {
            if(monthWise == null || monthWise.isEmpty()) {
                isDateSuccess = false;
                ErrorSnackBar.onCustomMessage(rlBetweenDate, getString(R.string.error_month_not_select));

            } else {
                isDateSuccess = true;
            }
        }
        else {
            if(fromDate == null || fromDate.isEmpty()) {
                isDateSuccess = false;
                ErrorSnackBar.onCustomMessage(rlBetweenDate, getString(R.string.error_from_date_not_select));

            } else if(toDate == null || toDate.isEmpty()){
                isDateSuccess = false;
                ErrorSnackBar.onCustomMessage(rlBetweenDate, getString(R.string.error_to_date_not_select));

            } else {
                isDateSuccess = isDateValid(fromDate, toDate);
            }
        }
        return isDateSuccess;
    }

    /**
     * A start before the end passes silently; equal dates pass but still show the equal-date
     * message; a later start, or a null parsed start, fails with the ordering message.
     */
    private boolean isDateValid(String startDateText, String endDateText){
        boolean timeStatus = true;

        Date startDate = DateTimeFormat.getDateType(startDateText);
        Date endDate = DateTimeFormat.getDateType(endDateText);

        if ((startDate != null) && (startDate.before(endDate))){
            timeStatus = true;

        } else if((startDate != null) && (startDate.equals(endDate))){
            timeStatus = true;
            ErrorSnackBar.onCustomMessage(rlBetweenDate, getString(R.string.error_date_equal));

        } else {
            timeStatus = false;
            ErrorSnackBar.onCustomMessage(rlBetweenDate, getString(R.string.error_start_date_is_greater_than_end_date));
        }

        return timeStatus;
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }
}
