/*
 * Lets a technician send a chosen photo for a ticket to a server, together with the device's last
 * known location and a timestamp. On start the screen shows the current time and a preview of the
 * photo. BitmapConverterTask then shrinks, rotates and Base64-encodes the image off the main
 * thread into imageIntoString. Meanwhile onLocationRequest gets the location permission and the
 * fused provider's last location, stores it in currentLocation and calls setViewData again so the
 * address is looked up. Only when both the encoded image and the location exist does the upload
 * button post them through Volley; a success response sets RESULT_OK and closes the screen.
 */
package com.priribex.cherla_hr.ui.technician;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.custom.location.AppLocation;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.ImageLoadingUtils;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The image string, the status flag and the location are shared by the background conversion task,
 * the location callback and the request builder, so all three must have finished before an upload
 * can succeed.
 */
public class UploadPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = UploadPhotoActivity.class.getSimpleName();

    private LinearLayout llButtonContainer;
    private ProgressBar pbLoading;
    private TextView tvAddress, tvTime;
    private ImageView ivPhoto;
    private Button btnUpload;

    private Uri imageUri;
    private String ticketNo;
    private String employeeID;
    private Location currentLocation;
    
    /**
     * False while a conversion is running or after one failed; onClick checks it together with
     * imageIntoString to refuse an image that is missing or still being built.
     */
    private boolean bitmapIntoStringStatus = false;

    /**
     * Base64 JPEG produced by BitmapConverterTask and sent as the image parameter; it is null
     * until the first conversion finishes, or when a conversion fails.
     */
    private String imageIntoString;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the location
     * request.
     */
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, //set the App to use full screen
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_upload_photo);

        // Extras may be absent; then the URI, ticket number and employee ID stay null, and no
        // preview or conversion starts.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            imageUri = bundle.getParcelable(getString(R.string.param_photo_uri));
            ticketNo = bundle.getString(getString(R.string.param_ticket_no));
            employeeID = bundle.getString(getString(R.string.param_employee_id));
        }

        initializeViews();
        setViewData();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the location and address are fetched again whenever the screen
        // becomes visible; the first result arrives after onCreate has already shown the photo.
        onLocationRequest();
    }

    private void initializeViews(){
        llButtonContainer = findViewById(R.id.ll_button_container);
        pbLoading = findViewById(R.id.pb_loading);

        tvAddress = findViewById(R.id.tv_location);
        tvTime = findViewById(R.id.tv_time);
        ivPhoto = findViewById(R.id.iv_photo);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnUpload = findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(this);
    }

    /**
     * Called from onCreate and again from the location callback. Each call refreshes the time and,
     * when a URI exists, starts a new conversion, so the image is encoded again after the location
     * arrives.
     */
    private void setViewData(){
        AppDate appDate = new AppDate(new Date());
        StringBuilder dateBuilder = new StringBuilder();
        dateBuilder.append(appDate.getCalenderDate());
        dateBuilder.append(" ");
        dateBuilder.append(appDate.getTime());

        tvTime.setText(dateBuilder.toString());
        if (imageUri != null){ // if image uri is not null show the image and convert it to a Base64 string
            ivPhoto.setImageURI(imageUri);
            // Cleared before the task starts, so the upload stays blocked until this conversion's
            // onPostExecute sets the flag again.
            bitmapIntoStringStatus = false;
            new BitmapConverterTask().execute(imageUri);
        }
        if (currentLocation != null){ // if location not null get current location address
            // Reverse geocoding runs in the background and writes the address into tvAddress when
            // it completes.
            new AppLocation.AddressBackgroundTask(this, tvAddress)
                    .execute(currentLocation.getLatitude(), currentLocation.getLongitude());
            // This does not wait for the image; onClick checks the image state again before
            // sending.
            btnUpload.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel :
                finish();
                break;

            case R.id.btn_upload :
                if (currentLocation == null){
                    ToastMessage.onToast(this,
                            getString(R.string.error_location_not_available),
                            ToastMessage.WARNING);
                    return;
                }

                // Blocks the upload while a conversion is in progress (the flag is false) or after
                // a conversion returned null.
                if (imageIntoString == null || !bitmapIntoStringStatus){
                    ToastMessage.onToast(this,
                            getString(R.string.error_image_not_available),
                            ToastMessage.WARNING);
                    return;
                }
                sendHttpsRequest();
                break;
        }
    }

    @SuppressLint("MissingPermission")
    private void onLocationRequest(){ //requests the location permission or the last known location
        // Without the permission, either a rationale dialog or the system prompt is shown, and the
        // answer arrives in onRequestPermissionsResult. With the permission, the last known
        // location is read directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED){

            // True after an earlier denial; in that case only the dialog's OK button sends the
            // permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ActivityCompat.requestPermissions(UploadPhotoActivity.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                PERMISSIONS_REQUEST_FINE_LOCATION);
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_FINE_LOCATION);
            }

        } else {
            //noinspection MissingPermission
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation can succeed with null when no fix is cached. Then
                            // only a message is shown and currentLocation keeps its earlier value,
                            // so the upload stays blocked if no location was stored before.
                            if (location != null){
                                currentLocation = location;
                                setViewData();
                            } else {
                                tvAddress.setText(getString(R.string.error_location_not_enable));
                            }
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_FINE_LOCATION) {
            // An empty result array, as when the prompt is interrupted, is treated as a denial and
            // closes the screen.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calling again now takes the granted branch and reads the location.
                onLocationRequest();
            } else {
                ToastMessage.onToast(this,
                        getString(R.string.error_fine_location_permission_denied),
                        ToastMessage.WARNING);
                finish();
            }
        }
    }

    private void sendHttpsRequest(){
        // Checked before the spinner is shown, so an offline attempt leaves the buttons visible.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this,
                    getString(R.string.error_no_internet_connection),
                    ToastMessage.ERROR);
            return;
        }

        String url = getString(R.string.technician_url);

        // Hides the buttons until a response or an error arrives, so the upload cannot be tapped
        // twice while the request is pending.
        isLoading(true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        isLoading(false);
                        Log.e(TAG, response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The reply is JSON whose boolean error field decides the outcome; if
                            // that field is missing, JSONException is thrown and the reply is
                            // reported as invalid data.
                            if (!jsonObject.getBoolean(getString(R.string.post_error))){
                                onSuccess();
                            } else {
                                onFailed(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(1);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoading(false);
                        // Any Volley failure, such as a timeout after the retries or an HTTP error
                        // status, maps to code 2.
                        onFailed(2);
                    }
                }){
            // Volley calls this when it builds the form body, so the fields are read at send time
            // and the date is the moment of sending, not the moment the photo was shown.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                AppDate appDate = new AppDate(new Date());
                String dateTime = appDate.getRequestDateTime();

                params.put(getString(R.string.post_request), "image_upload");
                params.put(getString(R.string.post_employee_id), employeeID);
                params.put(getString(R.string.post_ticket_no), ticketNo);
                params.put(getString(R.string.post_image), imageIntoString);
                params.put(getString(R.string.post_latitude_small),
                        String.valueOf(currentLocation.getLatitude()));
                params.put(getString(R.string.post_longitude_small),
                        String.valueOf(currentLocation.getLongitude()));
                params.put(getString(R.string.post_date_small), dateTime);

                return params;
            }
        };

        // Each attempt waits up to 30000 ms, which leaves room for the large Base64 body; the
        // retry count and backoff keep Volley's defaults.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // Tagging with the class name lets these requests be found by tag in the shared queue, for
        // example to cancel them.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Maps the failure sources to messages: 0 for an error reported by the server, 1 for a reply
     * that is not usable JSON, and any other value for a connection or HTTP failure.
     */
    private void onFailed(int errorCode){
        if (errorCode == 0){
            ToastMessage.onToast(this,
                    getString(R.string.error_failed),
                    ToastMessage.ERROR);
        } else if (errorCode == 1){
            ToastMessage.onToast(this,
                    getString(R.string.error_invalid_data),
                    ToastMessage.ERROR);
        } else {
            ToastMessage.onToast(this,
                    getString(R.string.error_connection_request_failed),
                    ToastMessage.ERROR);
        }
    }

    private void onSuccess(){
        ToastMessage.onToast(this,
                getString(R.string.success),
                ToastMessage.SUCCESS);
        // RESULT_OK tells the launching screen that the upload succeeded before this screen
        // closes.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Swaps the button row and the progress bar. Both the conversion task and the upload use it,
     * so whichever of them finishes first shows the buttons again.
     */
    private void isLoading(boolean loading){
        if (loading){
            llButtonContainer.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            pbLoading.setVisibility(View.GONE);
            llButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * As an inner class it reads and writes the activity's fields directly; doInBackground runs
     * off the main thread, while onPreExecute and onPostExecute update the views on it.
     */
    @SuppressLint("StaticFieldLeak")
    class BitmapConverterTask extends AsyncTask<Uri, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading(true);
        }

        @Override
        protected String doInBackground(Uri... uri) {
            try {
                Bitmap bitmap = compressImage(uri[0]);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The image is compressed to JPEG at quality 50 and then Base64-encoded;
                // Base64.DEFAULT inserts line breaks into the output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure returns null, which onPostExecute records as a failed conversion.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String imageString) {
            imageIntoString = imageString;
            bitmapIntoStringStatus = imageIntoString != null;
            isLoading(false);
            // The button is enabled only when a location has also arrived; a failed conversion
            // disables it.
            btnUpload.setEnabled(currentLocation != null && imageIntoString != null);
        }

        /**
         * Opens the image three times through the content resolver: once for its size only, once
         * to decode a subsampled bitmap, and once for its EXIF orientation. The result fits within
         * 612 by 816 pixels, keeps its aspect ratio and is turned upright; it is null if the
         * target bitmap could not be allocated.
         */
        private  Bitmap compressImage(Uri imageUri) throws IOException {

            final int maxHeight = 816;
            final int maxWidth = 612;

            Bitmap original;
            Bitmap scaledBitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();

            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            if (inputStream != null) {

                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // pixels are allocated.
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

            }

            // A stream cannot be rewound after the bounds pass, so a fresh stream is opened for
            // the real decode.
            inputStream = getContentResolver().openInputStream(imageUri);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
            float imgRatio = (float) actualWidth / (float) actualHeight;

            // 0.75f is the ratio maxWidth / maxHeight
            if (actualHeight > maxHeight || actualWidth > maxWidth) {

                // Images narrower than 3:4 are limited by height: a 2000 by 4000 photo has ratio
                // 0.5, so its width becomes 816 / 4000 * 2000 = 408 and its height 816.
                if (imgRatio < 0.75f) {

                    actualWidth = (int) ((maxHeight / (float) actualHeight) * actualWidth);
                    actualHeight = maxHeight;

                } else if (imgRatio > 0.75f) {

                    // Wider images are limited by width: a 4000 by 3000 photo has a ratio of about
                    // 1.33, so its height becomes 612 / 4000 * 3000 = 459 and its width 612.
                    actualHeight = (int) ((maxWidth / (float) actualWidth) * actualHeight);
                    actualWidth = maxWidth;

                } else {

                    // An image of exactly 3:4, such as 3000 by 4000, maps straight to 612 by 816.
                    actualHeight = maxHeight;
                    actualWidth = maxWidth;

                }
            }

            // Images already within 612 by 816 keep their own size. The sample size comes from the
            // bounds still held in options and the target size, so the decode loads a reduced
            // bitmap instead of the full-resolution one.
            options.inSampleSize = ImageLoadingUtils.calculateInSampleSize(options, actualWidth, actualHeight);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            if (inputStream != null) {

                original = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

            } else {

                original = null;

            }

            try {
                // An allocation failure is caught so that the method still returns, with null,
                // instead of ending the task with an error.
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);

            } catch (OutOfMemoryError exp) {

                exp.printStackTrace();

            }

            // options.outWidth and outHeight now describe the subsampled bitmap, so these ratios
            // scale the decoded bitmap exactly to the target; for example, a decode 1000 pixels
            // wide and a target of 612 give ratioX 0.612.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            if (scaledBitmap != null && original != null) {

                Canvas canvas = new Canvas(scaledBitmap);
                canvas.setMatrix(scaleMatrix);
                // The decoded bitmap is drawn centred on the target's centre, and the matrix
                // scales about that same centre, so after scaling it covers the whole target;
                // filtering smooths the downscale.
                canvas.drawBitmap(original, middleX - original.getWidth() / 2, middleY - original.getHeight() / 2,
                        new Paint(Paint.FILTER_BITMAP_FLAG));

            }

            try {
                // The orientation is read from the source stream because the decoded bitmap
                // carries no EXIF data.
                InputStream exifStream = getContentResolver().openInputStream(imageUri);
                //ExifInterface provides the information about an image file.
                ExifInterface exifInterface = new ExifInterface(exifStream);
                exifStream.close();
                // ORIENTATION_UNDEFINED is the default when the file has no orientation tag, which leaves
                // the matrix as identity.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Log.d("EXIF", "Exif: " + orientation);

                // Creates a new Matrix to hold the required rotation

                Matrix rotationMatrix = new Matrix();

                //get the rotation_constant and rotate the bitmap accordingly.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    // For 90 and 270 degrees the new bitmap swaps width and height, so a 612 by
                    // 459 image becomes 459 by 612.
                    rotationMatrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationMatrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationMatrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }

                if (scaledBitmap != null) {
                    // This filtered copy applies the rotation; with an identity matrix the pixels
                    // are unchanged.
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), rotationMatrix, true);
                }

            } catch (IOException e) {

                // If the EXIF data cannot be read, the scaled but unrotated bitmap is still
                // returned.
                e.printStackTrace();
            }

            return scaledBitmap;

        }
    }
}
