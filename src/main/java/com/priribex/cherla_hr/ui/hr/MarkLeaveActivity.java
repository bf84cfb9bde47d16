/*
 * Shows one leave request passed in through the launching intent's extras, lets an HR user pick an
 * employee name from a list fetched from the server, and posts a "mark_leave" request after a
 * confirmation dialog. onCreate reads the extras, then initializeView finds the views and starts
 * the asynchronous employee-list request, getPreferenceData loads the HR user's ID, and setData
 * fills the views. The spinner listener keeps selectedEmployee current, and getParams reads it
 * together with hrID and leaveID only when the mark-leave request is sent. Every failure path goes
 * through onFailed, which picks a snackbar by error code.
 */
package com.priribex.cherla_hr.ui.hr;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkLeaveActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = MarkAttendanceActivity.class.getSimpleName();
    /**
     * hrID comes from shared preferences; the other four come from the intent extras and stay null
     * when no extras are present.
     */
    private String leaveID, hrID, employeeID, reason, name ;
    private String toDate, fromDate, duration;
    private ImageView ivThumb, ivAvatar;
    private TextView tvReason, tvName, tvEmpID,tvFromDate, tvToDate, tvDuration, leaveId;
    /**
     * Leave status from the extras; only 0 shows the thumb button that starts marking.
     */
    private int status;
    /**
     * Starts empty and stays empty until the spinner reports a selection; its value at send time
     * becomes the employee_name parameter.
     */
    private String selectedEmployee = "";
    Spinner spEmployee;
    ArrayList<String> employeeNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_leave);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extras must be read before initializeView, because the employee-list URL built there
        // embeds employeeID.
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
        }


        // setData needs the views found by initializeView, so it must run after it.
        initializeView();
        getPreferenceData();
        setData();

    }

    private void initializeView() {
        // String concatenation turns a null employeeID into the literal text null in the query.
        String url = "http://hr-portal.example/emp_app.aspx?request=employee_list&employee_id="+employeeID;
        ivThumb = findViewById(R.id.iv_thumb);
        tvName = findViewById(R.id.tv_name);
        tvEmpID = findViewById(R.id.tv_emp_id);
        tvReason = findViewById(R.id.tv_reason);
        tvFromDate = findViewById(R.id.from_date);
        tvToDate = findViewById(R.id.tv_to_date);
        tvDuration = findViewById(R.id.tv_duration);
        // The list must exist before the request starts, because the response handler appends
        // names to it.
        employeeNames = new ArrayList<>();
        spEmployee = findViewById(R.id.eduspin);
        loadSpinnerData(url);
        spEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the text at the spinner's current position rather than the passed index;
                // both point to the same item.
                selectedEmployee = spEmployee.getItemAtPosition(spEmployee.getSelectedItemPosition()).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ivThumb.setOnClickListener(this);
    }
    /**
     * Posts the employee-list request; on success, each object in the "EmployeeName" array adds
     * its "employeename" to employeeNames, and the spinner gets a new adapter over that list. A
     * malformed body reports code 2 and a network error reports code 3.
     */
    private void loadSpinnerData(String url) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Extract JSON array from the response
                    JSONArray arr = new JSONObject(response).getJSONArray("EmployeeName");
                    for (int i = 0; i < arr.length(); i++) {
                        // Get the employee object from the json array
                        JSONObject obj = arr.getJSONObject(i);
                        // Get the employee name from the employee object
                        String employeeName = obj.getString("employeename");
                        // Add employee name to the list
                        employeeNames.add(employeeName);
                    }

                    // Initialize the adapter with the employee list
                    // Set adapter to spinner
                    spEmployee.setAdapter(new ArrayAdapter(MarkLeaveActivity.this, android.R.layout.simple_spinner_dropdown_item, employeeNames));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Names already added before the bad element stay in the list, but the adapter
                    // is never set.
                    onFailed(2);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                onFailed(3);
            }
        });
        // Request timeout
        int timeout = 30000; // 30 seconds of time out
        // Each attempt gets a 30000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(retryPolicy);

        // Add string request to the request queue
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);

        //Layout transition container
        LinearLayout container = findViewById(R.id.container);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
    }

    @Override
    public void onClick(View view) {
        // The thumb is the only view registered with this listener.
        if (view.getId() == R.id.iv_thumb) {
            showConfirmationDialog();
        }
    }

    /**
     * Maps a code to a snackbar: 1 means the server answered with its error flag set, 2 means a
     * JSON parse failure, and any other value (3 is the one used here) means a connection failure.
     */
    private void onFailed(int errorCode) {
        if (errorCode == 1) {
            //result is true, error occurred
            ErrorSnackBar.onCustomMessage(tvName, getString(R.string.error_result_with_error));
        } else if (errorCode == 2) {
            //JSON Exception
            ErrorSnackBar.onInvalidJson(this, tvName);
        } else {
            ErrorSnackBar.onConnectionFailed(this, tvName);
        }
    }

    /**
     * The two dates pass through DateTimeFormat.getDateType and then getDate before display; the
     * other fields are shown as received.
     */
    private void setData() {
        tvName.setText(name);
        tvEmpID.setText(employeeID);
        tvFromDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(fromDate)));
        tvToDate.setText(DateTimeFormat.getDate(DateTimeFormat.getDateType(toDate)));
        tvDuration.setText(duration);
        tvReason.setText(reason);
        // Any status other than 0 hides the thumb, so leave that is already handled cannot be
        // marked again.
        if (status == 0) {
            ivThumb.setVisibility(View.VISIBLE);

        } else {
            ivThumb.setVisibility(View.GONE);
        }
    }

    private void showConfirmationDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mark_leave);
        builder.setMessage(R.string.mark_leave_confirmation_dialog);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button sends the request; cancel just closes the dialog.
                markLeaveHttpsRequest();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Checks connectivity first and returns early with a snackbar, so no request is queued while
     * offline.
     */
    private void markLeaveHttpsRequest() {
        if (!NetworkUtils.isConnected(this)) {
            ErrorSnackBar.onInternetConnection(this, tvName);
            return;
        }
        String url = getString(R.string.web_url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        try {
                            JSONObject response = new JSONObject(strResponse);
                            // The flag under the post_error key being false counts as success; a
                            // missing key or non-boolean value throws JSONException and reports
                            // code 2.
                            if (!response.getBoolean(getString(R.string.post_error))) {
                                ErrorSnackBar.onCustomMessage(tvName, getString(R.string.leave_mark_successfully));
                                // Hiding the thumb after success stops a second mark-leave request
                                // from this screen.
                                ivThumb.setVisibility(View.GONE);
                            } else {
                                onFailed(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "mark_leave");
                params.put(getString(R.string.post_hrid), hrID);
                params.put(getString(R.string.post_leave_id), leaveID);
                params.put("employee_name",selectedEmployee);
                return params;
            }
        };

        //Sets the retry policy of this request: 30 sec timeout with one retry
        DefaultRetryPolicy myPolicy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The tag lets queued requests be found by TAG through the shared request queue.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(myPolicy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Reads the logged-in user's employee ID from the private preference file, falling back to an
     * empty string; it is sent as the HR ID.
     */
    private void getPreferenceData() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE);
        hrID = preferences.getString(getString(R.string.pref_employee_id), "");
    }

    @Override
    public void onBackPressed() {
        // Goes to the parent activity instead of just finishing this one.
        NavUtils.navigateUpFromSameTask(this);
    }
}
