package com.priribex.cherla_hr.ui.hr;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.location.AppLocation;
import com.priribex.cherla_hr.ui.common.ViewImageActivity;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one attendance request sent from AttendanceRequestActivity: the employee, the reason, the
 * time, the photo and the address of the position. While the request is open (status 0) HR can
 * approve or reject it; on success the server's message is shown and the screen closes, and
 * AttendanceRequestListActivity reloads on return.
 */
public class MarkAttendanceActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = MarkAttendanceActivity.class.getSimpleName();

    private static final int STATUS_APPROVE = 1;
    private static final int STATUS_REJECT = 2;

    private String employeeID, name, reason, imageUrl, time, department, designation;
    private double latitude, longitude;
    /**
     * bundle.getInt returns 0 when the extra is missing, and 0 is treated as still open.
     */
    private int status;

    private TextView tvName, tvDepartment, tvDesignation, tvReason, tvTime, tvAddress;
    private ImageView ivPhoto;
    private LinearLayout llButtons;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attendance);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.hr_attendance_request);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            employeeID = bundle.getString(getString(R.string.param_employee_id));
            name = bundle.getString(getString(R.string.param_name));
            reason = bundle.getString(getString(R.string.param_reason));
            imageUrl = bundle.getString(getString(R.string.param_image_url));
            time = bundle.getString(getString(R.string.param_time));
            status = bundle.getInt(getString(R.string.param_status));
            latitude = bundle.getDouble(getString(R.string.param_latitude));
            longitude = bundle.getDouble(getString(R.string.param_longitude));
            department = bundle.getString(getString(R.string.param_department));
            designation = bundle.getString(getString(R.string.param_designation));
        }

        initializeView();
        setData();
    }

    private void initializeView() {
        tvName = findViewById(R.id.tv_name);
        tvDepartment = findViewById(R.id.tv_department);
        tvDesignation = findViewById(R.id.tv_designation);
        tvReason = findViewById(R.id.tv_reason);
        tvTime = findViewById(R.id.tv_time);
        tvAddress = findViewById(R.id.tv_address);
        ivPhoto = findViewById(R.id.iv_photo);
        llButtons = findViewById(R.id.ll_button_container);
        pbLoading = findViewById(R.id.pb_loading);

        ivPhoto.setOnClickListener(this);
        findViewById(R.id.btn_approve).setOnClickListener(this);
        findViewById(R.id.btn_reject).setOnClickListener(this);
    }

    private void setData() {
        tvName.setText(name);
        tvDepartment.setText(department);
        tvDesignation.setText(designation);
        tvReason.setText(reason);

        // The time arrives as the server sent it (yyyy-MM-dd'T'HH:mm:ss); unreadable text is shown
        // as received.
        Date date = time == null ? null : DateTimeFormat.parseRequestDateTime(time);
        if (date != null)
            tvTime.setText(DateTimeFormat.getDate(date) + " " + DateTimeFormat.getTime(date));
        else
            tvTime.setText(time);

        // Picasso refuses an empty path, so a request without a photo keeps the placeholder.
        if (imageUrl != null && !imageUrl.isEmpty())
            Picasso.get().load(imageUrl).into(ivPhoto);

        // The address is resolved in the background from the coordinates of the request.
        new AppLocation.AddressBackgroundTask(this, tvAddress).execute(latitude, longitude);

        // Approve and reject are offered only while the request is open.
        if (status == 0) {
            llButtons.setVisibility(View.VISIBLE);
        } else {
            llButtons.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_photo) {
            if (imageUrl == null || imageUrl.isEmpty())
                return;
            Intent intent = new Intent(this, ViewImageActivity.class);
            intent.putExtra(getString(R.string.param_image_url), imageUrl);
            startActivity(intent);
        } else if (id == R.id.btn_approve) {
            markAttendanceHttpsRequest(STATUS_APPROVE);
        } else if (id == R.id.btn_reject) {
            markAttendanceHttpsRequest(STATUS_REJECT);
        }
    }

    /**
     * 1 means the server refused with its own message, 2 means the reply could not be read, and
     * anything else means the request itself failed. Every snackbar is anchored on tvName.
     */
    private void onFailed(int errorType, String message) {
        if (errorType == 1) {
            ErrorSnackBar.onCustomMessage(tvName, message);
        } else if (errorType == 2) {
            ErrorSnackBar.onInvalidJson(this, tvName);
        } else {
            ErrorSnackBar.onConnectionFailed(this, tvName);
        }
    }

    /**
     * Volley POST request to approve (1) or reject (2) the attendance request.
     */
    private void markAttendanceHttpsRequest(final int markStatus) {
        if (!NetworkUtils.isConnected(this)) {
            ErrorSnackBar.onInternetConnection(this, tvName);
            return;
        }

        String url = getString(R.string.web_url);

        // The buttons are hidden while the request is pending, so it cannot be sent twice.
        isLoading(true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        isLoading(false);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(getString(R.string.post_error));
                            String message = jsonResponse.optString("message");

                            if (!error) {
                                if (message.isEmpty())
                                    message = getString(R.string.success);
                                // A toast outlives this screen, which closes at once.
                                ToastMessage.onToast(MarkAttendanceActivity.this, message, ToastMessage.SUCCESS);
                                finish();
                            } else {
                                if (message.isEmpty())
                                    message = getString(R.string.error_result_with_error);
                                onFailed(1, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoading(false);
                        onFailed(3, null);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "mark_attendance");
                params.put(getString(R.string.post_hrid), AccountUtils.getEmployeeId(MarkAttendanceActivity.this));
                params.put(getString(R.string.post_employee_id), employeeID == null ? "" : employeeID);
                // The time is sent back exactly as listed; with the employee id it names the request.
                params.put(getString(R.string.post_time), time == null ? "" : time);
                params.put(getString(R.string.post_status_small), String.valueOf(markStatus));
                return params;
            }
        };

        //Sets the retry policy of this request: 30 sec timeout with one retry
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void isLoading(boolean loading) {
        if (loading) {
            llButtons.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            llButtons.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Opening the photo also stops this screen; a mark still in flight is then dropped and
        // the buttons are shown again on return.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
        if (pbLoading.getVisibility() == View.VISIBLE)
            isLoading(false);
    }
}
