/*
 * Collects a new password twice, checks on the device that both entries are filled and equal, and
 * only then POSTs it together with the employee id taken from the launching intent. The tap
 * handler runs validation, which caches the typed values in fields, and the request body built
 * later by getParams reads those cached fields. The JSON reply decides the outcome: a false error
 * flag ends the screen with RESULT_OK, a true flag shows the server's message, and an unreadable
 * reply or a failed request shows a snackbar while the screen stays open for another try.
 */
package com.priribex.cherla_hr.ui.common;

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
 * Last step of a password reset, opened by OTPVerifyActivity for result after a verified code.
 * Takes the new password twice, saves it and returns RESULT_OK.
 */
public class CreatePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used both to tag the request and to cancel it in onStop, so both uses must share this one
     * value.
     */
    private static final String TAG = CreatePasswordActivity.class.getSimpleName();

    /**
     * Read once in onCreate from the extra keyed by R.string.param_employee_id, and stays null
     * when the intent carries no extras.
     */
    private String employeeID;
    /**
     * Set only by isValid, and getParams sends this cached value rather than the live EditText
     * text, so the password sent is exactly the one that passed validation.
     */
    private String password;
    private String confirmPassword;

    private EditText etPassword;
    private EditText etConfirmPassword;
    private TextInputLayout tilPassword;
    private TextInputLayout tilConfirmPassword;
    private Button btnSave;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            employeeID = extras.getString(getString(R.string.param_employee_id));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.create_password);
        }

        etPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        tilPassword = findViewById(R.id.til_password);
        tilConfirmPassword = findViewById(R.id.til_confirm_password);
        btnSave = findViewById(R.id.btn_save);
        pbLoading = findViewById(R.id.pb_loading);
        btnSave.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow acts like the back key, which closes the screen without
        // setResult, so the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            // The keyboard is hidden on every tap, whether or not validation then passes.
            KeyboardUtils.hideSoftInput(this);
            if (isValid()) {
                sendHttpsRequest();
            }
        }
    }

    /**
     * Both fields must be filled and equal. Passing null clears an earlier error.
     */
    private boolean isValid() {
        password = etPassword.getText().toString();
        confirmPassword = etConfirmPassword.getText().toString();
        boolean valid = true;

        // Each field has its own check so both errors can show together; for example, password ""
        // and confirmation "x" marks the first as empty and the second as a mismatch, since "x"
        // does not equal "".
        if (password.isEmpty()) {
            tilPassword.setError(getString(R.string.error_empty_password));
            valid = false;
        } else {
            tilPassword.setError(null);
        }

        if (confirmPassword.isEmpty()) {
            tilConfirmPassword.setError(getString(R.string.error_empty_confirm_password));
            valid = false;
        } else if (!confirmPassword.equals(password)) {
            tilConfirmPassword.setError(getString(R.string.error_password_mismatch));
            valid = false;
        } else {
            tilConfirmPassword.setError(null);
        }

        return valid;
    }

    private void sendHttpsRequest() {
        // When offline, nothing is queued and the progress bar never appears, so the button stays
        // usable.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
            return;
        }
        String url = getString(R.string.web_url);
        // Swapping the button for the progress bar blocks a second tap while the request is in
        // flight; both callbacks swap them back.
        isLoading(true);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Restored before parsing, so the button comes back whatever the reply holds.
                isLoading(false);
                try {
                    JSONObject mainObject = new JSONObject(response);
                    // getBoolean throws when the flag is absent or cannot be read as a boolean, so
                    // such a reply takes the invalid-JSON branch rather than counting as success.
                    if (!mainObject.getBoolean(getString(R.string.post_error))) {
                        onSuccess();
                    } else {
                        // optString falls back to the generic error text when the reply has no
                        // message.
                        ErrorSnackBar.onCustomMessage(btnSave,
                                mainObject.optString("message", getString(R.string.error_result_with_error)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorSnackBar.onInvalidJson(CreatePasswordActivity.this, btnSave);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading(false);
                ErrorSnackBar.onConnectionFailed(CreatePasswordActivity.this, btnSave);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Every screen here posts to the same web_url, and this request name is what tells
                // the actions apart.
                map.put(getString(R.string.post_request), "create_password");
                map.put(getString(R.string.post_employee_id), employeeID);
                map.put(getString(R.string.post_password), password);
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
     * RESULT_OK makes OTPVerifyActivity and then ForgotPasswordActivity finish, back to sign-in.
     */
    private void onSuccess() {
        ToastMessage.onToast(this, getString(R.string.password_changed_successfully), ToastMessage.SUCCESS);
        // setResult must come before finish, or the caller would not receive RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches requests by the same TAG that sendHttpsRequest sets on its request.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    /**
     * The button and the progress bar are always in opposite states, with exactly one of them
     * visible.
     */
    private void isLoading(boolean loading) {
        if (loading) {
            btnSave.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnSave.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
