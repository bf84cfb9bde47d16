package com.priribex.cherla_hr.ui.technician;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one service ticket: problem, address, date and state. A pending ticket offers a photo
 * button: the camera takes the photo, UploadPhotoActivity uploads it with the position, and on
 * its success the ticket is loaded again and shows as closed.
 */
public class TicketDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = TicketDetailActivity.class.getSimpleName();

    private static final int REQUEST_IMAGE_CAPTURE = 44;
    private static final int REQUEST_UPLOAD_PHOTO = 45;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 22;

    private static final String STATUS_PENDING = "pending";
    private static final String STATUS_CLOSED = "closed";

    private String ticketNo;
    private String employeeID;

    /**
     * Whether the last loaded state was pending; decides whether the photo button shows.
     */
    private boolean pending;

    private Uri photoURI;

    private TextView tvTicketNo, tvProblem, tvAddress, tvTime, tvStatus;
    private Button btnPhoto;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ticketNo = bundle.getString(getString(R.string.param_ticket_no));
            employeeID = bundle.getString(getString(R.string.param_employee_id));
        }
        // Without an employee id the ticket is the signed-in technician's.
        if (employeeID == null || employeeID.isEmpty())
            employeeID = AccountUtils.getEmployeeId(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.ticket_details);
        }

        initializeView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loaded each time the screen becomes visible, so the state is current after the camera
        // and the upload screen.
        sendHttpsRequest();
    }

    private void initializeView() {
        tvTicketNo = findViewById(R.id.tv_ticket_no);
        tvProblem = findViewById(R.id.tv_problem);
        tvAddress = findViewById(R.id.tv_address);
        tvTime = findViewById(R.id.tv_time);
        tvStatus = findViewById(R.id.tv_status);
        btnPhoto = findViewById(R.id.btn_photo);
        pbLoading = findViewById(R.id.pb_loading);

        tvTicketNo.setText(ticketNo);
        btnPhoto.setOnClickListener(this);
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
    public void onClick(View view) {
        if (view.getId() == R.id.btn_photo) {
            dispatchTakePictureIntent();
        }
    }

    private void sendHttpsRequest() {
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
            return;
        }

        String url = getString(R.string.technician_url);

        isLoading(true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        isLoading(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (!jsonObject.getBoolean(getString(R.string.post_error))) {
                                setData(jsonObject);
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
                        isLoading(false);
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "ticket_details");
                params.put(getString(R.string.post_employee_id), employeeID);
                params.put(getString(R.string.post_ticket_no), ticketNo == null ? "" : ticketNo);
                return params;
            }
        };

        // 30 s timeout and one retry.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The tag lets onStop cancel this request.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Fills the views from the ticket_details reply. A missing key throws and is reported as
     * invalid data by the caller.
     */
    private void setData(JSONObject ticket) throws JSONException {
        tvTicketNo.setText(ticket.optString(getString(R.string.post_ticket_no), ticketNo));
        tvProblem.setText(ticket.getString(getString(R.string.post_Problem)));
        tvAddress.setText(ticket.getString(getString(R.string.post_address)));

        // The date has the pattern the ticket lists use; it is shown as date and time of day.
        AppDate appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", ticket.getString(getString(R.string.post_date_small)));
        String date = appDate.getCalenderDate() + " " + appDate.getTime();
        // Unreadable text gives empty forms; it is then shown as received.
        tvTime.setText(date.trim().isEmpty() ? ticket.getString(getString(R.string.post_date_small)) : date);

        String status = ticket.getString(getString(R.string.post_status_small));
        pending = STATUS_PENDING.equalsIgnoreCase(status);
        if (pending)
            tvStatus.setText(R.string.ticket_status_pending);
        else if (STATUS_CLOSED.equalsIgnoreCase(status))
            tvStatus.setText(R.string.ticket_status_closed);
        else
            tvStatus.setText(status);

        // Only a pending ticket can be closed with a photo.
        btnPhoto.setVisibility(pending ? View.VISIBLE : View.GONE);
    }

    /**
     * 1 means the server set its error flag, 2 means the reply could not be read, and anything
     * else means the request itself failed.
     */
    private void onFailed(int errorType) {
        if (errorType == 1) {
            ToastMessage.onToast(this, getString(R.string.error_result_with_error), ToastMessage.ERROR);
        } else if (errorType == 2) {
            ToastMessage.onToast(this, getString(R.string.error_invalid_data), ToastMessage.ERROR);
        } else {
            ToastMessage.onToast(this, getString(R.string.error_connection_request_failed), ToastMessage.ERROR);
        }
    }

    /**
     * While loading, the photo button is hidden; afterwards it shows again only for a pending
     * ticket.
     */
    private void isLoading(boolean loading) {
        if (loading) {
            btnPhoto.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            pbLoading.setVisibility(View.GONE);
            btnPhoto.setVisibility(pending ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Start the camera to take the photo that closes the ticket.
     */
    private void dispatchTakePictureIntent() {
        // Without storage permission, only the permission request is made. On grant,
        // onRequestPermissionsResult calls this method again to open the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = getPhotoFile();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    photoURI = Uri.fromFile(photoFile);
                } else {
                    photoURI = FileProvider.getUriForFile(this, "com.priribex.cherla_hr.provider", photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result array is empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                ToastMessage.onToast(this,
                        getString(R.string.error_storage_permission_denied),
                        ToastMessage.WARNING);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (photoURI != null) {
                // UploadPhotoActivity adds the position and time and uploads the photo.
                Intent intent = new Intent(this, UploadPhotoActivity.class);
                intent.putExtra(getString(R.string.param_photo_uri), photoURI);
                intent.putExtra(getString(R.string.param_ticket_no), ticketNo);
                intent.putExtra(getString(R.string.param_employee_id), employeeID);
                startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
            }
        } else if (requestCode == REQUEST_UPLOAD_PHOTO && resultCode == Activity.RESULT_OK) {
            // The upload closed the ticket; a load still pending from onStart is replaced.
            ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
            sendHttpsRequest();
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The public Pictures directory, or the app's files directory when external storage is not
     * mounted (as AttendanceRequestActivity stores its photo).
     */
    public File getAlbumStorageDir() {
        return isExternalStorageWritable() ? Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) :
                getFilesDir();
    }

    /**
     * The file name is fixed, so each capture overwrites the previous photo.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private File getPhotoFile() {
        File directory = getAlbumStorageDir();
        // The camera app writes into this directory, so it has to exist.
        directory.mkdirs();
        return new File(directory, "TICKET_PHOTO.jpg");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The camera and the upload screen also stop this one; onStart loads the ticket again.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }
}
