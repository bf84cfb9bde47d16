/*
 * Shows the employee's cached profile fields and loads their photo from the server. Contact and
 * job fields come from the app's private SharedPreferences and are written straight into text
 * views. The photo is fetched with a tagged Volley POST whose response carries the image as a
 * Base64 string, which onSuccess decodes into a bitmap for ivProfile. Failures are reported
 * through snackbars anchored on that same view, so the views must be bound before a response can
 * arrive.
 */
package com.priribex.cherla_hr.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity{

    private static final String TAG = ProfileActivity.class.getSimpleName();

    private ImageView ivProfile;
    private TextView tvPhone, tvEmail, tvDepartment, tvDesignation, tvDOJ;

    private String employeeID, name, phone, email, department, designation, doj;
    private Bitmap bitmap;
    private String image = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Preferences are read before the toolbar is set up because the cached name becomes the
        // action bar title.
        getPreferenceData();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(name);
        }

        getImageFromUrl();

        initializeView();

        setInitView();
    }

    private void initializeView(){
        ivProfile = findViewById(R.id.iv_profile);
        tvPhone = findViewById(R.id.tv_phone);
        tvEmail = findViewById(R.id.tv_email);
        tvDepartment = findViewById(R.id.tv_department);
        tvDesignation = findViewById(R.id.tv_designation);
        tvDOJ = findViewById(R.id.tv_doj);
    }

    private void setInitView(){
        tvPhone.setText(phone);
        tvEmail.setText(email);
        tvDepartment.setText(department);
        tvDesignation.setText(designation);
        tvDOJ.setText(doj);

        image = getImageFromUrl();
    }

    /**
     * Each field falls back to an empty string when its key is absent, so the text views show
     * blank text rather than null.
     */
    private void getPreferenceData(){
        SharedPreferences sharedPreferences = getApplicationContext().
                getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        employeeID = sharedPreferences.getString(getString(R.string.pref_employee_id), "");
        name = sharedPreferences.getString(getString(R.string.pref_name), "");
        phone = sharedPreferences.getString(getString(R.string.pref_phone), "");
        email = sharedPreferences.getString(getString(R.string.pref_email), "");
        department = sharedPreferences.getString(getString(R.string.pref_department), "");
        designation = sharedPreferences.getString(getString(R.string.pref_designation), "");
        doj = sharedPreferences.getString(getString(R.string.pref_doj), "");
    }

    /**
     * Restarts the screen by finishing it and relaunching it with the same intent, which rereads
     * preferences and fetches the photo again.
     */
    public void onRefresh() {
        finish();
        startActivity(getIntent());
    }

    private String getImageFromUrl(){

        // When offline, a toast is shown, no request is queued and null is returned; otherwise the
        // url string is returned after queuing.
        if( !NetworkUtils.isConnected( this ) ) {
            ToastMessage.onToast(this, getString( R.string.error_no_internet_connection), ToastMessage.ERROR);
            return null;
        }

        String url = getString(R.string.web_url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mainObject = new JSONObject(response);

                            // A false error flag means the body also holds the photo under
                            // "Photo"; a missing key throws JSONException and takes the
                            // invalid-data path.
                            if(!mainObject.getBoolean(getString(R.string.post_error))){
                                image = mainObject.getString("Photo");
                                onSuccess();

                            } else onFailed(1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }

                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed(3);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put(getString(R.string.post_request), "profileimage");
                // The employee id is read from AccountUtils when the request is sent, not from the
                // employeeID field loaded from preferences.
                params.put(getString(R.string.post_employee_id), AccountUtils.getEmployeeId(ProfileActivity.this));

                return params;
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);

        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);

        return url;
    }

    /**
     * The codes mirror the request outcomes: 1 for a server-flagged error, 2 for unparseable JSON,
     * and any other value for a Volley network or HTTP error.
     */
    private void onFailed(int errorCode){
        if(errorCode == 1){
            ErrorSnackBar.onCustomMessage(ivProfile, getString(R.string.error_result_with_error));
        } else if(errorCode == 2){
            ErrorSnackBar.onInvalidJson(this, ivProfile);
        } else {
            ErrorSnackBar.onConnectionFailed(this, ivProfile);
        }
    }

    private void onSuccess(){
        // Decodes the photo string with Base64.DEFAULT; decodeByteArray returns null for bytes
        // that are not a supported image, and setting that null clears ivProfile's image.
        byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        ivProfile.setImageBitmap(decodedBitmap);
    }
}
