/*
 * Shows one customer's quotation and lets the user have it mailed by the server, download its PDF,
 * or download it and mail it from the device. On create, customer details come from the intent
 * extras, and a Volley POST fetches the product rows and subtotal into the list and views. The
 * three POST requests are tagged with TAG, so onStop cancels any still pending, and each fills the
 * same activity-wide params map. For a download, the server's JSON gives the PDF URL;
 * DownloadFilesTask writes it to a file from createQuotationFile, and showSmallNotification posts
 * a notification that opens it. The isMail flag, set by the menu before the download starts and
 * read only once it ends, decides whether an email chooser with the PDF attached opens too.
 */
package com.priribex.cherla_hr.ui.sales;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotationDetailActivity extends AppCompatActivity {

    /**
     * Serves as both the log tag and the Volley request tag that cancelPendingRequests in onStop
     * matches.
     */
    private static final String TAG = QuotationDetailActivity.class.getSimpleName();

    /**
     * One map object reused by getParams of the list, mail and PDF requests; each request puts its
     * own keys before Volley sends the map as the POST form body.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Notification channel id, registered in showSmallNotification on API 26 and later before each
     * notify.
     */
    private static final String CHANNEL_ID = "pdf_file";
    /**
     * Used as both the notification id and the PendingIntent request code, so a later download
     * replaces the earlier notification and its open-file intent rather than adding a second one.
     */
    private static final int ID_PDF_FILE = 1;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * this request's result apart.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * name, email, phone and address come from the intent extras and stay null if there are none;
     * senderMail comes from AccountUtils in getPreferenceData.
     */
    private String email,name,address,phone,senderMail;
    private TextView tvDate, tvCustomerName, tvCustomerEmail, tvCustomerAddress, tvsubtotal,tvCustomerPhone;
    private AmountAdapter amountAdapter;
    private ProductAdapter productAdapter;
    private ArrayList<AmountItem> amountArrayList;
    private ArrayList<ProductItem> productArrayList;
    /**
     * Set by the menu just before a download request and read only in showSmallNotification after
     * the download finishes, so its value at that moment decides whether the email chooser opens.
     */
    private boolean isMail = false;
    /**
     * Customer id sent as "cid" in the list request; stays 0 when no extras arrive.
     */
    private int id;

    /**
     * The order of the last three calls matters: initializeView must run before sendHttpsRequest,
     * because the offline path and the response callbacks use tvDate, productArrayList and
     * productAdapter at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_detail);

        // Keys for the text extras are read from string resources, while the customer id uses the
        // literal key "id".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString(getString(R.string.param_name));
            email = bundle.getString(getString(R.string.param_email));
            phone=bundle.getString(getString(R.string.param_phone));
            address=bundle.getString(getString(R.string.param_address));
            // Bundle.getInt returns 0 when "id" is absent, so a missing id is sent to the server
            // as cid "0".
            id = bundle.getInt("id");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getPreferenceData();
        initializeView();
        sendHttpsRequest();
    }

    private void initializeView() {
        tvDate = findViewById(R.id.tv_date);
        tvCustomerName = findViewById(R.id.tv_customer_name);
        tvCustomerEmail = findViewById(R.id.tv_customer_email);
        tvCustomerPhone=findViewById(R.id.tv_customer_phone);
        tvCustomerAddress = findViewById(R.id.tv_customer_address);
        tvsubtotal = findViewById(R.id.tv_subtotal);



        RecyclerView productRecyclerView = findViewById(R.id.rv_product);
        productRecyclerView.setHasFixedSize(true);
        productRecyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager productLayoutManager = new LinearLayoutManager(this);
        productRecyclerView.setLayoutManager(productLayoutManager);
        // The adapter keeps this same list object, so clearing it and adding items in the response
        // callback, then calling notifyDataSetChanged, is how the rows on screen change.
        productArrayList = new ArrayList<>();
        productAdapter = new ProductAdapter(productArrayList);
        productRecyclerView.setAdapter(productAdapter);
    }

    /**
     * Fetches the product rows for customer id and the current employee. On success the subtotal,
     * rows and customer fields are shown; on bad JSON or a network error a snackbar shows instead.
     */
    private void sendHttpsRequest() {

        // When offline, only a snackbar is shown and nothing is queued, so the list stays empty
        // until the activity is created again.
        if (!NetworkUtils.isConnected(this)) {
            ErrorSnackBar.onInternetConnection(this, tvDate);
            return;
        }
        String requestUrl = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clearing first means a repeated response replaces the rows rather than
                        // appending to them.
                        productArrayList.clear();


                        try {
                            JSONObject jsonObject = new JSONObject(response );

                            // getString throws JSONException when "subtotal" is missing, which
                            // skips all rows and shows the invalid-data message; the subtotal is
                            // set before any row is read.
                            String subtotal=jsonObject.getString("subtotal");
                            tvsubtotal .setText(subtotal);


                            JSONArray jsonArray=jsonObject.getJSONArray("data");

                            int rowCount=jsonArray.length();



                            for (int i=0;i<rowCount;i++) {

                                // Every one of the nine keys below must be present: a missing key
                                // throws, which stops the loop and leaves only the earlier rows in
                                // the list.
                                JSONObject jsonObject1 =jsonArray.getJSONObject(i);

                                ProductItem item = new ProductItem();
                                // Values are kept as strings; org.json getString also turns
                                // numeric JSON values into their text, so "price": 1500 is stored
                                // as "1500".
                                item.setId(  jsonObject1.getString("id"  ) );
                                item.setPtype(  jsonObject1.getString("ptype"  ));
                                item.setProduct(  jsonObject1.getString("product"  ) );
                                item.setModel(  jsonObject1.getString("model"  ));
                                item.setPrice(  jsonObject1.getString("price"  ) );
                                item.setQty(  jsonObject1.getString("qty"  ));
                                item.setEmpid(  jsonObject1.getString("empid"  ) );
                                item.setCid(  jsonObject1.getString("cid"  ) );
                                item.setTot(  jsonObject1.getString("tot"  ));
                                productArrayList.add(item);
                                // onSuccess runs once per row, so rows parsed before a malformed
                                // one are still shown.
                                onSuccess ();
                            }
                            // With an empty data array the loop never runs: the cleared list is
                            // still redrawn and the date and customer fields set.
                            if (rowCount == 0) {
                                onSuccess ();
                            }




                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Error type 2 marks a response body that is not the JSON this code
                            // expects.
                            onFailed(2);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error type 3 covers any Volley failure, such as a timeout, no route or
                        // an HTTP error status.
                        onFailed(3);
                    }
                }) {

            // Volley calls this when the body is built; the post_request key tells the server
            // which action to run, here "list_data", with the employee id from AccountUtils and
            // the customer id as "cid".
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                params.put(getString(R.string.post_request), "list_data");
                params.put("empid", AccountUtils.getEmployeeId(QuotationDetailActivity.this));
                params.put("cid" ,String.valueOf(id));



                return params;
            }
        };

        // With Volley's default of one retry and a backoff multiplier of 1, the first try waits
        // 30000 ms and the retry 60000 ms before onErrorResponse runs.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The tag lets onStop cancel this request; Volley delivers no response for a cancelled
        // request, so these callbacks never touch the views after the activity stops.
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // The request goes to the app-wide queue from ApplicationRequest and runs off the main
        // thread; both listeners are called back on the main thread.
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Called once for each parsed row and once more when there are none. It redraws the list and
     * fills the header: the date shown is today's date from the device, not a date from the
     * response, and the customer fields come from the intent extras.
     */
    private void onSuccess() {

        productAdapter.notifyDataSetChanged();
        String date = DateTimeFormat.getDate(new Date());
        tvDate.setText(date);
        tvCustomerName.setText(name);
        tvCustomerEmail.setText(email);
        tvCustomerPhone.setText(phone);
        tvCustomerAddress.setText(address);

    }

    /**
     * Maps the error kind to a snackbar message: 1 means the server reported an error for the PDF
     * request, 2 means unparseable JSON, and any other value, 3 in every call here, means a failed
     * request or download.
     */
    private void onFailed(int errorType) {
        if (errorType == 1) {
            ErrorSnackBar.onCustomMessage(tvDate, getString(R.string.error_result_with_error));
        }
        else if (errorType == 2) {
            ErrorSnackBar.onCustomMessage(tvDate, getString(R.string.error_invalid_data));
        } else {
            ErrorSnackBar.onCustomMessage(tvDate, getString(R.string.error_connection_request_failed));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only queued Volley requests are cancelled; a DownloadFilesTask already running is not,
        // and still posts its notification when it ends.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The three menu items handled in onOptionsItemSelected come from this menu resource.
        getMenuInflater().inflate(R.menu.quotation_detail_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id is the menu item id and hides the customer id field within this method.
        int id = item.getItemId();
        if (id == R.id.action_send_mail) {
            sendHttpsMailRequest();
            return true;
        } else if (id == R.id.action_download_pdf) {
            // Plain download: the notification is shown but no email chooser opens.
            isMail = false;
            sendHttpsDownloadRequest();
            return true;
        } else if (id == R.id.action_mail_pdf) {
            // Same download, but showSmallNotification will also open the email chooser with the
            // PDF attached.
            isMail = true;
            sendHttpsDownloadRequest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server to email the quotation using the "sendmail" action. The response body is not
     * read, so any reply that Volley delivers as a success shows the mail-sent message.
     */
    private void sendHttpsMailRequest() {

        if (!NetworkUtils.isConnected(this)) {
            ErrorSnackBar.onInternetConnection(this, tvDate);
            return;
        }
        String requestUrl = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ErrorSnackBar.onCustomMessage(tvDate, getString(R.string.mail_send_successfully));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onFailed(3);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                params.put(getString(R.string.post_request), "sendmail");
                params.put(getString(R.string.post_client_name), name);
                params.put(getString(R.string.post_email), email);
                params.put(getString(R.string.post_address), address);
                // senderMail was read in onCreate through getPreferenceData, so it holds the
                // account email from that time.
                params.put(getString(R.string.post_sender_mail), senderMail);
                return params;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Asks the server for the quotation PDF with the "pdf" action. The reply must be JSON with a
     * boolean error flag and, when that flag is false, the PDF URL, which DownloadFilesTask then
     * downloads.
     */
    private void sendHttpsDownloadRequest() {

        if (!NetworkUtils.isConnected(this)) {
            ErrorSnackBar.onInternetConnection(this, tvDate);
            return;
        }
        String requestUrl = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The whole reply is logged at error level before parsing, including the
                        // PDF URL.
                        Log.e(TAG, response);

                        try {
                            JSONObject rootJSONObject = new JSONObject(response);

                            // getBoolean throws JSONException when the key is missing or its value
                            // is not a boolean, so such a reply shows the invalid-data message.
                            Boolean error = rootJSONObject.getBoolean(getString(R.string.post_error));

                            if (!error) {
                                // Permission is checked only after the server reports success, and
                                // only before API 29 (later the file goes to the app's own directory,
                                // which needs none). If it is not granted and no rationale is due,
                                // the system dialog is shown; otherwise a snackbar points to the app
                                // settings. In both cases the PDF URL is not read, and
                                // onRequestPermissionsResult sends the whole request again.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(QuotationDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(QuotationDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ActivityCompat.requestPermissions(QuotationDetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                    }
                                    else {
                                        showAllowPermissionMessage();
                                    }
                                }
                                else {
                                    // Read only on the branch that downloads, so a reply without
                                    // the URL key fails only once the permission is held.
                                    String pdfUrl = rootJSONObject.getString(getString(R.string.post_pdf_url));
                                    DownloadFilesTask downloadFilesTask = new DownloadFilesTask();
                                    // AsyncTask.execute runs doInBackground on a background thread
                                    // and onPostExecute back on the main thread.
                                    downloadFilesTask.execute(pdfUrl);
                                }
                            } else {
                                // Error type 1: the server answered, but with its error flag set.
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
                         onFailed(3);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                params.put(getString(R.string.post_request), "pdf");
                params.put(getString(R.string.post_client_name), name);
                params.put(getString(R.string.post_email), email);
                params.put(getString(R.string.post_address), address);
                return params;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Downloads the given PDF URL into the file from createQuotationFile off the main thread, then
     * posts a notification on the main thread.
     */
    private class DownloadFilesTask extends AsyncTask<String, Integer, File> {
        @Override
        protected File doInBackground(String... strings) {
            // The file is created before the connection is opened, so it exists on disk even when
            // the download then fails.
            File file = createQuotationFile();

            InputStream input;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {

                // The URL is percent-decoded before use; for example "%20" in the server's string
                // becomes a space.
                String urlString = Uri.decode(strings[0]);
                Log.e(TAG, urlString);
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // HttpURLConnection returns -1 here when the server sends no Content-Length.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();

                output = new FileOutputStream(file);

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];
                int total = 0;
                int count;
                while ((count = input.read(data)) > 0) {
                    total += count;
                    // Percent done from bytes so far: after 51200 bytes of a 102400-byte file this
                    // is 51200 * 100 / 102400 = 50.
                    publishProgress(total * 100 / fileLength);
                    output.write(data, 0, count);
                }

                output.close();
                input.close();

            } catch (Exception e) {
                e.printStackTrace();
                // No file is returned for a failed download, so onPostExecute reports the failure
                // instead of notifying for the empty or partial file that createQuotationFile created.
                return null;
            } finally {
                try {
                    // The output stream is closed on every path; closing it again after the close
                    // in the try has no further effect.
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                // disconnect releases the connection whether the copy succeeded or threw.
                if (connection != null) connection.disconnect();
            }

            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(File file) {
            // Runs on the main thread, so the snackbar and the notification can be built here.
            if (file == null) {
                onFailed(3);
            } else {
                showSmallNotification(file);
            }
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state, so read-only, removed or unmounted external storage
     * all count as not writable.
     */
    public boolean isExternalStorageWritable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Builds the target path as a "Quotation" folder under the chosen storage root, plus a file
     * named "Quotation_" followed by the AppDate file-name date and ".pdf". It creates the folder
     * and an empty file and returns it, even if creation failed.
     */
    private File createQuotationFile() {
        File file = null;
        File externalStorageDirectory;
        // Falls back to app-private internal storage when external storage is not mounted. From API
        // 29 apps may no longer write to the root of external storage, only to their own directory.
        if (isExternalStorageWritable()) {
            externalStorageDirectory = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Environment.getExternalStorageDirectory() : getExternalFilesDir(null);
        }
        else {
            externalStorageDirectory = getFilesDir();
        }
        File directory = new File(externalStorageDirectory,"Quotation");

        AppDate appDate = new AppDate(new Date());
        // The name depends only on the AppDate format, so two downloads that format to the same
        // value share one path, and FileOutputStream truncates the older content.
        String fileName = "Quotation_"+ appDate.getFileNameDateFormat() +".pdf";
        file = new File(directory, fileName);

        if(!directory.exists()){
            // mkdirs also creates missing parent folders; its boolean result is not checked.
            directory.mkdirs();
        }

        try {
            // createNewFile does nothing and returns false when the file already exists; an
            // IOException is only printed, and the download still tries to write to this path.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Asks the media scanner to index the path so other apps can see the file; the callback
        // only logs the scanned path and the content URI it got.
        MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

        return file;
    }

    /**
     * Builds a notification whose tap opens the downloaded PDF in a viewer and, when isMail is
     * true, also opens the email chooser with the same URI first. It is called from onPostExecute
     * only with a file that downloaded without an exception.
     */
    public void showSmallNotification(File file) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(file.getName())
                .setContentText("Quotation file download successfully.")
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));

        // Since API 26 a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id is allowed, so calling this
            // before every notification is harmless.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.pdf_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        Intent openFile = new Intent();
        openFile.setAction(Intent.ACTION_VIEW);
        // A file: URI may not leave the app (API 24+), so the viewer gets a content: URI it may read.
        Uri uri = FileProvider.getUriForFile(this, "com.priribex.cherla_hr.provider", file);
        openFile.setDataAndType(uri, "application/pdf");
        // The grant travels with the intent, letting the chosen viewer read the content URI
        // without holding a storage permission.
        openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser opens right away, and the notification below is posted as well.
        if (isMail)
        {
            sendEmail(uri);
        }

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; FLAG_UPDATE_CURRENT
        // swaps in the newest file's intent under the same request code.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, ID_PDF_FILE, openFile, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Posting under ID_PDF_FILE replaces any earlier quotation notification.
        notificationManagerCompat.notify(ID_PDF_FILE, mBuilder.build());
    }

    /**
     * Shows a long snackbar whose Settings action opens this app's details page, where the storage
     * permission can be granted by hand.
     */
    private void showAllowPermissionMessage() {
        Snackbar snackbar = Snackbar.make(tvDate,R.string.error_storage_permission_denied_msg, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23, so on older versions the action does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // NEW_TASK starts the settings page in its own task, apart from this
                    // activity's.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A "package:" URI with this app's package name selects its entry in the
                    // system settings.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
    }

    // Retries the download once the storage permission has been granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ){
        // Only a grant repeats the request. A denial, also the instant one once the user has
        // denied it for good, points to the app settings instead of asking again.
        if(requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendHttpsDownloadRequest();
            } else {
                showAllowPermissionMessage();
            }
        }
    }

    /**
     * Reads the signed-in account's email once; the mail request sends it as the sender.
     */
    private void getPreferenceData() {
        senderMail = AccountUtils.getEmail(this);
    }

    /**
     * Opens an email chooser addressed to the customer with a fixed subject, a greeting body built
     * from the customer name and, when given, the PDF URI as an attachment. When no app can handle
     * the intent, nothing is shown.
     */
    public void sendEmail(Uri file) {

        String body = "Dear " + name + "," +
                "\n" +
                "\n" +
                "Greetings from Example Corp." +
                "\n" +
                "\n" +
                "As per the discussion, here I am sending you the Quotation for \"CCTV System at best prices\". Kindly go through the attachment. If you have any queries, please revert to us through email or call." +
                "\n" +
                "\n" +
                "Awaiting for your valuable order." +
                "\n" +
                "\n" +
                "Thank you" +
                "\n";

        // SENDTO with a "mailto:" URI limits the chooser to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("plain/text");
        emailIntent.setData(Uri.parse("mailto:"));
        // EXTRA_EMAIL takes an array of addresses; here it holds only the customer email from the
        // intent extras.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "CC tv camera quotation");
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        if (file != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, file);
        }
        // resolveActivity returns null when no installed app handles the intent, and then no
        // chooser is opened.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.sending_email)));
        }

    }

    /**
     * A label and amount pair bound by AmountAdapter into one screen_amount row.
     */
    private class AmountItem{

        private String text, amount;

        String getText() {
            return text;
        }

        void setText(String text) {
            this.text = text;
        }

        String getAmount() {
            return amount;
        }

        void setAmount(String amount) {
            this.amount = amount;
        }
    }

    /**
     * One product row of the quotation as parsed in sendHttpsRequest; every value is kept as the
     * string from the JSON, not as a number.
     */
    private class ProductItem{

        private String   product,description, quantity, price, amount,empid,cid,ptype,id,model,tot,qty;



        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPtype() {
            return ptype;
        }

        public void setPtype(String ptype) {
            this.ptype = ptype;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getQty() {
            return qty;
        }

        public void setQty(String qty) {
            this.qty = qty;
        }

        public String getEmpid() {
            return empid;
        }

        public void setEmpid(String empid) {
            this.empid = empid;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getTot() {
            return tot;
        }

        public void setTot(String tot) {
            this.tot = tot;
        }

        String getProduct() {
            return product;
        }

        void setProduct(String product) {
            this.product = product;
        }

        String getDescription() {
            return description;
        }

        void setDescription(String description) {
            this.description = description;
        }

        String getQuantity() {
            return quantity;
        }

        void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        String getPrice() {
            return price;
        }

        void setPrice(String price) {
            this.price = price;
        }

        String getAmount() {
            return amount;
        }

        void setAmount(String amount) {
            this.amount = amount;
        }
    }

    /**
     * Binds a list of AmountItem into screen_amount rows, showing the label and the amount behind
     * the rs string resource.
     */
    class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.AmountViewHolder>{

        private ArrayList<AmountItem> arrayList;

        AmountAdapter(ArrayList<AmountItem> arrayList) {
            this.arrayList = arrayList;
        }

        @NonNull
        @Override
        public AmountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.screen_amount, parent, false);
            return new AmountViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull AmountViewHolder holder, int position) {
            final AmountItem currentItem = arrayList.get(position);

            holder.tvText.setText(currentItem.getText());
            // The currency label goes before the value with one space, for example amount "1500"
            // shows as the rs text, a space and "1500".
            String amount = getString(R.string.rs) + " " + currentItem.getAmount();
            holder.tvAmount.setText(amount);
        }

        @Override
        public int getItemCount() {
            return  arrayList.size();
        }

        class AmountViewHolder extends RecyclerView.ViewHolder{

            private TextView tvText, tvAmount;

            AmountViewHolder(@NonNull View itemView) {
                super(itemView);

                tvText = itemView.findViewById(R.id.tv_text);
                tvAmount = itemView.findViewById(R.id.tv_amount);
            }
        }
    }

    /**
     * Binds productArrayList into screen_quotation_row rows; it reads the shared list directly, so
     * it reflects whatever the response callback last put in it.
     */
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder>{

        private ArrayList<ProductItem> arrayList;

        ProductAdapter(ArrayList<ProductItem> arrayList) {
            this.arrayList = arrayList;
        }

        @NonNull
        @Override
        public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.screen_quotation_row, parent, false);
            return new ProductViewHolder(itemView);
        }

        /**
         * Fields map to views by position in the row: the product name fills the description view,
         * "qty" fills quantity and "tot" fills the amount view.
         */
        @Override
        public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
            final ProductItem currentItem = arrayList.get(position);

            holder.tvProductType .setText(currentItem.getPtype());
            holder.tvDescription.setText(currentItem.getProduct());
            holder.tvQuantity .setText(currentItem.getQty());
            holder.tvPrice.setText(currentItem.getPrice());
            holder.tvAmount .setText(currentItem.getTot());
        }

        @Override
        public int getItemCount() {
            return  arrayList.size();
        }

        class ProductViewHolder extends RecyclerView.ViewHolder{

            TextView tvProductType, tvDescription, tvQuantity, tvPrice, tvAmount;

            /**
             * Looks the five views up once per holder so that binding does not search the row
             * layout again.
             */
            ProductViewHolder(@NonNull View itemView) {
                super(itemView);

                tvProductType = itemView.findViewById(R.id.tv_producttype);
                tvQuantity = itemView.findViewById(R.id.tv_quantity);
                tvDescription = itemView.findViewById(R.id.tv_description);
                tvPrice = itemView.findViewById(R.id.tv_price);
                tvAmount = itemView.findViewById(R.id.tv_amount);
            }
        }
    }
}
