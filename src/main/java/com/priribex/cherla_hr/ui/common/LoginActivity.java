/*
 * Signs an employee in: on a tap it reads and checks both fields, POSTs them as a login request,
 * and turns the JSON reply into stored account data before switching to MainActivity. Validation
 * fills the employeeID and password fields that getParams later sends, so the values posted are
 * the ones that were checked. A reply with a false error flag goes to onSuccess, which can still
 * throw and land in the invalid-JSON branch; a true flag shows the server's message; a network
 * failure shows a connection snackbar. The forgot-password link opens the reset flow, which ends
 * back on this screen.
 */
package com.priribex.cherla_hr.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.AccountUtils;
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
 * Sign-in with employee id and password. A successful reply carries the whole account, which is
 * stored through AccountUtils before MainActivity opens.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tags each login request and is given again to cancel it in onStop.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Both are filled by getViewData on every attempt and read by getParams when Volley builds the
     * request body.
     */
    private String employeeID;
    private String password;

    private EditText etEmployeeId;
    private EditText etPassword;
    private TextInputLayout tilEmployeeId;
    private TextInputLayout tilPassword;
    private Button btnLogin;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only a title is set; unlike the reset screens, sign-in has no up arrow.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.sign_in);

        initializeViews();
    }

    private void initializeViews() {
        etEmployeeId = findViewById(R.id.et_employee_id);
        etPassword = findViewById(R.id.et_password);
        tilEmployeeId = findViewById(R.id.til_employee_id);
        tilPassword = findViewById(R.id.til_password);
        btnLogin = findViewById(R.id.btn_login);
        pbLoading = findViewById(R.id.pb_loading);
        TextView tvForgotPassword = findViewById(R.id.tv_forgot_password);

        // One listener serves the button and the link, and onClick tells them apart by view id.
        btnLogin.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            KeyboardUtils.hideSoftInput(this);
            if (isValid()) {
                sendHttpsRequest();
            }
        } else if (v.getId() == R.id.tv_forgot_password) {
            // Started without a result, because the reset screens finish themselves and the user
            // comes back here to sign in with the new password.
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        }
    }

    /**
     * Checks both fields so both messages show at once. Passing null clears an earlier error.
     */
    private boolean isValid() {
        // Re-reads the EditTexts on every attempt, so a retry after an error uses the current
        // text.
        getViewData();
        boolean valid = true;

        // An id typed as "   " is trimmed to "" and is rejected here.
        if (employeeID.isEmpty()) {
            tilEmployeeId.setError(getString(R.string.error_empty_employee_id));
            valid = false;
        } else {
            tilEmployeeId.setError(null);
        }

        // The password is not trimmed, so a password made only of spaces passes this check and is
        // sent.
        if (password.isEmpty()) {
            tilPassword.setError(getString(R.string.error_empty_password));
            valid = false;
        } else {
            tilPassword.setError(null);
        }

        return valid;
    }

    private void getViewData() {
        // The id is trimmed; the password is sent as typed.
        employeeID = etEmployeeId.getText().toString().trim();
        password = etPassword.getText().toString();
    }

    private void sendHttpsRequest() {
        if (!NetworkUtils.isConnected(this)) {
            // When offline, nothing is queued and the progress bar never appears.
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
            return;
        }
        String url = getString(R.string.web_url);
        // Hides the login button while the request is in flight, so a second tap cannot send a
        // duplicate; both callbacks restore it.
        isLoading(true);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Restored before parsing, so the button is back even when onSuccess then fails.
                isLoading(false);
                try {
                    JSONObject mainObject = new JSONObject(response);
                    // getBoolean throws when the flag is absent or cannot be read as a boolean, so
                    // such a reply goes to the invalid-JSON branch.
                    if (!mainObject.getBoolean(getString(R.string.post_error))) {
                        // onSuccess can throw JSONException itself, which the catch below turns
                        // into the invalid-data snackbar.
                        onSuccess(mainObject);
                    } else {
                        // A wrong id or password: the server says which in its message.
                        onFailed(mainObject.optString("message", getString(R.string.error_result_with_error)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorSnackBar.onInvalidJson(LoginActivity.this, btnLogin);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading(false);
                ErrorSnackBar.onConnectionFailed(LoginActivity.this, btnLogin);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Every screen here posts to the same web_url, and this request name selects the
                // login action.
                map.put(getString(R.string.post_request), "login");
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

    private void onFailed(String message) {
        // The snackbar is anchored to the login button.
        ErrorSnackBar.onCustomMessage(btnLogin, message);
    }

    /**
     * Every field is read before anything is stored, so a reply missing one leaves no half-stored
     * account (the JSONException goes to the invalid-data path).
     */
    private void onSuccess(JSONObject object) throws JSONException {
        // Some keys come from string resources and some are literals, but the reply must contain
        // all ten or onSuccess throws before storing anything.
        String id = object.getString(getString(R.string.post_employee_id));
        String name = object.getString(getString(R.string.post_name));
        String phone = object.getString("phone");
        String email = object.getString(getString(R.string.post_email));
        String department = object.getString("department");
        String designation = object.getString("designation");
        // getInt also accepts a numeric string such as "7", but throws on text that is not a
        // number.
        int departmentId = object.getInt("department_id");
        String head = object.getString("head");
        String doj = object.getString("doj");
        String photoUrl = object.getString("photo_url");

        AccountUtils.setEmployeeId(this, id);
        AccountUtils.setName(this, name);
        AccountUtils.setPhone(this, phone);
        AccountUtils.setEmail(this, email);
        AccountUtils.setDepartment(this, department);
        AccountUtils.setDesignation(this, designation);
        AccountUtils.setDepartmentId(this, departmentId);
        AccountUtils.setPrefHead(this, head);
        AccountUtils.setDOJ(this, doj);
        AccountUtils.setPhotoUrl(this, photoUrl);

        // Calling finish after starting MainActivity removes sign-in from the back stack, so
        // pressing back in MainActivity does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels by the same TAG that sendHttpsRequest sets.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    /**
     * Exactly one of the login button and the progress bar is visible at any time.
     */
    private void isLoading(boolean loading) {
        if (loading) {
            btnLogin.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnLogin.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
