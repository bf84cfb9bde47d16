package com.priribex.cherla_hr.ui.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.AttendanceAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.AttendanceItem;
import com.priribex.cherla_hr.ui.view.RecyclerViewDecorator;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
<pre>
Use {@link AttendanceReportActivity} to show Employee's attendance history in
monthly or specific Date range
</pre>
*/
public class AttendanceReportActivity extends AppCompatActivity implements OnClickListener
{
    /**Used to identity activity's name*/
    private static final String TAG = AttendanceReportActivity.class.getSimpleName();
    /**Holds Total Presents days*/
    private int presentDayCounter;
    /**Holds Total Off days*/
    private int offDayCounter;
    /**Holds Total Absent days*/
    private int absentDayCounter;
    
    /**Shows Progress Dialog when user is processing the request */
    private ProgressDialog progressDialog;
    /**Used to show the Attendance Report in a List*/
    private AttendanceAdapter adapter;
    /**Holds the List of {@link AttendanceItem} that shows Attendance corresponding to a Date*/
    private List<AttendanceItem> itemList;
    
    /**Used to show the Total days in the selected date range*/
    private TextView tvTotalDays;
    /**Used to show the OFF days in the selected date range*/
    private TextView tvOffDays;
    /**Used to show the PRESENT days in the selected date range*/
    private TextView tvPresentDays;
    /**Used to show the ABSENT days in the selected date range*/
    private TextView tvAbsentDays;
    
    /**Holds Employee's ID*/
    private String employeeID;
    
    /**
     * Attendance Report can be specific Date range or Monthly.<br>
     * Holds True, if showing report in Monthly <br>
     */
    private boolean isMonthly;
    
