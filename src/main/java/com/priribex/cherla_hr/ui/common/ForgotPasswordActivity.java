/*
 * Runs the first step of a password reset: it checks a trimmed employee id, POSTs a
 * forgot_password request, and on a success reply opens the verification screen for a result,
 * passing the id and the mobile number from the reply. The id cached by validation is the one both
 * the request body and the next screen receive. While the request is in flight the send button is
 * swapped for a progress bar. The screen waits underneath the verification step and closes itself
 * only when that step reports RESULT_OK under REQUEST_CODE_FOR_OTP.
 */
package com.priribex.cherla_hr.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.KeyboardUtils;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of a password reset: asks for the employee id and has the server send a code to the
 * registered mobile, then hands over to OTPVerifyActivity. When the chain ends with RESULT_OK this
 * screen finishes too, so the user lands back on sign-in.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tags the request and is given again to cancel it in onStop.
     */
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    /**
     * Passed to startActivityForResult and checked in onActivityResult, where a result under any
     * other code is ignored.
     */
    private static final int REQUEST_CODE_FOR_OTP = 1;

    /**
     * Holds the trimmed id from isValid; getParams and onSuccess both read this field, so the id
     * that asks for the code and the id passed on to verification are the same.
     */
    private String employeeID;

    private EditText etEmployeeId;
    private TextInputLayout tilEmployeeId;
    private Button btnSendOtp;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.reset_password);
        }

        etEmployeeId = findViewById(R.id.et_employee_id);
        tilEmployeeId = findViewById(R.id.til_employee_id);
        btnSendOtp = findViewById(R.id.btn_send_otp);
        pbLoading = findViewById(R.id.pb_loading);
        btnSendOtp.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes back to sign-in, the same as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_otp) {
            // The keyboard is hidden on every tap, whether or not validation passes.
            KeyboardUtils.hideSoftInput(this);
            if (isValid()) {
                sendHttpsRequest();
            }
        }
    }

    private boolean isValid() {
        // Trimmed, so "  E12 " is checked and sent as "E12", and an id of only spaces counts as
        // empty.
        employeeID = etEmployeeId.getText().toString().trim();
        if (employeeID.isEmpty()) {
            tilEmployeeId.setError(getString(R.string.error_empty_employee_id));
            return false;
        }
        // Clears any error left by an earlier empty submit.
        tilEmployeeId.setError(null);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OTPVerifyActivity returns RESULT_OK only after the new password was saved.
        if (requestCode == REQUEST_CODE_FOR_OTP && resultCode == RESULT_OK) {
            // Any other result, such as leaving verification with the back key, keeps this screen
            // open so a new code can be requested.
            finish();
        }
    }

    private void sendHttpsRequest() {
        // When offline, nothing is queued and the progress bar never appears.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
            return;
        }
        String url = getString(R.string.web_url);
        // Hides the button so a second tap cannot queue another request while one is in flight;
        // both callbacks restore it.
        isLoading(true);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Restored before parsing, so the button comes back whatever the reply holds.
                isLoading(false);
                try {
                    JSONObject mainObject = new JSONObject(response);
                    if (!mainObject.getBoolean(getString(R.string.post_error))) {
                        // A success reply must carry the mobile field; if it is missing, getString
                        // throws and the user sees the invalid-data snackbar instead of the
                        // verification screen.
                        onSuccess(mainObject.getString(getString(R.string.post_mobile)));
                    } else {
                        // For example an unknown employee id; the server says which.
                        ErrorSnackBar.onCustomMessage(btnSendOtp,
                                mainObject.optString("message", getString(R.string.error_result_with_error)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorSnackBar.onInvalidJson(ForgotPasswordActivity.this, btnSendOtp);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading(false);
                ErrorSnackBar.onConnectionFailed(ForgotPasswordActivity.this, btnSendOtp);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The same web_url serves every action, and this request name selects the one
                // wanted.
                map.put(getString(R.string.post_request), "forgot_password");
                map.put(getString(R.string.post_employee_id), employeeID);
                return map;
            }
        };

        // 30 s timeout and one retry.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * OTPVerifyActivity shows the first ten characters of the mobile and sends the code it is
     * given together with this employee id.
     */
    private void onSuccess(String mobile) {
        Intent intent = new Intent(this, OTPVerifyActivity.class);
        intent.putExtra(getString(R.string.param_employee_id), employeeID);
        intent.putExtra(getString(R.string.param_mobile), mobile);
        // Started for a result so that onActivityResult can close this screen once the whole reset
        // has succeeded.
        startActivityForResult(intent, REQUEST_CODE_FOR_OTP);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels by the same TAG that sendHttpsRequest sets.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    /**
     * Exactly one of the button and the progress bar is visible at any time.
     */
    private void isLoading(boolean loading) {
        if (loading) {
            btnSendOtp.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnSendOtp.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
