/*
 * Verifies a one-time code for an employee. The employee ID and mobile number arrive as intent
 * extras, and the mobile number is shown in the prompt. Tapping verify checks that the field is
 * not blank, then posts the code to the web endpoint with Volley. If the response's error flag is
 * false, CreatePasswordActivity opens for a result; when it returns RESULT_OK, this screen passes
 * RESULT_OK back and closes. While a request is pending the verify button is swapped for a
 * progress bar, and onStop cancels any request that carries this screen's tag.
 */
package com.priribex.cherla_hr.ui.common;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPVerifyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tags every request this screen queues, so that onStop can cancel them by the same value.
     */
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    /**
     * Request code for CreatePasswordActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_PASSWORD = 1;
    private String employeeID;
    private String mobile;
    /**
     * Set by getViewData from the trimmed field text and read later by getParams when Volley
     * builds the POST body, so it must be set before the request is queued.
     */
    private String otpCode;
    private EditText etOtpCode;
    private Button btnVerify;
    private ProgressBar pbLoading;
    private View decorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverify);
        decorView = getWindow().getDecorView();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both values are read with keys taken from string resources; if the intent has no
            // extras, both stay null.
            employeeID = extras.getString(getString(R.string.param_employee_id));
            mobile = extras.getString(getString(R.string.param_mobile));
        }
        initializeViews();
    }

    private void initializeViews(){
        etOtpCode = findViewById(R.id.et_otp_code);
        btnVerify = findViewById(R.id.btn_verify);
        pbLoading = findViewById(R.id.pb_loading);
        TextView tvOtpMessage = findViewById(R.id.tv_otp_message);
        String message = getString(R.string.otp_verification_message);
        // Takes the first ten characters of the mobile number with a leading space and styles only
        // that part, because the span runs from the end of the message to the end of the combined
        // string. For a 20-character message, the span covers indexes 20 to 31.
        String mobileNumber = " "+mobile.substring(0,10);
        SpannableStringBuilder str = new SpannableStringBuilder(message+mobileNumber);
        str.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                message.length(),
                message.length()+mobileNumber.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvOtpMessage.setText(str);
        btnVerify.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The fullscreen flags are set each time the window regains focus, not just once, so they
        // are back in effect whenever focus returns.
        if (hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_verify){
            KeyboardUtils.hideSoftInput(this);
            onVerifyOTP();
        }
    }

    private void onVerifyOTP() {
        if (hasFormError()){
            return;
        }
        sendHttpsRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from CreatePasswordActivity ends this screen; a cancelled
        // return leaves the user here to try again.
        if (requestCode == REQUEST_CODE_FOR_PASSWORD && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    private void sendHttpsRequest(){
        // With no connection a toast is shown and the loading state is never entered, so the
        // button stays usable.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
            return;
        }
        String url = getString(R.string.web_url);
        isLoading(true);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                isLoading(false);
                try {
                    // The body must be a JSON object with a boolean under the post_error key. A
                    // missing key or a non-JSON body throws JSONException and is reported as code
                    // 2. A true value means the server rejected the code, which is code 1.
                    boolean hasPostError = new JSONObject(response).getBoolean(getString(R.string.post_error));
                    if (!hasPostError){
                        onSuccess();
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
                isLoading(false);
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put(getString(R.string.post_request), "otp_verification");
                map.put(getString(R.string.post_employee_id), employeeID);
                map.put(getString(R.string.post_otp_code), otpCode);
                return map;
            }
        };

        // Allows 30 seconds per attempt, with Volley's default retry count and backoff multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Maps the callback codes to messages: 1 is a server-flagged wrong code, 2 an unparseable
     * response, and anything else a connection failure. Each snackbar is anchored on the verify
     * button.
     */
    private void onFailed(int errorCode){
        isLoading(false);
        if (errorCode == 1){
            ErrorSnackBar.onCustomMessage(btnVerify, getString(R.string.error_invalid_otp_code));
        } else if(errorCode == 2){
            ErrorSnackBar.onInvalidJson(this, btnVerify);
        } else {
            ErrorSnackBar.onConnectionFailed(this, btnVerify);
        }
    }

    private void onSuccess(){
        Intent intent = new Intent(this, CreatePasswordActivity.class);
        intent.putExtra(getString(R.string.param_employee_id), employeeID);
        startActivityForResult(intent, REQUEST_CODE_FOR_PASSWORD);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
        // A cancelled request gets no callback, so the verify button is shown again here.
        isLoading(false);
    }

    /**
     * Input made only of whitespace is trimmed to empty and counts as missing; the field shakes
     * and a snackbar explains the problem.
     */
    private boolean hasFormError(){
        boolean formError = false;
        getViewData();
        if (otpCode.isEmpty()){
            formError = true;
            ErrorSnackBar.onCustomMessage(btnVerify, getString(R.string.error_empty_otp_code));
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
            etOtpCode.startAnimation(animation);
        }
        return formError;
    }

    private void getViewData(){
        otpCode = etOtpCode.getText().toString().trim();
    }

    /**
     * Hiding the button while loading means a second request cannot be sent before the first one
     * answers.
     */
    private void isLoading(boolean loading){
        if (loading){
            btnVerify.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnVerify.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