    /**
     * This Will be null, If monthly report is selected.
     * Holds the From-Date, if user is showing report in specific Date-Range <br>
     */
    private String fromDate;
    /**
     * This Will be null, If monthly report is selected.
     * Holds the To-Date, if user is showing report in specific Date-Range <br>
     */
    private String toDate;
    /**
     * This Will be null, If specific Date range report is selected.
     * Holds the Date ,if user is showing report monthly
     */
    private String monthWise;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = null;
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
            // Mode and dates are read only inside the action bar check; without an action bar,
            // isMonthly stays false and all date fields stay null.
            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
                // getBoolean returns false when the key is absent, so a missing type means
                // date-range mode.
                isMonthly = extras.getBoolean(getString(R.string.param_type));
                Date date;
                if(isMonthly)
                {
                    monthWise = extras.getString(getString(R.string.param_monthly));
                    date = DateTimeFormat.getDateType(monthWise);
                    title = DateTimeFormat.getMonthAndYear(date);
                }
                else
                {
                    fromDate = extras.getString(getString(R.string.param_from_date));
                    toDate = extras.getString(getString(R.string.param_to_date));
                    // Both dates must be in a form getDateType accepts; they are reformatted with
                    // getDate for the title only, and the request sends the original strings.
                    String start = DateTimeFormat.getDate(DateTimeFormat.getDateType(fromDate));
                    String end = DateTimeFormat.getDate(DateTimeFormat.getDateType(toDate));
                    title = start + " to "+ end;
                }
            }
        }
        if (title != null)
        {
            getSupportActionBar().setTitle(title);
        }
        // Views, list and employee ID must be set before the request, because the callbacks write
        // to the views and the list, and getParams reads employeeID.
        initializeView();
        initializeRecyclerView();
        getPreferenceData();
        onNetworkRequest();
    }
    
    /**
     * This method is used to initialize the Layout Views.
     */
    private void initializeView()
    {
        tvTotalDays = findViewById(R.id.tv_total_days);
        tvOffDays = findViewById(R.id.tv_off_days);
        tvPresentDays = findViewById(R.id.tv_present_days);
        tvAbsentDays = findViewById(R.id.tv_absent_days);
    }
    
    /**
     * This method is used to initialize the Recycler List view.<br>
     * Layout Manager is {@link LinearLayoutManager} for vertical list.<br>
     * Add Item decorators to recycler view using {@link RecyclerViewDecorator}.
     */
    private void initializeRecyclerView()
    {
        RecyclerView rvAttendance = findViewById(R.id.rv_attendance);
        rvAttendance.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        rvAttendance.setLayoutManager(mLayoutManager);
        rvAttendance.setItemAnimator(new DefaultItemAnimator());
        rvAttendance.addItemDecoration(new RecyclerViewDecorator(this,
                getResources().getDimension(R.dimen.list_left_margin)));
        itemList = new ArrayList<>();
        // The adapter holds this same list instance. Responses change it in place, so itemList
        // must never be reassigned or the adapter would show a stale list.
        adapter = new AttendanceAdapter(this, itemList);
        rvAttendance.setAdapter(adapter);
    }
    
    @Override
    public void onClick(int position)
    {
        // position indexes itemList, the list that backs the adapter.
        AttendanceItem item = itemList.get(position);
        Intent intent = new Intent(this, AttendanceDetailsActivity.class);
        // The date sent is the reformatted request-form string, not the server's dd-MM-yyyy text.
        intent.putExtra(getString(R.string.param_date), item.getDate());
        intent.putExtra(getString(R.string.param_shift), item.getShift());
        intent.putExtra(getString(R.string.param_status), item.getStatus());
        intent.putExtra(getString(R.string.param_in_time), item.getInTime());
        intent.putExtra(getString(R.string.param_out_time), item.getOutTime());
        intent.putExtra(getString(R.string.param_duration), item.getDuration());
        intent.putExtra(getString(R.string.param_ot), item.getOt());
        startActivity(intent);
    }
    
    /**
     * This method is used to check for Internet Connection.<br>
     * If Internet available, call {@link #sendHttpsRequest()} method which sends an
     * https request to server.<br>
     * If there is no Internet connection,it will show an error message.
     * @see NetworkUtils
     */
    private void onNetworkRequest()
    {
        if(NetworkUtils.isConnected(this))
        {
            sendHttpsRequest();
        }
        else
        {
            // The snackbar is anchored to tvTotalDays, so initializeView must run first.
            ErrorSnackBar.onInternetConnection(this, tvTotalDays);
        }
    }
    
    /**
     * This method is used to send https request to server.<br>
     * If {@link #isMonthly} true, it will ask for monthly attendance. <br>
     * Else it will ask for attendance corresponding of selected date range. <br>
     * Uses <b>POST</b> method to send data <br>
     * To ensure valid https request, crate Http Request using {@link StringRequest}
     * and apply Retry policy using {@link DefaultRetryPolicy}<br>
     * App will wait for 30sec for response from server.<br>
     * Request queue is a singleton given by {@link ApplicationRequest}
     * @see ApplicationRequest
     */
    private void sendHttpsRequest()
    {
        progressDialog  = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.show();
        String url = getString(R.string.web_url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                //Success Listener
                new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Dismissed before parsing so the dialog closes on every outcome, including a
                // parse failure.
                progressDialog.dismiss();
                // Cleared so a repeated response replaces the rows instead of appending to them.
                itemList.clear();
                
                Log.e(TAG, "onResponse" + response);
                //Http Response from https request is in json object format
                //Parse data using JSON
                try
                {
                    JSONObject readObject = new JSONObject(response);
                    
                    // A true error flag sends flag 1; a missing flag throws JSONException and
                    // sends flag 2.
                    if (!readObject.getBoolean(getString(R.string.post_error)))
                    {
                        // Counters restart for each response so they describe only the rows parsed
                        // from it.
                        presentDayCounter = 0;
                        offDayCounter = 0;
                        absentDayCounter = 0;
                        JSONArray resultArray = readObject.getJSONArray("data");
                        
                        AttendanceItem item;
                        int size = resultArray.length();
                        for (int i = 0; i < size; i++)
                        {
                            JSONObject jsonObject = resultArray.getJSONObject(i);
                            item = new AttendanceItem();
                            
                            String displayDate = jsonObject.getString(getString(R.string.post_date));
                            // Server dates arrive as dd-MM-yyyy and are stored in request form,
                            // which the details screen parses back.
                            Date parsedDate = DateTimeFormat.getCustomDateType(displayDate, "dd-MM-yyyy");
                            String requestDate = DateTimeFormat.getRequestDate(parsedDate);
                            item.setDate(requestDate);
                            
                            // Trimmed so that padded values such as " A " still match the switch
                            // cases.
                            String status = jsonObject.getString(getString(R.string.post_status)).trim();
                            item.setStatus(status);
                            // These keys contain spaces and must match the server's JSON exactly.
                            // A missing key throws, and the whole response is reported as invalid
                            // JSON.
                            item.setShift(jsonObject.getString("Shift"));
                            item.setInTime(jsonObject.getString("In Time"));
                            item.setOutTime(jsonObject.getString("Out Time"));
                            item.setDuration(jsonObject.getString(getString(R.string.post_duration)));
                            item.setOt(jsonObject.getString(getString(R.string.post_ot)).trim());
                            
                            // Any status other than "A" or "WO" counts as present, including an
                            // empty one. For example, rows P, A, WO, HD give present 2, absent 1,
                            // off 1.
                            switch (status)
                            {
                                case "A":
                                    absentDayCounter++;
                                    break;
                                case "WO":
                                    offDayCounter++;
                                    break;
                                default:
                                    presentDayCounter++;
                                    break;
                            }
                            itemList.add(item);
                        }
                        if(!itemList.isEmpty())
                        {
                            adapter.notifyDataSetChanged();
                        }
                        onSuccess();
                    }
                    else
                    {
                        onFailed(1);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    onFailed(2);
                }
            }
        },
                //Error Listener
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDialog.dismiss();
                        // Reached on network errors and on timeouts after the retry policy is used
                        // up.
                        onFailed(3);
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> map = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the field values at that
                // moment are sent.
                map.put(getString(R.string.post_employee_id), employeeID);
                if(isMonthly)
                {
                    // Monthly mode sends only MonthDate, and range mode sends only StartDate and
                    // EndDate.
                    map.put(getString(R.string.post_request), "monthreport");
                    map.put("MonthDate", monthWise);
                }
                else
                {
                    map.put(getString(R.string.post_request), "twodates");
                    map.put("StartDate", fromDate);
                    map.put("EndDate", toDate);
                }
                return map;
            }
        };
        
        // The timeout is in milliseconds. With Volley's default one retry and backoff multiplier
        // 1, the retry waits 60000 ms, so a failure can take about 90 s to report.
        int timeoutMs = 30000;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutMs,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        
        // The tag lets onStop cancel this request through cancelPendingRequests(TAG).
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);
        
        // Adding StringRequest to Request Queue singleton
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }
    
    /**
     * If Http Request fails, then this method will be called
     * @param flag 1 if Http-Response came with some Data Error
     *             2 if there was Invalid Json from Server
     *             3 if there was Connection failure from Client side
     * @see ErrorSnackBar
     */
    private void onFailed(int errorCode)
    {
        // Any errorCode other than 1 or 2 shows the connection-failure message.
        if(errorCode == 1)
        {
            ErrorSnackBar.onCustomMessage(tvTotalDays, getString(R.string.error_result_with_error));
        }
        else if(errorCode == 2)
        {
            ErrorSnackBar.onInvalidJson(this, tvTotalDays);
        }
        else
        {
            ErrorSnackBar.onConnectionFailed(this, tvTotalDays);
        }
    }
    
    /**
     * If Http Request is successful, then this method will be called.
     */
    private void onSuccess()
    {
        // The total is the row count, which always equals present plus absent plus off, because
        // each row adds to exactly one counter.
        tvTotalDays.setText(String.valueOf(itemList.size()));
        tvPresentDays.setText(String.valueOf(presentDayCounter));
        tvAbsentDays.setText(String.valueOf(absentDayCounter));
        tvOffDays.setText(String.valueOf(offDayCounter));
    }
    
    
    //It is generally necessary to cancel the request in onStop() so that the
    // response does not arrive at a point after the activity has been destroyed,
    // where it would then have to be ignored.
    @Override
    protected void onStop()
    {
        super.onStop();
        //cancels all pending requests with this TAG
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }
    
    // A cancelled request gets no callback, so a dialog still showing on return means the report
    // never arrived: it is closed and the request sent again.
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            onNetworkRequest();
        }
    }
    
    /**
     * This method is used to retrieve app specific, Employee's ID<br>
     */
    private void getPreferenceData()
    {
        employeeID = AccountUtils.getEmployeeId(this);
    }
}
