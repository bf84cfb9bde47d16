/*
 * Shows one month's pay slip for the signed-in employee and can export it as a PDF. Each time the
 * activity starts, it posts a payslip request with Volley, using the employee ID from AccountUtils
 * and the month number and year passed in the intent. On success the JSON values are copied into
 * string fields, and setData then copies them into the text views. The download button captures
 * the ll_scroll layout as a bitmap, writes it as a one-page PDF in the app's external files
 * directory, and opens it in a PDF viewer through a FileProvider URI. Pinch gestures scale the
 * scroll view through zero-length ScaleAnimations.
 */
package com.priribex.cherla_hr.ui.common;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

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
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySlipActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tags each payslip request so that onStop can cancel it.
     */
    private static final String TAG = PaySlipActivity.class.getSimpleName();
    /**
     * Request code for the storage permission prompt, checked in onRequestPermissionsResult.
     */
    private static final int STORAGE_CODE = 100;
    private String employeeID;
    private String month, year;
    private TextView tvName, tvEmployeeId;
    private TextView tvaccountnumber;
    private TextView tvdayspresent;
    private TextView tvPayableDays;
    private TextView tvJoiningDate;
    private TextView tvdesignation;
    private TextView tvPFNumber;
    private TextView tvsalaryforthemonth,tvTopSalaryForMonth;
    private TextView tvprofessionaltax;
    private TextView tvbasicsalary;
    private TextView tvhra;
    private TextView tvConveyance;
    private TextView tvMobileAllowance;
    private TextView tvSpecialAllowance;
    private TextView tvTravelAllowance;
    private TextView tvtotalearning;
    private TextView tvProvidentFund;
    private TextView tvESI;
    private TextView tvadvance;
    private TextView tvitax;
    private TextView tvOtherDeduction;
    private TextView tvTotalDeduction;
    private TextView tvNetSalary;
    private TextView tvAmountInWords;
    private ProgressDialog progressDialog;

    /**
     * These fields are filled from the response JSON by the success callback and then pushed to
     * the views by setData; they stay null until a response succeeds.
     */
    private String name;
    /**
     * Numeric month taken from the mdate extra; this value, not the month string, is what the
     * request sends. Bundle.getInt gives 0 when the key is absent, and the field also stays 0 when
     * there are no extras.
     */
    private int mdate;
    private String employeeNumber;
    private String accountnumber;
    private String daysPresent;
    private String payableDays;
    private String joiningdate;
    private String designation;
    private String pfnumber;
    private String salaryformonth;
    private String professionalTax;
    private String basic;
    private String hra;
    private String conveyanceAllowance;
    private String mobileAllowance;
    private String specialAllowance;
    private String travelAllowance;
    private String totalearning;
    private String providentFund;
    private String esi;
    private String advance;
    private String itax;
    private String otherDeduction;
    private String totaldeduction ;
    private String netsalary;
    private String amountinwords;


    private Button download;
    /**
     * Snapshot of ll_scroll taken on each download tap; createPdf replaces it with a copy scaled
     * to the display size.
     */
    private Bitmap bitmap;
    private LinearLayout llScroll;
    GestureDetector gestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Zoom divisor: the scroll view is drawn at 1/mScale, so values below 1 enlarge it.
     */
    private float mScale = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payslipnew_design);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            month = extras.getString(getString(R.string.param_month));
            year = extras.getString(getString(R.string.param_year));
            mdate =  extras.getInt("mdate");


        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initializeView();
        // The detectors must be created here, because dispatchTouchEvent passes every touch to
        // both of them.
        zoom();
    }
    public void zoom(){
        gestureDetector = new GestureDetector(this, new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Turns the frame's scale factor into a change of mScale, so spreading the fingers
                // gives a factor above 1 and lowers mScale. For example, a factor of 1.2 from
                // mScale 1 gives mScale 0.8, and the animation scales from 1 to 1.25, enlarging
                // the content about the gesture focus.
                float scale = 1 - detector.getScaleFactor();
                float prevScale = mScale;
                mScale += scale;
                // Clamping mScale to the range 0.1 to 10 limits the drawn scale to between 0.1x
                // and 10x.
                if ( mScale > 10f )
                    mScale = 10f;
                if ( mScale < 0.1f )
                    mScale = 0.1f;
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f/prevScale, 1f/mScale, 1f/prevScale, 1f/mScale, detector.getFocusX(), detector.getFocusY());
                // Zero duration with fill-after applies the new scale at once and keeps it after
                // the animation ends. Each step starts from the previous scale, so successive
                // steps chain.
                scaleAnimation.setDuration(0);
                scaleAnimation.setFillAfter(true);
                // A view animation changes only how the scroll view is drawn; its layout size and
                // touch areas are not scaled.
                ScrollView scrollView = findViewById(R.id.scrollView);
                scrollView.startAnimation(scaleAnimation );
                return true;
            }
        } );



    }
    /**
     * Lets normal dispatch run first so that child views, including the download button, still
     * receive touches. Each event then goes to both detectors, and the gesture detector's answer
     * becomes the return value.
     */
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        super.dispatchTouchEvent( motionEvent );
        mScaleGestureDetector.onTouchEvent(motionEvent);

        return gestureDetector.onTouchEvent( motionEvent );
    }
    /**
     * onDown returns true so that GestureDetector keeps following the gesture; double taps are
     * consumed with no action.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
    /**
     * The payslip is fetched on every start, including a return from the PDF viewer, because
     * onStop cancels any request still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sendHttpsRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }
    private void initializeView(){

        tvName = findViewById(R.id.etname);
        tvEmployeeId = findViewById(R.id.etemployee_number);
        tvaccountnumber = findViewById(R.id.et_accountnumber);
        tvdayspresent = findViewById(R.id.et_dayspresent);
        tvPayableDays = findViewById(R.id.et_paybledays);
        tvJoiningDate = findViewById(R.id.et_joiningdate);
        tvdesignation = findViewById(R.id.et_designation);
        tvPFNumber= findViewById(R.id.et_pfno);
        tvsalaryforthemonth = findViewById(R.id.et_salaryofmonth);
        tvTopSalaryForMonth= findViewById(R.id.ettop_salaryforthemonth);
        tvprofessionaltax = findViewById(R.id.et_professionaltax);
        tvbasicsalary = findViewById(R.id.et_basicsalary);
        tvhra = findViewById(R.id.et_hra);
        tvConveyance = findViewById(R.id.et_conveyance);
        tvMobileAllowance = findViewById(R.id.et_mobileexpenses);
        tvSpecialAllowance = findViewById(R.id.et_specialallowance);
        tvTravelAllowance =findViewById(R.id.et_tarvelallowance);
        tvtotalearning =findViewById(R.id.et_toatalearning);
        tvProvidentFund =findViewById(R.id.et_providentfound);
        tvESI =findViewById(R.id.et_esi);
        tvadvance =findViewById(R.id.et_advance);
        tvitax =findViewById(R.id.et_itax);
        tvOtherDeduction =findViewById(R.id.et_otherdeducation);
        tvTotalDeduction =findViewById(R.id.et_totaldeduction);
        tvNetSalary =findViewById(R.id.et_netsalary);
        tvAmountInWords =findViewById(R.id.et_amontinwords);
        download = findViewById(R.id.btn_download);
        download.setOnClickListener(this);
        llScroll = findViewById(R.id.ll_scroll);

    }
    /**
     * Called only after a successful response has filled every field. The month salary is shown in
     * both tvsalaryforthemonth and tvTopSalaryForMonth.
     */
    private void setData(){
        tvName.setText(name);
        tvEmployeeId.setText(employeeNumber);
        tvaccountnumber.setText(accountnumber);
        tvdayspresent.setText(daysPresent);
        tvPayableDays.setText(payableDays);
        tvJoiningDate.setText(joiningdate);
        tvdesignation.setText(designation);
        tvPFNumber.setText(pfnumber);
        tvsalaryforthemonth.setText(salaryformonth);
        tvbasicsalary.setText(basic);
        tvhra.setText(hra);
        tvConveyance.setText(conveyanceAllowance);
        tvMobileAllowance.setText(mobileAllowance);
        tvSpecialAllowance.setText(specialAllowance);
        tvTravelAllowance.setText(travelAllowance);
        tvtotalearning.setText(totalearning);
        tvProvidentFund.setText(providentFund);
        tvESI.setText(esi);
        tvprofessionaltax.setText(professionalTax);
        tvitax.setText(itax);
        tvadvance.setText(advance);
        tvOtherDeduction.setText(otherDeduction);
        tvTotalDeduction.setText(totaldeduction);
        tvNetSalary.setText(netsalary);
        tvAmountInWords.setText(amountinwords);
        tvTopSalaryForMonth.setText(salaryformonth);


    }

    /**
     * Only the download button registers this listener, so any click reaching here starts the
     * export.
     */
    @Override
    public void onClick(View view) {
        Log.d("size", " "+llScroll.getWidth() + "  " +  llScroll.getWidth());
        // Captures the layout at its current laid-out size; if the width or height is still zero,
        // Bitmap.createBitmap throws.
        bitmap = PaySlipActivity.loadBitmapFromView(llScroll, llScroll.getWidth(), llScroll.getHeight());
        createPdf();

    }
    /**
     * Draws the view into a new ARGB_8888 bitmap of the given size; anything outside that size is
     * cut off.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
    private void createPdf(){
        // The PDF page takes the display's pixel size, and the bitmap is stretched to fill it, so
        // a layout taller than the screen is squeezed vertically. For example, a 1080×3000 capture
        // on a 1080×2280 display is drawn at 1080×2280.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float height = displayMetrics.heightPixels ;
        float width = displayMetrics.widthPixels ;
        int convertHeight = (int) height, convertWidth = (int) width;
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth, convertHeight, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        canvas.drawPaint(paint);
        bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, convertHeight, true);
        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        document.finishPage(page);
        // Writes to a fixed file name in the app-specific external directory, replacing any
        // earlier export. The try-with-resources closes the stream, and the document is closed on
        // both the error path and the success path.
        File pdfFile = new File(getExternalFilesDir(null), "PaySlip.pdf");
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            document.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
            document.close();
            return;
        }
        document.close();
        Toast.makeText(this, "PDF of Scroll is created!!!", Toast.LENGTH_SHORT).show();
        // Storage permission is requested only on API levels 24 to 28; outside that range the
        // viewer opens directly. When the prompt is shown, the viewer opens from
        // onRequestPermissionsResult, and only if access is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                String permission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permission, STORAGE_CODE);
            } else{
                openGeneratedPDF();
            }
        }else{
            openGeneratedPDF();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case STORAGE_CODE: {
                // An empty result array, which is what an interrupted prompt gives, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGeneratedPDF();
                } else {
                    Toast.makeText(this, "Permission was denied! ", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Opens the viewer only if the file exists. The FileProvider authority must match the provider
     * declared for the app, and the read-grant flag lets the viewer read the content URI.
     */
    private void openGeneratedPDF(){
        File file = new File(getExternalFilesDir(null), "PaySlip.pdf");
        if (file.exists())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri pdfUri =
            FileProvider.getUriForFile
                    (this,
                            "com.priribex.cherla_hr.provider",
                            file);
            intent.setDataAndType(pdfUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no installed app handles application/pdf, the user gets a toast instead of a
            // crash.
            try
            {
                startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                Toast.makeText(PaySlipActivity.this,"No Application available to view pdf", Toast.LENGTH_LONG).show();
            }
        }
    }
    private void sendHttpsRequest() {
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
            return;
        }
        // A new dialog is created for each request. Both callbacks dismiss it, and onStop
        // dismisses it when it cancels the request.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.show();
        String url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Here the success flag is read from the literal "error" key, not a string
                    // resource. Every field below is read with getString, which throws on a
                    // missing key, so a response missing any field is reported as code 2 and
                    // setData is not called. Fields read before the missing one still keep their
                    // new values.
                    boolean hasPostError = jsonObject.getBoolean("error");
                    if (!hasPostError) {
                        name = jsonObject.getString("employee_name");
                        employeeNumber  = jsonObject.getString("employee_number");
                        accountnumber  = jsonObject.getString("account_number");
                        daysPresent  = jsonObject.getString("days_present");
                        payableDays  = jsonObject.getString("paybledays");
                        joiningdate  = jsonObject.getString("joining_date");
                        designation = jsonObject.getString("designation");
                        pfnumber = jsonObject.getString("pfno");
                        salaryformonth = jsonObject.getString("salaryofmonth");
                        basic = jsonObject.getString("basic_salary");
                        hra = jsonObject.getString("hra");
                        conveyanceAllowance = jsonObject.getString("conveyance");
                        mobileAllowance = jsonObject.getString("mobile_expenses");
                        specialAllowance= jsonObject.getString("special_allowance");
                        travelAllowance = jsonObject.getString("travel_allowance");
                        totalearning= jsonObject.getString("total_earnings");
                        providentFund = jsonObject.getString("eprovident_fund");
                        esi =jsonObject.getString("esi");
                        professionalTax = jsonObject.getString("professional_tax");
                        itax =jsonObject.getString("itax");
                        advance =jsonObject.getString("advance");
                        otherDeduction = jsonObject.getString("other_deductions");
                        totaldeduction =jsonObject.getString("total_deducations");
                        netsalary= jsonObject.getString("net_salary");
                        amountinwords = jsonObject.getString("amount_in_words");
                        setData();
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
                progressDialog.dismiss();
                onFailed(3);
            }
        }) {
            // Built when Volley sends the request. The month parameter carries the numeric mdate,
            // which is 0 if the extra was absent; year is the string extra, and the employee ID
            // comes from AccountUtils.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("request", "payslip");
                map.put("employee_id", AccountUtils.getEmployeeId(PaySlipActivity.this));
                map.put("month", String.valueOf(mdate));
                map.put("year", year);
                return map;
            }
        };

        // Allows 30 seconds per attempt, with Volley's default retry count and backoff.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Codes: 1 means the server set the error flag, 2 means the body could not be parsed or lacked
     * a field, and anything else is a network failure. Each snackbar is anchored on the name view.
     */
    private void onFailed(int errorCode){
        if (errorCode == 1){
            ErrorSnackBar.onCustomMessage(tvName, getString(R.string.error_result_with_error));
        } else if(errorCode == 2){
            ErrorSnackBar.onInvalidJson(this, tvName);
        } else {
            ErrorSnackBar.onConnectionFailed(this, tvName);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
        // The cancelled request gets no callback; onStart sends it again with a new dialog.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
