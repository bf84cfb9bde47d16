/*
 * Shows one client's contact details and the list of that client's visits by one employee, and
 * reloads the list each time the screen starts. The extras read in onCreate fill the header and
 * the request parameters. itemList is shared with the adapter and is refilled by each reply.
 * Recording an outcome runs as a chain: the dialog stores the choice in the update fields,
 * onLocationRequest gets the permission and the last known location, updateVisitHttpsRequest posts
 * them, and a successful reply reloads the list. Both requests carry TAG, so onStop can cancel
 * whichever is still pending.
 */
package com.priribex.cherla_hr.ui.marketing;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.VisitStatusAdapter;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.VisitStatusItem;
import com.priribex.cherla_hr.ui.sales.NewQuotationActivity;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One client and the employee's visits to that client ("visit_status"). "Update" on a scheduled
 * visit records its outcome at the device's last known position ("update_visit"); the address of
 * a met visit opens a map. The menu starts a new quotation for this client.
 */
public class VisitDetailsActivity extends AppCompatActivity implements OnItemClickListener {

    /**
     * Set on both requests, and used by onStop to cancel them by tag.
     */
    private static final String TAG = VisitDetailsActivity.class.getSimpleName();
    /**
     * Sent with the permission request and matched in onRequestPermissionsResult, so that only
     * this request resumes the update.
     */
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    /**
     * Comes from a Bundle int, so it stays 0 when the extras lack it, and 0 is then sent as the
     * client id.
     */
    private int clientID;
    private String name;
    private String phone;
    private String email;
    private String address;
    /**
     * A String here because it goes straight into the request params.
     */
    private String employeeID;

    private VisitStatusAdapter adapter;
    private ArrayList<VisitStatusItem> itemList;

