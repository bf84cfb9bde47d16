/*
 * Shows a single leave request and lets the HR user approve or reject it. The request details
 * arrive as intent extras, and the HR user's employee id is read from shared preferences.
 * `onCreate` reads the extras, binds the views, loads the preference and then fills the views, in
 * that order. Tapping the thumb opens a confirmation dialog whose two buttons post a Volley form
 * request to the same URL; the two requests differ in the request name and the key that carries
 * the HR id. Each reply is parsed as JSON with a boolean error flag. Success hides the thumb.
 * Failures are mapped to one of three snackbar messages by `onFailed`.
 */
package com.priribex.cherla_hr.ui.hr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager Mark Leave Activity class provide the approval for the requested leave
 * <p>
 * It provide approve and reject option. Based on option selection it provide
 * message appropriate message.
 */
public class HeMarkLeaveActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Debug TAG: Identify log for debugging purpose
     */
    private static final String TAG = HeMarkLeaveActivity.class.getSimpleName();


    /**
     * Employee id of manager
     * receive in Preference
     */
    private String hrID;


    /**
     * Leave ID for the Employee request
     */
    private String leaveID;


    /**
     * Leave end Date
     */
    private String toDate;


    /**
     * TextView for displaying employee name
     */
    private TextView tvName;


    private ImageView ivAvatar;


    /**
     * TextView for displaying the employee ID
     */
    private TextView tvEmpID;


    /**
     * TextView for displaying the reason
     */
    private TextView tvReason;


    /**
     * ImageView to approve or reject the request
     */
    private ImageView ivThumb;


    Spinner empspin;

    /**
     * Leave request details received from the intent
     */

    private String name, employeeID, reason, fromDate, duration, replacement, Employee;
    /**
     * Read with `Bundle.getInt`, which returns 0 when the key is absent. A value of 0 makes
     * `setData` show the thumb; any other value hides it.
     */
    private int status;
    private TextView tvFromDate, tvToDate;
    private TextView leaveId, tvDuration, tvReplacement;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_leavehead);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);
        // `setSupportActionBar` was just called, but the getter is still checked for null before
        // enabling the up button.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // When the intent has no extras, every string field stays null and `status` stays 0. The
        // screen then shows empty text with the thumb visible.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            employeeID = bundle.getString(getString(R.string.param_employee_id));
            leaveID = bundle.getString(getString(R.string.param_leaveId));
            reason = bundle.getString(getString(R.string.param_reason));
            name = bundle.getString(getString(R.string.param_name));
            fromDate = bundle.getString(getString(R.string.param_from_date));
            toDate = bundle.getString(getString(R.string.param_to_date));
            duration = bundle.getString(getString(R.string.param_duration));
            status = bundle.getInt(getString(R.string.param_status));
            replacement = bundle.getString(getString(R.string.param_repalce));
        }


        // The views must be bound before `setData` writes to them. `getPreferenceData` runs here
        // so `hrID` is set before any dialog button can send it.
        initializeView();
        getPreferenceData();
        setData();
    }


    private void initializeView() {
        ivThumb = findViewById(R.id.iv_thumb);
        tvName = findViewById(R.id.tv_name);
        tvEmpID = findViewById(R.id.tv_emp_id);
        tvReason = findViewById(R.id.tv_reason);
        tvFromDate = findViewById(R.id.from_date);
        tvToDate = findViewById(R.id.tv_to_date);
        tvDuration = findViewById(R.id.tv_duration);
        tvReplacement = findViewById(R.id.replace);


        // Only the thumb is registered, and `onClick` still checks its id before opening the
        // dialog.
        ivThumb.setOnClickListener(this);


    }


    /**
     * Invoke OnCLickListener when thumb icon is pressed.
     * This will then make http/https request to approve leave or reject leave
     *
     * @param view View {@code iv_thumb} icon is pressed
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_thumb) {
            showConfirmationDialog();
        }
    }


    /**
     * In case of unacceptable response from server
     *
     * @param errorType Could be one of the following:
     *                  1. Unable to produce output
     *                  2. Invalid Data
     *                  3. Connection failed
     */
    private void onFailed(int errorType) {
        // Code 1 means the server answered with its error flag set. Code 2 means the reply was not
        // JSON or lacked a boolean error field. Any other value, used as 3, comes from the Volley
        // error listener.
        if (errorType == 1) {
            ErrorSnackBar.onCustomMessage(tvName, getString(R.string.error_result_with_error));
        } else if (errorType == 2) {
            ErrorSnackBar.onInvalidJson(this, tvName);
        } else {
            ErrorSnackBar.onConnectionFailed(this, tvName);
        }
    }


    private void setData() {
        tvName.setText(name);
        tvEmpID.setText(employeeID);
        // Both raw date strings from the intent go through `DateTimeFormat` before display.
        // Duration, reason and replacement are shown as received.
        tvFromDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(fromDate)));
        tvToDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(toDate)));
        tvDuration.setText(duration);
        tvReason.setText(reason);
        tvReplacement.setText(replacement);

        if (status == 0) {
            ivThumb.setVisibility(View.VISIBLE);
        } else {
            ivThumb.setVisibility(View.GONE);
        }
    }


    /**
     * Alert dialog to ask confirmation whether to reject or approve the employee(s) request.
     */
    private void showConfirmationDialog() {
        // The positive button approves and the negative button rejects. Dismissing the dialog any
        // other way sends nothing and leaves the thumb visible.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mark_leave);
        builder.setMessage(R.string.mark_leave_confirmation_dialog);
        builder.setPositiveButton(R.string.approved,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        approveLeaveHttpsRequest();
                    }
                });

        builder.setNegativeButton(R.string.reject,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        rejectLeaveHttpsRequest();
                    }
                });
        builder.show();
    }


    /**
     * Volley POST http/https request to reject the leave request
     */
    private void rejectLeaveHttpsRequest() {
        // Without a connection, only a snackbar is shown and no request is built or queued.
        if (!NetworkUtils.isConnected(this)) {
            ErrorSnackBar.onInternetConnection(this, tvName);
            return;
        }


        String url = getString(R.string.web_url);

        // Volley delivers the raw response string to the listener on the main thread, so the views
        // can be updated directly inside it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // `getBoolean` throws `JSONException` when the key is missing or not a
                            // boolean. That case and malformed JSON both end in `onFailed(2)`.
                            boolean error = jsonResponse.getBoolean(getString(R.string.post_error));

                            if (!error) {
                                ErrorSnackBar.onCustomMessage(tvName, "Leave Rejected");
                                // Hiding the thumb after a successful reply stops this screen from
                                // marking the same request a second time.
                                ivThumb.setVisibility(View.GONE);
                            } else {
                                onFailed(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This listener receives every `VolleyError`, including timeouts and
                        // non-success HTTP statuses, and maps them all to the connection-failed
                        // message.
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls `getParams` when it sends the POST and form-encodes the map as the
                // request body.
                Map<String, String> params = new HashMap<>();
                // Rejection sends the request name "hrmark_leave1" and puts the HR id under the
                // `post_hr` key.
                params.put(getString(R.string.post_request), "hrmark_leave1");
                params.put(getString(R.string.post_hr), hrID);
                params.put(getString(R.string.post_leave_id), leaveID);
                return params;
            }
        };

        // The first argument is the initial socket timeout in milliseconds (30 seconds here). The
        // retry count and backoff multiplier keep the library defaults.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        // The tag groups this request in the queue under the activity's class name.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);

        // The request goes onto the shared queue held by the `ApplicationRequest` singleton.
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Volley POST http/https request to approve the leave request
     */
    private void approveLeaveHttpsRequest() {
        if (!NetworkUtils.isConnected(this)) {
            ErrorSnackBar.onInternetConnection(this, tvName);
            return;
        }


        String url = getString(R.string.web_url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(getString(R.string.post_error));

                            if (!error) {
                                ErrorSnackBar.onCustomMessage(tvName, getString(R.string.leave_mark_successfully));
                                ivThumb.setVisibility(View.GONE);
                            } else {
                                onFailed(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Approval sends the request name "hrmark_leave" and puts the HR id under the
                // `post_hrid` key, unlike the rejection request.
                params.put(getString(R.string.post_request), "hrmark_leave");
                params.put(getString(R.string.post_hrid), hrID);
                params.put(getString(R.string.post_leave_id), leaveID);
                return params;
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);

        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Get preference data
     * {@code SharedPreferences} contain application's preference
     * It fetch the employee id of the manager
     */
    private void getPreferenceData() {
        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // If no employee id was saved, `hrID` becomes an empty string, and that empty value is
        // what both requests send.
        hrID = sharedPreferences.getString(getString(R.string.pref_employee_id), "");
    }


    @Override
    public void onBackPressed() {
        // Back is handled the same as up: it navigates to the parent activity declared for this
        // one rather than just popping the back stack.
        NavUtils.navigateUpFromSameTask(this);
    }

}
