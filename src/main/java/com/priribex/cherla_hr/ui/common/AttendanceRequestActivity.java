/*
 * Lets an employee file one attendance request made of a typed reason, the device's last known
 * location and a camera photo, or shows the request that is already on file. On create it asks the
 * server for the employee's status, and onStatus then either shows the capture controls or fills
 * in the photo, reason and address from the reply and locks the form. The location callback, the
 * camera result and BitmapConverterTask fill the shared fields location, photoURI and
 * imageIntoString. markAttendanceHttpsRequest checks those fields and posts them. Both network
 * requests are tagged with TAG so that onStop can cancel whatever is still pending.
 */
package com.priribex.cherla_hr.ui.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.location.AppLocation;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.ImageLoadingUtils;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity allows an employee to send an attendance request with a reason, the current location and a photo
 * captured by the device camera. If a request was already sent, its details are displayed instead.
 *
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "unchecked"})
public class AttendanceRequestActivity extends AppCompatActivity implements View.OnClickListener {

    // Serves as the Volley request tag, as the provider name of the Location built from the server
    // reply, and as the log tag.
    private static final String TAG = AttendanceRequestActivity.class.getSimpleName();

    private static final int REQUEST_IMAGE_CAPTURE = 44;
    // The two permission request codes must differ, because onRequestPermissionsResult switches on
    // them to decide which action to retry.
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 22;
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 0;

    private ImageView ivPhoto;
    private ImageView ivCamera;
    private ImageView ivRefresh;

    private Button btnRequest;

    private TextView tvAddress;

    private EditText etReason;

    private ProgressBar pbLoading;

    // Shared by the device location callback, which stores the last fix, and the status reply,
    // which replaces it with the stored request's coordinates. Submission is refused while it is
    // null.
    private Location location;
    // Output target handed to the camera. It is set before the camera starts, so onActivityResult
    // knows where the photo was written.
    private Uri photoURI;
    // Base64 JPEG of the captured photo, produced off the main thread by BitmapConverterTask and
    // posted as the image parameter.
    private String imageIntoString;
    // Holds the typed reason when submitting, or the reason read from the server when a request
    // already exists.
    private String reason;
    // Non-null only after the status reply reports an existing request. It then takes priority
    // over the local photo when viewing, and it stops later location fixes from replacing the
    // address.
    private String imageUrl;

