/*
 * Collects a new client's name, mobile, email and address, rejects any that is blank, and posts
 * them as an "add_client" request with the signed-in employee's id. The keyboard's Next action
 * moves focus name → mobile → email → address, and Done on the address field triggers the same
 * button click. Submitting runs isValid, which copies the trimmed fields into the members that
 * getParams later sends, so validation must come before the request. While the request is pending,
 * isLoading swaps the button for a progress bar. A reply whose error flag is false closes the
 * screen with RESULT_OK; any other outcome leaves the form open with a toast.
 */
package com.priribex.cherla_hr.ui.marketing;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewClientActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = NewClientActivity.class.getSimpleName();

    /**
     * Trimmed copies of the four fields, refreshed by getViewData on each isValid call and read by
     * getParams when the body is built.
     */
    private String name;
    private String email;
    private String mobile;
    private String address;
    /**
     * Read from AccountUtils in onCreate and sent with the request.
     */
    private String employeeID;

    private Button btnAddNewClient;
    private EditText etName;
    private EditText etAddress;
    private EditText etEmail;
    private EditText etMobile;
    private ProgressBar pbLoading;

    private TextInputLayout newClientNameLabel;
    private TextInputLayout newClientMobileLabel;
    private TextInputLayout newClientEmailLabel;
    private TextInputLayout newClientAddressLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_client);

        // Get user info from preference
        getPreferenceData();

        initializeView();
    }

    private void initializeView() {
        pbLoading = findViewById(R.id.pb_loading);

        etName = findViewById(R.id.et_name);
        etAddress = findViewById(R.id.et_address);
        etEmail = findViewById(R.id.et_email);
        etMobile = findViewById(R.id.et_phone);

        newClientNameLabel = findViewById(R.id.new_client_name_label);
        newClientMobileLabel = findViewById(R.id.new_client_mobile_label);
        newClientEmailLabel = findViewById(R.id.new_client_email_label);
        newClientAddressLabel = findViewById(R.id.new_client_address_label);

        btnAddNewClient = findViewById(R.id.btn_new_client);
        btnAddNewClient.setOnClickListener(this);

        // Returning true consumes the Next action, so the keyboard's default focus move does not
        // also run.
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    etMobile.requestFocus();
                    return true;
                }
                return false;
            }
        });

        etMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    etEmail.requestFocus();
                    return true;
                }
                return false;
            }
        });

        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    etAddress.requestFocus();
                    return true;
                }
                return false;
            }
        });

        etAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // isValid runs here so that Done shows the field errors. The click then validates
                // again in onClick. An invalid form returns false and leaves Done to its default
                // keyboard handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && isValid()) {
                    btnAddNewClient.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Button taps and the Done shortcut both arrive here, so a request is sent only after
        // validation passes.
        if (isValid()) {
            addClientHttpsRequest();
        }
    }

    private void getViewData() {
        // Because of trim, input made only of spaces counts as empty: "  " becomes "" and fails
        // isValid.
        name = etName.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        mobile = etMobile.getText().toString().trim();
        address = etAddress.getText().toString().trim();
    }

    /**
     * Every field is checked without stopping at the first failure, so all blank fields get their
     * error at once. A filled field has any earlier error cleared by passing null.
     */
    private boolean isValid() {
        getViewData();
        boolean valid = true;

        if (name.isEmpty()) {
            newClientNameLabel.setError(getString(R.string.error_empty_name));
            valid = false;
        } else {
            newClientNameLabel.setError(null);
        }

        if (email.isEmpty()) {
            newClientEmailLabel.setError(getString(R.string.error_empty_email));
            valid = false;
        } else {
            newClientEmailLabel.setError(null);
        }

        if (mobile.isEmpty()) {
            newClientMobileLabel.setError(getString(R.string.error_empty_phone));
            valid = false;
        } else {
            newClientMobileLabel.setError(null);
        }

        if (address.isEmpty()) {
            newClientAddressLabel.setError(getString(R.string.error_empty_address));
            valid = false;
        } else {
            newClientAddressLabel.setError(null);
        }

        return valid;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any request tagged with TAG once the screen is no longer visible. A dropped request
        // never answers, so the submit button comes back here.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
        isLoading(false);
    }

    private void addClientHttpsRequest() {
        // Offline, nothing is sent and the button stays visible, because isLoading(true) only runs
        // after this check.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection),
                    ToastMessage.ERROR);
            return;
        }

        String url = getString(R.string.sales_track_url);
        // Hiding the button while the request is pending prevents a second submit. Every callback
        // path calls isLoading(false) first to restore it, and so does onStop, which drops the
        // request.
        isLoading(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        isLoading(false);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean, which leads to the invalid-data warning below.
                            boolean error = jsonObj.getBoolean(getString(R.string.post_error));

                            if (!error) {
                                ToastMessage.onToast(NewClientActivity.this,
                                        getString(R.string.success), ToastMessage.SUCCESS);
                                // The result is set before finish so that the launching activity
                                // receives RESULT_OK.
                                NewClientActivity.this.setResult(RESULT_OK);
                                NewClientActivity.this.finish();
                            } else {
                                // The server reported error true, so the form keeps its values for
                                // another try.
                                ToastMessage.onToast(NewClientActivity.this,
                                        getString(R.string.error_result_with_error), ToastMessage.ERROR);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            ToastMessage.onToast(NewClientActivity.this,
                                    getString(R.string.error_invalid_data), ToastMessage.WARNING);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading(false);
                ToastMessage.onToast(NewClientActivity.this,
                        getString(R.string.error_connection_request_failed), ToastMessage.ERROR);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the body, so it sends the values captured by
                // the last getViewData.
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "add_client");
                params.put(getString(R.string.post_name), name);
                params.put(getString(R.string.post_email), email);
                params.put(getString(R.string.post_mobile), mobile);
                params.put(getString(R.string.post_address), address);
                params.put(getString(R.string.post_employee_id), employeeID);
                return params;
            }
        };

        // Same timing as the meetings list: 30 s for the first attempt, then one Volley default
        // retry at 60 s.
        int socketTimeout = 30000; //30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The tag ties this request to the cancelPendingRequests(TAG) call in onStop.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void getPreferenceData() {
        employeeID = AccountUtils.getEmployeeId(this);
    }

    /**
     * true hides the submit button and shows pb_loading; false restores the button. Only
     * visibility changes, and the input fields stay editable.
     */
    private void isLoading(boolean isLoading) {
        if (isLoading) {
            btnAddNewClient.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnAddNewClient.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
