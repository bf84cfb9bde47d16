/*
 * Shows one leave application whose fields arrive as Intent extras from a history row tapped in
 * LeaveActivity. onCreate binds the views, copies the extras into fields and then calls
 * setDataIntoView, which reformats the four date strings through DateTimeFormat and writes every
 * value. The casual-leave and loss-of-pay row is made visible only when the status is exactly
 * "Approved".
 */
package com.priribex.cherla_hr.ui.common;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.DateTimeFormat;

public class LeaveDetailsActivity extends AppCompatActivity {


    /**
     * Copies of the extras; if the Intent carries no extras they keep their defaults and
     * setDataIntoView is never called.
     */
    private String appliedDate;
    private String reason;
    private String fromDate;
    private String toDate;
    private String status;
    private String statusDate;
    private int days;
    private int casualLeave;
    private int lossOfPay;

    private TextView tvAppliedDate;
    private TextView tvReasonOfApply;
    private TextView tvFromDate;
    private TextView tvToDate;
    private TextView tvStatus;
    private TextView tvStatusDate;
    private TextView tvDays;
    private TextView tvLossOfPay;
    private TextView tvCasualLeave;
    private LinearLayout llLeaveType;


    /**
     * initializeView must run before the extras are read, because setDataIntoView writes into the
     * views it looks up. The extra keys come from the same string resources LeaveActivity uses
     * when it puts them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initializeView();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){

            appliedDate = bundle.getString(getString(R.string.param_applied_date));
            reason = bundle.getString(getString(R.string.param_reason));
            fromDate = bundle.getString(getString(R.string.param_from_date));
            toDate = bundle.getString(getString(R.string.param_to_date));
            status = bundle.getString(getString(R.string.param_status));
            statusDate = bundle.getString(getString(R.string.param_status_date));
            // Bundle.getInt returns 0 for a missing key, so an absent duration or count shows as
            // 0.
            days = bundle.getInt(getString(R.string.param_duration));
            casualLeave = bundle.getInt(getString(R.string.param_cl));
            lossOfPay = bundle.getInt(getString(R.string.param_lop));

            setDataIntoView();
        }

    }

    /**
     * The toolbar up arrow is routed to onBackPressed, so it behaves like the system back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeView(){

        tvAppliedDate = findViewById(R.id.tv_applied_date);
        tvReasonOfApply = findViewById(R.id.tv_reason);
        tvFromDate = findViewById(R.id.tv_from_date);
        tvToDate = findViewById(R.id.tv_to_date);
        tvDays = findViewById(R.id.tv_days);
        tvStatusDate = findViewById(R.id.tv_status_date);
        tvStatus = findViewById(R.id.tv_status);
        tvCasualLeave = findViewById(R.id.tv_casual_leave);
        tvLossOfPay = findViewById(R.id.tv_loss_of_pay);
        llLeaveType = findViewById(R.id.ll_leave_types);

    }

    /**
     * The numbers are written as plain text, while each date string is parsed and reformatted for
     * display through DateTimeFormat.
     */
    private void setDataIntoView(){

        tvReasonOfApply.setText(reason);
        tvStatus .setText(status);
        tvDays.setText(String.valueOf(days));
        tvCasualLeave.setText(String.valueOf(casualLeave));
        tvLossOfPay.setText(String.valueOf(lossOfPay));

        tvAppliedDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(appliedDate)));
        tvFromDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(fromDate)));
        tvToDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(toDate)));
        tvStatusDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(statusDate)));

        // The comparison is exact and case-sensitive; for any other status the breakdown row keeps
        // the visibility the layout gives it.
        if (status.equals("Approved")){
            llLeaveType.setVisibility(View.VISIBLE);
        }
    }

}