    // True only once the latest capture has been converted to Base64. It is reset to false when a
    // new photo arrives, so a submit during conversion is refused.
    private boolean bitmapIntoStringStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_request);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Views must be bound before the status request goes out, since its reply writes into
        // them.
        initializeView();

        // Starts the status check at once; the reply decides whether the form stays usable or is
        // locked.
        sendHttpsRequestStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /*********************************************************************************************************************
     * Initialize view from XML and handle click listener.
     *
     */
    private void initializeView() {
        ivPhoto = findViewById(R.id.iv_photo);
        ivCamera = findViewById(R.id.iv_camera);
        ivRefresh = findViewById(R.id.iv_refresh);
        tvAddress = findViewById(R.id.tv_address);
        etReason = findViewById(R.id.et_reason);
        btnRequest = findViewById(R.id.btn_request);
        pbLoading = findViewById(R.id.pb_loading);

        ivPhoto.setOnClickListener(this);
        ivCamera.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        btnRequest.setOnClickListener(this);
    }

    /*********************************************************************************************************************
     * Callback method where Application request GPS or Network location to aquire latitude and longitude
     *
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the fix is read again when the user
        // returns from the camera or from a permission dialog.
        onLocationRequest();
    }

    /*********************************************************************************************************************
     * @param view A view item which was clicked by user.
     *
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_photo:
                onDisplayImage();
                break;
            case R.id.iv_camera:
                dispatchTakePictureIntent();
                break;
            case R.id.iv_refresh:
                // Refresh only re-reads the last known location; it does not ask for a new fix.
                onLocationRequest();
                break;
            case R.id.btn_request:
                markAttendanceHttpsRequest();
                break;
        }
    }

    /*********************************************************************************************************************
     * Launch {@link ViewImageActivity} to display the retrieved or captured photo.
     *
     */
    private void onDisplayImage() {
        Uri uri;
        // The server image wins over a local capture, so once a request exists the stored photo is
        // shown. With neither image, the tap does nothing.
        if(imageUrl != null)
            uri = Uri.parse(imageUrl);
        else if(photoURI != null)
            uri = photoURI;
        else
            return;

        Intent intent = new Intent(AttendanceRequestActivity.this, ViewImageActivity.class);
        intent.putExtra(getString(R.string.param_image_url),uri.toString());
        startActivity(intent);
    }

    /*********************************************************************************************************************
     * Start the image camera Activity to capture the photoURI of the user.
     *
     */
    private void dispatchTakePictureIntent() {
        // Storage permission is requested first. When it is granted, onRequestPermissionsResult
        // calls this method again to start the camera.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AttendanceRequestActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Proceeds only when some app can handle the capture intent; otherwise the tap does
            // nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // The file name is fixed, so each capture overwrites the previous photo at the
                // same path.
                File photoFile = getPhotoFile();
                // Before Android N a plain file Uri works. From N on, passing a file Uri to
                // another app throws FileUriExposedException, so a FileProvider content Uri is
                // built instead, and its authority must match a provider declared for the app.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    photoURI = Uri.fromFile(photoFile);
                } else {
                    photoURI = FileProvider.getUriForFile(this, "com.priribex.cherla_hr.provider", photoFile);
                }
                // EXTRA_OUTPUT makes the camera write the full-size image to photoURI instead of
                // returning a thumbnail in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /*********************************************************************************************************************
     * @param requestCode Request Code represented unique code to identify the return Activity.Here, unique code for
     *                    Image camera Activity is REQUEST_IMAGE_CAPTURE.
     *
     * @param resultCode Result Code represent state of the return code to further proceeds.Here, if photo capturing is
     *                   Ok then photo is compressed and converted into Base64 code.
     *
     *                   If compressed Image code is not null, then {@link #btnRequest} is enabled to sent request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures are ignored, so any earlier photo and its Base64 string stay in
        // place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if(photoURI != null) {
                ivPhoto.setImageURI(photoURI);
                // Clears the ready flag before the background conversion starts, so the old string
                // is refused rather than sent with the new preview.
                bitmapIntoStringStatus = false;
                new BitmapConverterTask().execute(photoURI);
            }
        }
    }

    // Counts as writable only when the state is exactly MEDIA_MOUNTED. Read-only or removed media
    // make getAlbumStorageDir fall back to internal files.
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /*********************************************************************************************************************
     * Get the external accessible device storage path to save the photoURI captured by the user's camera.If its not available
     * then Internal storage path is provided.
     *
     * @return  Available storage path of the device.
     *
     */
    public File getAlbumStorageDir() {
        return isExternalStorageWritable() ? Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) :
                getFilesDir();
    }

    /*********************************************************************************************************************
     * Create the file path to save the captured photoURI.
     *
     * @return  A file path.
     *
     */
    private File getPhotoFile() {
        File directory = getAlbumStorageDir( );
        String photoName = "REQUEST_PHOTO.jpg";
        return new File(directory, photoName);
    }

    /*********************************************************************************************************************
     * Get the last known location of the user.If the app does not have permission to access it,
     * a rationale message is displayed to the user or the permission is requested.
     *
     */
    private void onLocationRequest() {
        // There are three outcomes: a rationale dialog whose OK button asks for the permission, a
        // direct permission request, or, when permission is already granted, an asynchronous read
        // of the last known fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied once without choosing never to be asked again; the
            // dialog then explains the need before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(
                                        AttendanceRequestActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_FINE_LOCATION);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_FINE_LOCATION);
            }
        } else {
            // getLastLocation returns a cached fix and can yield null when none exists. No fresh
            // fix is requested here.
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // Passing this activity scopes the listener to its lifecycle, so the listener is
            // removed when the activity stops.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location lastLocation) {
                    // A null fix leaves any earlier location in place and only shows the
                    // not-enabled message.
                    if(lastLocation != null) {
                        location = lastLocation;
                        // The fix can come after the status answer; a new request shows its address at once.
                        if(imageUrl == null)
                            new AppLocation.AddressBackgroundTask(AttendanceRequestActivity.this, tvAddress).execute(location.getLatitude(), location.getLongitude());
                    } else
                        tvAddress.setText(getString(R.string.error_location_not_enable));
                }
            });
        }
    }

    /*********************************************************************************************************************
     * @param requestCode Request code passed to {@link ActivityCompat#requestPermissions}.
     *
     * @param permissions Requested permissions.
     *
     * @param grantResults Grant results for the requested permissions.
     *
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A granted case re-enters the method that asked, so the user's original action continues
        // without a second tap. Any other result only shows a warning toast.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    onLocationRequest();
                }
                else {
                    ToastMessage.onToast(this,
                            getString(R.string.error_fine_location_permission_denied),
                            ToastMessage.WARNING);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    dispatchTakePictureIntent();
                }else {
                    ToastMessage.onToast(this,
                            getString(R.string.error_storage_permission_denied),
                            ToastMessage.WARNING);
                }
        }
    }

    /*********************************************************************************************************************
     * Send https request to the server to receive already Attendance request status of the user.
     *
     */
    private void sendHttpsRequestStatus() {
        // Posts the request name attendance_status with the employee id. The reply's error flag is
        // true when no request exists and false when one was already sent; in the false case the
        // reason, coordinates and image URL are read.
        String url = getString(R.string.web_url);
        isLoading(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                isLoading(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.e(TAG, "onResponse: "+response );
                    // getBoolean throws when the flag is missing or is not a boolean, which leads
                    // to the invalid-data toast.
                    boolean error = jsonObject.getBoolean(getString(R.string.post_error));

                    // Fields are read only for an existing request. If any of them is missing, the
                    // JSONException skips onStatus and leaves the layout as first inflated.
                    if(!error) {
                        reason = jsonObject.getString(getString(R.string.post_reason));
                        double latitude = jsonObject.getDouble(getString(R.string.post_latitude));
                        double longitude = jsonObject.getDouble(getString(R.string.post_longitude));
                        imageUrl = jsonObject.getString(getString(R.string.post_image));
                        // The server coordinates replace any device fix, so the address shown is
                        // where the request was made.
                        location = new Location(TAG);
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                    }
                    onStatus(error);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Code 2 marks a reply that could not be parsed. Volley failures below use 3,
                    // which onFailed reports as a connection failure.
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
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the form-encoded POST body, so the values
                // are read at send time.
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "attendance_status");
                params.put(getString(R.string.post_employee_id), AccountUtils.getEmployeeId(AttendanceRequestActivity.this));
                return params;
            }
        };

        // Each attempt waits up to 30000 ms. Volley's default retry count and backoff multiplier
        // decide how many more attempts follow and how the timeout grows.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The tag lets onStop cancel this request, so Volley delivers no response to a stopped
        // activity.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);

    }

    /*********************************************************************************************************************
     * Set status of the Attendance Request occurred or not.
     *
     * @param error Error status by server in form of Boolean Value.
     *              error = true: no request was sent yet, the camera and refresh options are shown,
     *              error = false: a request was already sent, its photo, reason and location are shown.
     *
     */
    private void onStatus(boolean error) {
        // error true means no request is on file, so only the camera and refresh icons are
        // revealed and the button is left as it is.
        if(error) {
             ivCamera.setVisibility(View.VISIBLE);
             ivRefresh.setVisibility(View.VISIBLE);
         }else {
             // Picasso loads the stored photo asynchronously into the preview.
             Picasso.get().load(imageUrl).into(ivPhoto);
             etReason.setText(reason);
             // The reason becomes read-only by removing the cursor and focus rather than by
             // disabling the field.
             etReason.setCursorVisible(false);
             etReason.setFocusable(false);
            
             ivCamera.setVisibility(View.GONE);
             ivRefresh.setVisibility(View.GONE);
            
             // Disabling the button and replacing its label prevents a second submission.
             btnRequest.setEnabled(false);
             btnRequest.setText(R.string.attendance_request_already_send_msg);
        }
        // Runs for both outcomes. It uses the server coordinates when a request exists, and
        // otherwise whatever device fix has arrived, looking up the address in the background into
        // tvAddress.
        if(location != null) {
            AppLocation.AddressBackgroundTask backgroundTask = new AppLocation.AddressBackgroundTask(this, tvAddress);
            backgroundTask.execute(location.getLatitude(), location.getLongitude());
        }else {
            tvAddress.setText(R.string.error_location_not_available);
        }
    }

    /*********************************************************************************************************************
     * Send https request to the server to mark Attendance request by the user.
     *
     */
    private void markAttendanceHttpsRequest() {
        // Checks run in this order: network, reason, location, photo. Only the first one that
        // fails shows its toast, and nothing is sent.
        reason = etReason.getText().toString();
        if(!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
        }else if(reason.isEmpty()){
            ToastMessage.onToast(this, getString(R.string.error_empty_reason), ToastMessage.WARNING);
        }else if(location == null){
            ToastMessage.onToast(this, getString(R.string.error_location_not_enable), ToastMessage.WARNING);
        }else if(!bitmapIntoStringStatus){
            ToastMessage.onToast(this, getString(R.string.error_photo_not_available), ToastMessage.WARNING);
        }
        else {
            String url = getString(R.string.web_url);
            isLoading(true);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    isLoading(false);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Log.e(TAG, "onResponse img: "+response );
                        boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                        // On success, MainActivity is started and sendHttpsRequestStatus is queued
                        // again to refresh this screen's state.
                        if(!error) {
                            ToastMessage.onToast(AttendanceRequestActivity.this, getString(R.string.request_send_successfully), ToastMessage.SUCCESS);
                            Intent intent = new Intent(AttendanceRequestActivity.this, MainActivity.class);
                            startActivity(intent);
                            sendHttpsRequestStatus();
                        }else {
                            // An error flag from the server shows the already-sent message.
                            // onStatus(true) then re-shows the camera and refresh icons and the
                            // address of the current fix.
                            ToastMessage.onToast(AttendanceRequestActivity.this, getString(R.string.attendance_request_already_send_msg), ToastMessage.INFO);
                            onStatus(true);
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
                protected Map<String, String> getParams() {
                    // The Base64 photo travels as an ordinary form field, together with the reason
                    // and the coordinates formatted by String.valueOf.
                    Map<String, String> params = new HashMap<>();
                    params.put(getString(R.string.post_request), "attendance_req");
                    params.put(getString(R.string.post_employee_id), AccountUtils.getEmployeeId(AttendanceRequestActivity.this));
                    params.put(getString(R.string.post_reason), reason);
                    params.put(getString(R.string.post_latitude), String.valueOf(location.getLatitude()));
                    params.put(getString(R.string.post_longitude), String.valueOf(location.getLongitude()));
                    params.put(getString(R.string.post_image), imageIntoString);
                    return params;
                }
            };

            int socketTimeout = 30000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            stringRequest.setTag(TAG);
            stringRequest.setRetryPolicy(policy);
            ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    /*********************************************************************************************************************
     * Cancel all pending network requests of this activity when it is stopped.
     *
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Drops every queued or running request tagged TAG, so their listeners are not run against
        // a stopped activity.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    /*********************************************************************************************************************
     * Set status for network failed request.
     *
     * @param errorCode Error code: 2 for invalid data, any other value for a failed connection request.
     *
     */
    private void onFailed(int errorCode) {
        if(errorCode == 2)
            ToastMessage.onToast(this, getString(R.string.error_invalid_data), ToastMessage.WARNING);
        else
            ToastMessage.onToast(this, getString(R.string.error_connection_request_failed), ToastMessage.WARNING);
    }

    /*********************************************************************************************************************
     * Set status for network request on loading and completed/Failed.
     *
     * @param loading Represent the status for the network request.
     *                If true, network request is on loading and progress bar is visible for user to wait.
     *                If false, network request is completed/Failed and request is visible to user.
     *
     */
    private void isLoading(boolean loading) {
        // Hiding the button while a request runs keeps the user from sending it twice. Each
        // listener turns loading off before doing anything else.
        if(loading) {
            btnRequest.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else{
            btnRequest.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    /*********************************************************************************************************************
     *
     * {@link AsyncTask} for background processing of image which includes scaling, rotating and converting to a
     * Base64 {@link String}.
     *
     */
    @SuppressLint("StaticFieldLeak")
    class BitmapConverterTask extends AsyncTask<Uri, Void, String> {

        @Override
        protected String doInBackground(Uri... uri) {
            try {
                // Runs off the main thread. It decodes and scales the photo, recompresses it as
                // JPEG at quality 50 and returns the bytes Base64-encoded; an IOException yields
                // null.
                Bitmap bm = compressImage(uri[0]);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object

                byte[] byteArrayImage = baos.toByteArray();

                // The DEFAULT flag breaks the encoded output into lines, and the string is sent
                // with those line breaks.
                return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String base64) {
            // Runs on the main thread, so the shared fields and the button are updated there. The
            // button is enabled only when both a location and a string exist.
            imageIntoString = base64;
            bitmapIntoStringStatus = imageIntoString != null;
            btnRequest.setEnabled(location != null && imageIntoString != null);
        }

        /**
         * Scale the image down to fit within 612x816 keeping its aspect ratio and rotate it according to its
         * EXIF orientation.
         *
         * @param uri Represent {@link Uri} of the photo, got from camera capture device.
         *
         * @return  The scaled bitmap, or null if it could not be created.
         *
         * @throws IOException Throw an error if the image cannot be read.
         */
        private Bitmap compressImage(Uri uri) throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bmpPic = null;
            Bitmap scaledBitmap = null;
            int orientation= 0 ;

            InputStream inputStream = getContentResolver().openInputStream(uri);

            if(inputStream!= null) {
                // With inJustDecodeBounds set, the first pass only fills outWidth and outHeight
                // and returns null, so no pixel memory is allocated.
                options.inJustDecodeBounds = true;
                bmpPic = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            }

            // The stream is opened again because the first pass consumed it.
            inputStream= getContentResolver().openInputStream(uri);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
            int destHeight = actualHeight;
            int destWidth = actualWidth;

            float maxHeight = 816.0f;
            float maxWidth = 612.0f;
            // Comparing aspect ratios picks which side hits its limit. For example, 4000x3000
            // gives 1.33, above 0.75, so the width becomes 612 and the height 3000*612/4000 = 459.
            // A 2000x4000 image gives 0.5, so the height becomes 816 and the width 408. A
            // 3000x4000 image matches 0.75 exactly and becomes 612x816. Images within both limits
            // keep their size.
            float imgRatio = (float) actualWidth / actualHeight;
            float maxRatio = maxWidth / maxHeight;

            //width and height values are set maintaining the aspect ratio of the image

            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    destWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                    destHeight = (int) maxHeight;
                } else if (imgRatio > maxRatio) {
                    destHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                    destWidth = (int) maxWidth;
                } else {
                    destHeight = (int) maxHeight;
                    destWidth = (int) maxWidth;
                }
            }
            // The sample size lets the second decode skip pixels, so the decoded bitmap is nearer
            // the target size and uses less memory.
            options.inSampleSize = ImageLoadingUtils.calculateInSampleSize(options, destWidth, destHeight);
            //      setting inJustDecodeBounds to false again to decode with inSampleSize
            options.inJustDecodeBounds = false;
            //      this options allow android to claim bitmap memory if memory is low
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Supplies a 16 KB scratch buffer for the decoder.
            options.inTempStorage = new byte[16 * 1024];

            if (inputStream != null) {
                bmpPic = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            }

            // If the target bitmap cannot be allocated, scaledBitmap stays null, no drawing or
            // rotation happens, and the method returns null.
            try {
                scaledBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

            // After the sampled decode, outWidth and outHeight describe the decoded bitmap, so
            // these ratios map it onto the target. For example, decoded width 1000 and target 612
            // give ratioX 0.612. The bitmap is drawn at 306 - 500 = -194 and scaled about 306, so
            // it spans 0 to 612.
            float ratioX = destWidth / (float) options.outWidth;
            float ratioY = destHeight / (float) options.outHeight;
            float middleX = destWidth / 2.0f;
            float middleY = destHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = null;
            if (scaledBitmap != null) {
                canvas = new Canvas(scaledBitmap);
            }
            if (canvas != null && bmpPic != null) {
                canvas.setMatrix(scaleMatrix);
                canvas.drawBitmap(bmpPic, middleX - bmpPic.getWidth() / 2, middleY - bmpPic.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            // EXIF is read from a third stream because the decode streams are already closed. Only
            // 90, 180 and 270 rotate; any other orientation keeps the identity matrix.
            try {
                InputStream exifStream = getContentResolver().openInputStream(uri);
                ExifInterface exifInterface = new ExifInterface(exifStream);
                exifStream.close();
                orientation =exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
                Log.d("EXIT","EXIT: "+orientation);
                Matrix rotationMatrix=new Matrix();
                if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                    rotationMatrix.postRotate(90f);
                    Log.d("EXIT","EXIT: "+orientation);
                }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                    rotationMatrix.postRotate(180f);
                    Log.d("EXIT","EXIT: "+orientation);
                }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                    rotationMatrix.postRotate(270f);
                    Log.d("EXIT","EXIT: "+orientation);
                }
                if (scaledBitmap != null) {
                    // createBitmap applies the rotation matrix with filtering, and for 90 and 270
                    // degrees the result has its width and height swapped.
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), rotationMatrix, true);
                }

            }catch (IOException e) {
                e.printStackTrace();
            }
            return  scaledBitmap;
        }
    }

}