    // The outcome chosen in the dialog, sent once the position is known.
    private int updateVisitID;
    private int updateStatus;
    private String updateDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_details);

        // Missing string extras stay null, and TextView shows null text as empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            clientID = extras.getInt(getString(R.string.param_id));
            name = extras.getString(getString(R.string.param_name));
            phone = extras.getString(getString(R.string.param_phone));
            email = extras.getString(getString(R.string.param_email));
            address = extras.getString(getString(R.string.param_address));
            employeeID = extras.getString(getString(R.string.param_employee_id));
        }
        // Callers may send a null employee id: the signed-in employee's visits then.
        if (employeeID == null) {
            employeeID = AccountUtils.getEmployeeId(this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both setup calls come after the extras are read, because the header shows those fields.
        // Both also come before onStart, which needs the adapter to exist before any reply
        // arrives.
        initializeView();
        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the screen reloads the visits.
        sendHttpsRequest();
    }

    private void initializeView() {
        TextView tvName = findViewById(R.id.tv_client_name);
        TextView tvPhone = findViewById(R.id.tv_client_phone);
        TextView tvEmail = findViewById(R.id.tv_client_email);
        TextView tvAddress = findViewById(R.id.tv_client_address);
        tvName.setText(name);
        tvPhone.setText(phone);
        tvEmail.setText(email);
        tvAddress.setText(address);
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Refilled in place, never replaced, because the adapter keeps this instance.
        itemList = new ArrayList<>();
        // The activity is handed to the adapter; onItemClick below tells row clicks apart by the
        // clicked view's id.
        adapter = new VisitStatusAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.visit_details_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_new_quotation) {
            // param_id is "id", the literal key NewQuotationActivity reads the client id under.
            Intent intent = new Intent(this, NewQuotationActivity.class);
            intent.putExtra(getString(R.string.param_id), clientID);
            intent.putExtra(getString(R.string.param_name), name);
            intent.putExtra(getString(R.string.param_email), email);
            intent.putExtra(getString(R.string.param_phone), phone);
            intent.putExtra(getString(R.string.param_address), address);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendHttpsRequest() {
        // When offline, the current rows stay as they are and only a toast appears.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection),
                    ToastMessage.ERROR);
            return;
        }

        String url = getString(R.string.sales_track_url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The list is cleared before parsing. If one entry is malformed, the rows
                        // parsed before it stay in the list and are still shown.
                        itemList.clear();
                        try {
                            // A bare array of {id, normal_date, meeting_time, date, status,
                            // description, latitude, longitude}. A visit not yet met may have no
                            // position, which reads as 0.
                            JSONArray jsonArray = new JSONArray(response);
                            // The length is read once; the array does not change inside the loop.
                            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                itemList.add(new VisitStatusItem(
                                        jsonObject.getInt(getString(R.string.post_id)),
                                        jsonObject.getString(getString(R.string.post_normal_date)),
                                        jsonObject.getString(getString(R.string.post_meeting_time)),
                                        jsonObject.getString(getString(R.string.post_date_small)),
                                        jsonObject.getInt(getString(R.string.post_status_small)),
                                        jsonObject.getString(getString(R.string.post_visit_description)),
                                        jsonObject.optDouble(getString(R.string.post_latitude_small), 0),
                                        jsonObject.optDouble(getString(R.string.post_longitude_small), 0)));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            ToastMessage.onToast(VisitDetailsActivity.this,
                                    getString(R.string.error_invalid_data), ToastMessage.WARNING);
                        }
                        // Called outside the try, so the cleared or partly filled list is redrawn
                        // even after a parse error.
                        adapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request leaves the rows already shown untouched.
                        ToastMessage.onToast(VisitDetailsActivity.this,
                                getString(R.string.error_connection_request_failed), ToastMessage.ERROR);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The "visit_status" request selects visits by employee and by client; the client
                // id goes as a decimal string.
                params.put(getString(R.string.post_request), "visit_status");
                params.put(getString(R.string.post_employee_id), employeeID);
                params.put(getString(R.string.post_id), String.valueOf(clientID));
                return params;
            }
        };

        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onItemClick(View view, int position) {
        // A row whose position is not yet known reports NO_POSITION (-1), and itemList.get(-1)
        // would throw.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The position indexes itemList directly because the adapter holds that same list.
        VisitStatusItem item = itemList.get(position);
        int id = view.getId();
        if (id == R.id.tv_update) {
            showUpdateDialog(item);
        } else if (id == R.id.tv_address) {
            // The pin uses the visit's stored coordinates with the client name as its label. A
            // visit stored without a position reads as 0,0.
            locationOnMap(item.getLatitude(), item.getLongitude(), name);
        }
    }

    /**
     * Asks for the outcome (a status label) and a description. Update records them at the device's
     * position.
     */
    private void showUpdateDialog(final VisitStatusItem item) {
        // The root is null because AlertDialog supplies the parent through setView.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_update_visit, null);
        final Spinner sprStatus = dialogView.findViewById(R.id.spr_status);
        final EditText etDescription = dialogView.findViewById(R.id.et_description);

        // The spinner lists the labels of R.array.status in order. Picking the third label gives
        // position 2, which is sent as status 3.
        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(this,
                R.array.status, android.R.layout.simple_spinner_item);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprStatus.setAdapter(statusAdapter);

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_update_visit)
                .setView(dialogView)
                .setPositiveButton(R.string.label_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is kept in fields because it is sent later, from a location
                        // callback or after a permission round trip. onLocationRequest takes no
                        // arguments, so a fresh dialog choice overwrites the previous one.
                        updateVisitID = item.getId();
                        // Status codes are 1-based indices into the status labels.
                        updateStatus = sprStatus.getSelectedItemPosition() + 1;
                        // An empty or blank description is sent as an empty string.
                        updateDescription = etDescription.getText().toString().trim();
                        onLocationRequest();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Sends the pending update with the last known position, asking for the location permission
     * first when it is not granted.
     */
    private void onLocationRequest() {
        // Checked on every call, because the permission can be revoked between updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so this call ends here. A grant comes back through
            // onRequestPermissionsResult, which calls this method again with the stored update
            // fields.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_FINE_LOCATION);
            return;
        }

        FusedLocationProviderClient fusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(this);
        // Registered with the activity, so Play Services drops the listener when the activity
        // stops.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Null when the device has no recent fix.
                if (location != null) {
                    updateVisitHttpsRequest(location);
                } else {
                    ToastMessage.onToast(VisitDetailsActivity.this,
                            getString(R.string.error_location_not_enable), ToastMessage.WARNING);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The result arrays are empty when the permission dialog is interrupted, which the length
        // check treats as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onLocationRequest();
            } else {
                ToastMessage.onToast(this, getString(R.string.error_fine_location_permission_denied),
                        ToastMessage.WARNING);
            }
        }
    }

    /**
     * final so that getParams in the anonymous request can read the coordinates.
     */
    private void updateVisitHttpsRequest(final Location location) {
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection),
                    ToastMessage.ERROR);
            return;
        }

        String url = getString(R.string.sales_track_url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The reply must be an object with a boolean "error". Any other shape
                            // throws and shows the invalid-data warning instead.
                            boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                            if (!error) {
                                ToastMessage.onToast(VisitDetailsActivity.this,
                                        getString(R.string.success), ToastMessage.SUCCESS);
                                // The reloaded row shows the outcome, met time and address.
                                sendHttpsRequest();
                            } else {
                                ToastMessage.onToast(VisitDetailsActivity.this,
                                        getString(R.string.error_result_with_error), ToastMessage.ERROR);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            ToastMessage.onToast(VisitDetailsActivity.this,
                                    getString(R.string.error_invalid_data), ToastMessage.WARNING);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastMessage.onToast(VisitDetailsActivity.this,
                                getString(R.string.error_connection_request_failed), ToastMessage.ERROR);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "update_visit");
                params.put(getString(R.string.post_employee_id), employeeID);
                // Unlike the list request, the id here is the visit's id and not the client's.
                params.put(getString(R.string.post_id), String.valueOf(updateVisitID));
                params.put(getString(R.string.post_status_small), String.valueOf(updateStatus));
                params.put(getString(R.string.post_visit_description), updateDescription);
                // Coordinates go as Java decimal strings, for example 17.385 becomes "17.385".
                params.put(getString(R.string.post_latitude_small), String.valueOf(location.getLatitude()));
                params.put(getString(R.string.post_longitude_small), String.valueOf(location.getLongitude()));
                return params;
            }
        };

        // Same 30000 ms policy as the list request.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    private void locationOnMap(double latitude, double longitude, String locationName) {
        // A geo URI with q=lat,lng(label) drops a labelled pin at that point.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + locationName + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Limits the intent to the Google Maps app. If it is not installed, resolveActivity
        // returns null and the tap does nothing.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops pending replies from updating this screen while it is hidden; onStart loads the
        // list again on return.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }
}
