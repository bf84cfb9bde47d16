/*
 * Shows the signed-in employee's leave balances and leave history, and lets them submit a new
 * leave application. onCreate wires the views and a RecyclerView whose adapter shares itemList,
 * reads the employee id, then posts a "leaves" request whose response refills itemList and the two
 * counters. The Apply button validates the reason and both dates, then posts "apply_leave" with
 * the spinner's type, the picked dates and the reason; on success it issues the "leaves" request
 * again so the list and balances refresh. Both requests carry TAG so onStop can cancel any still
 * pending, and every failure path reports through onFailed with a numeric code. Tapping a history
 * row opens LeaveDetailsActivity with that row's fields as extras.
 */
package com.priribex.cherla_hr.ui.common;

import android.animation.LayoutTransition;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.LeavesAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.LeaveItem;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveActivity extends AppCompatActivity implements View.OnClickListener,
        OnClickListener{

    //Log
    private static final String TAG = LeaveActivity.class.getSimpleName();

    //Variables
    private String leaveType;
    /**
     * Set only by the date picker callback as year-month-day with a 1-based month and no zero
     * padding; they stay null until a date is picked, which isValidData checks, and are sent
     * unchanged in the apply_leave request.
     */
    private String fromDate, toDate;
    /**
     * Read once in onCreate before the first request; both getParams bodies put it in the POST
     * form.
     */
    private String employeeID;
    /**
     * Refreshed from the text field by getViewData each time validation runs, so it holds what was
     * typed at the moment Apply was tapped.
     */
    private String reason;
    /**
     * Filled only from a "leaves" response whose error flag is false, then written to the screen
     * by onSuccess.
     */
    private int remainingLeave;
    private int usedLeave;

    //views
    private ImageView ivPanelSwitch,ivApply;
    /**
     * Collapsible panel that onPanelClick shows and hides.
     */
    private CardView cvPanel;
    private Spinner spinner;
    private EditText etReason;
    private TextView tvFromDate, tvToDate;
    private TextView tvRemainingLeave;
    private TextView tvUsedLeave;

    //leave list
    private List<LeaveItem> itemList;

    //recycler view
    private LeavesAdapter adapter;

    /**
     * Order matters: views and the adapter must exist before the request whose callback fills
     * itemList and writes the counters, and getPreferenceData must run before sendHttpsRequest so
     * the queued form carries the employee id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initializeView();
        initializeRecyclerView();
        getPreferenceData();
        sendHttpsRequest();
    }


    /**
     * The toolbar up arrow is routed to onBackPressed, so it takes the same path as the system
     * back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter receives this same itemList instance; the response handler clears and refills it
     * in place and then notifies, so row positions passed back to onClick(int) index the list the
     * adapter is showing.
     */
    private void initializeRecyclerView(){
        RecyclerView leaveRecyclerView = findViewById(R.id.rv_leaves);
        leaveRecyclerView.setHasFixedSize(true);
        leaveRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        itemList = new ArrayList<>();
        adapter = new LeavesAdapter(this, itemList);
        leaveRecyclerView.setAdapter(adapter);
    }

    /**
     * Looks up the views, animates layout changes in the container over 500 ms so showing or
     * hiding the panel slides instead of jumping, routes four views to onClick, and then fills the
     * spinner.
     */
    private void initializeView(){

        ivPanelSwitch = findViewById(R.id.iv_panel_switch);
        cvPanel = findViewById(R.id.cv_panel);
        spinner = findViewById(R.id.spr_leave_type);
        tvFromDate = findViewById(R.id.tv_from_date);
        tvToDate = findViewById(R.id.tv_to_date);
        etReason = findViewById(R.id.et_reason);
        ivApply = findViewById(R.id.btn_apply);
        tvUsedLeave = findViewById(R.id.tv_used_leave);
        tvRemainingLeave = findViewById(R.id.tv_remaining_leave);

        LinearLayout root = findViewById(R.id.container);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
        root.setLayoutTransition(layoutTransition);

        ivPanelSwitch.setOnClickListener(this);
        ivApply.setOnClickListener(this);
        tvFromDate.setOnClickListener(this);
        tvToDate.setOnClickListener(this);

        addData();
    }

    /**
     * Fills the spinner from the leave_type string array and keeps leaveType in step with the
     * current selection.
     */
    private void addData(){
        //Spinner Drop down elements
        final ArrayAdapter<CharSequence> leaveTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.leave_type, android.R.layout.simple_spinner_item);
        leaveTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(leaveTypeAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (adapterView != null)
                    adapterView.getItemAtPosition(i);
                else
                    adapterView.getItemAtPosition(i);
                // The trimmed text of the selected entry is exactly what apply_leave sends as the
                // leave type.
                leaveType = spinner.getSelectedItem().toString().trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


    }

    /**
     * One handler for the four views registered in initializeView; both date labels go to
     * getDateAndMonth, which tells them apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_panel_switch:
                onPanelClick();
                break;
            case R.id.tv_from_date:
                getDateAndMonth((TextView) v);
                break;
            case R.id.tv_to_date:
                getDateAndMonth((TextView) v);
                break;
            case R.id.btn_apply:
                onApplyLeave();
                break;
        }
    }

    /**
     * Nothing is queued unless validation passes; on failure isValidData has already shown the
     * reason in a snackbar.
     */
    private void onApplyLeave(){

        //if validation check is failed
        if (!isValidData()){
            return;
        }

        sendHttpsRequestForLeave();

    }

    /**
     * Checks the reason, then the from date, then the to date, and reports only the first problem
     * found. The reason is tested only for emptiness, so text made only of spaces passes, and the
     * dates are tested only for presence.
     */
    private boolean isValidData(){
        boolean isValid = false;

        // Must come first: reason is null until getViewData runs, and the isEmpty call below would
        // throw on null.
        getViewData();

        if (reason.isEmpty()){
            ErrorSnackBar.onCustomMessage(tvFromDate, getString(R.string.error_empty_reason));
        }else if (fromDate ==null || fromDate.isEmpty()){
            ErrorSnackBar.onCustomMessage(tvFromDate, getString(R.string.error_from_date_not_select));
        }else if (toDate==null || toDate.isEmpty()){
            ErrorSnackBar.onCustomMessage(tvToDate, getString(R.string.error_to_date_not_select));
        }else {

            isValid = true;
        }

        return isValid;
    }

    /**
     * Opens a picker that starts on today and writes the chosen date to whichever label was
     * tapped. Only a maximum date is set, so earlier dates can still be picked.
     */
    private void getDateAndMonth(final TextView textView) {

        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                        StringBuilder date = new StringBuilder();
                        // DatePicker months are 0-based, so one is added. For example, month index
                        // 0 and day 7 build "<year>-1-7".
                        date.append(selectedYear).append("-").append(selectedMonth+1).append("-").append(selectedDay);

                        // The same listener serves both labels; any view other than the from label
                        // writes the to date.
                        if (textView.getId() == R.id.tv_from_date){
                            fromDate = date.toString();
                            // The raw string is kept in the field for the request, and the label
                            // shows it reparsed and reformatted by DateTimeFormat.
                            tvFromDate.setText(DateTimeFormat.getDate(
                                    DateTimeFormat.getDateType(fromDate)));
                        }else {
                            toDate = date.toString();
                            tvToDate.setText(DateTimeFormat.getDate(
                                    DateTimeFormat.getDateType(toDate)));
                        }
                    }
                }, year, month, day);
        // Limits the picker to at most one year ahead of now.
        datePickerDialog.getDatePicker().setMaxDate(getMaximumDate());
        datePickerDialog.show();
    }

    /**
     * Returns the current moment plus one calendar year as epoch milliseconds. Calendar.add clamps
     * the day where needed, so adding a year from 29 February lands on 28 February.
     */
    private long getMaximumDate(){
        //get current date
        Date today = new Date();
        //Create a calendar object set to the current date
        Calendar nextYear = Calendar.getInstance();
        nextYear.setTime(today);
        //Add one year to current date;
        nextYear.add(Calendar.YEAR, 1);
        return nextYear.getTime().getTime();
    }

    /**
     * Plays the rotate animation on the arrow, swaps its icon, and toggles the panel. GONE rather
     * than INVISIBLE lets the content below move up, and the container's LayoutTransition animates
     * that move.
     */
    private void onPanelClick(){


        final Animation anim = AnimationUtils.loadAnimation(
                this, R.anim.rotate_expend_drawable);

        ivPanelSwitch.startAnimation(anim);

        if (cvPanel.getVisibility() == View.VISIBLE) {
            //the panel is visible
            ivPanelSwitch.setImageResource(R.drawable.ic_expand_more);
            cvPanel.setVisibility(View.GONE);
        } else {
            //the panel is not visible
            ivPanelSwitch.setImageResource(R.drawable.ic_expand_less);
            cvPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The position comes from the adapter and indexes the shared itemList. The extra keys come
     * from string resources that LeaveDetailsActivity reads back with the same names, so the two
     * screens must use the same resource ids.
     */
    @Override
    public void onClick(int position) {

        LeaveItem item = itemList.get(position);

        Intent intent = new Intent(this, LeaveDetailsActivity.class);
        intent.putExtra(getString(R.string.param_applied_date), item.getAppliedDate());
        intent.putExtra(getString(R.string.param_from_date), item.getFromDate());
        intent.putExtra(getString(R.string.param_to_date), item.getToDate());
        intent.putExtra(getString(R.string.param_duration), item.getDuration());
        intent.putExtra(getString(R.string.param_reason), item.getReasonToApply());
        intent.putExtra(getString(R.string.param_status), item.getStatus());
        intent.putExtra(getString(R.string.param_status_date), item.getStatusDate());
        intent.putExtra(getString(R.string.param_cl), item.getCl());
        intent.putExtra(getString(R.string.param_lop), item.getLop());
        startActivity(intent);
    }


    /**
     * Fetches the balances and the history for employeeID. With no connection it only shows a
     * snackbar, and the current list and counters stay as they are.
     */
    private void sendHttpsRequest(){

        //if no internet connection
        if (!NetworkUtils.isConnected(this)) {
            //if no internet connection is available
            ErrorSnackBar.onInternetConnection(this, ivApply);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // The list is emptied and the adapter notified before parsing, so an error
                    // flag or a bad response leaves an empty list on screen rather than the old
                    // rows.
                    itemList.clear();
                    adapter.notifyDataSetChanged();
                    Log.e(TAG, response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // If the flag is true, onFailed(1) shows the no-data message, and the
                        // counters keep their previous values.
                        boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                        if (!error){
                            remainingLeave = jsonObject.getInt(getString(R.string.post_remaining_leave));
                            usedLeave = jsonObject.getInt(getString(R.string.post_used_leave));

                            // Each element of the "History" array becomes one LeaveItem, kept in
                            // the server's order.
                            JSONArray jsonArray = jsonObject.getJSONArray("History");

                            int size = jsonArray.length();

                            // A missing or mistyped key in any element throws JSONException and
                            // jumps to onFailed(2); items added before that element stay in
                            // itemList.
                            for (int index = 0; index<size ; index++){
                                JSONObject object = jsonArray.getJSONObject(index);
                                LeaveItem item = new LeaveItem();
                                item.setAppliedDate(object.getString(getString(R.string.post_applied_date)));
                                item.setFromDate(object.getString(getString(R.string.post_froms_date)));
                                item.setToDate(object.getString(getString(R.string.post_tos_date)));
                                item.setDuration(object.getInt(getString(R.string.post_duration)));
                                item.setReasonToApply(object.getString(getString(R.string.post_reason_to_apply)));
                                // Status and status date are trimmed; LeaveDetailsActivity
                                // compares the status with "Approved" exactly, so trailing spaces
                                // would stop that match.
                                item.setStatus(object.getString(getString(R.string.post_status)).trim());
                                item.setStatusDate(object.getString(getString(R.string.post_status_date)).trim());
                                item.setCl(object.getInt(getString(R.string.post_cl)));
                                item.setLop(object.getInt(getString(R.string.post_lop)));
                                itemList.add(item);
                            }

                            // Skipped when the history is empty, because the notify at the top
                            // already showed the empty list.
                            if (!itemList.isEmpty()){
                                adapter.notifyDataSetChanged();
                            }
                            // Runs even when the history is empty, so the counters still update.
                            onSuccess();
                        }else {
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
                    // Network errors, timeouts and HTTP error responses all map to code 3, which
                    // onFailed reports as a connection failure.
                    onFailed(3);
                }
            }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put(getString(R.string.post_request), "leaves");
                map.put(getString(R.string.post_EmployeeId), employeeID);
                return map;
            }
        };

        // Each attempt waits 30 seconds; the retry count and backoff multiplier are Volley's
        // defaults.
        int socketTimeoutMs = 30000;

        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                socketTimeoutMs,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The shared tag is what onStop cancels by.
        request.setTag(TAG);
        request.setRetryPolicy(policy);

        // Adding request to request queue
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Maps failure codes to messages: 1 means the leave list reported an error, 2 means the
     * response was not valid JSON, and 4 means the server refused an application, shown as the
     * already-pending message. Code 3 and any other value fall through to the connection-failed
     * message.
     */
    private void onFailed(int errorCode){
        if (errorCode == 1){
            ErrorSnackBar.onCustomMessage(ivApply, getString(R.string.no_data));
        }else if (errorCode == 2){
            ErrorSnackBar.onInvalidJson(this, ivApply);
        }else if (errorCode == 4){
            //when leave already pending message
            ErrorSnackBar.onCustomMessage(ivApply, getString(R.string.already_pending));
        } else {
            ErrorSnackBar.onConnectionFailed(this, ivApply);
        }
    }

    /**
     * Writes the counters stored by the last successful "leaves" response.
     */
    private void onSuccess(){

        tvRemainingLeave.setText(String.valueOf(remainingLeave));
        tvUsedLeave.setText(String.valueOf(usedLeave));

    }

    /**
     * Cancels every request tagged TAG while the screen is not visible, so their callbacks are not
     * delivered afterwards. An application already sent may still reach the server even though its
     * response is then dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    private void getPreferenceData(){
        //get Login credential
        employeeID = AccountUtils.getEmployeeId(this);
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }

    private boolean isDateValid(String fDate, String tDate){
        //Get current date
        String currentDate = "";
        try {
            //create a dateFormat
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
            currentDate = dateFormat.format(Calendar.getInstance().getTime());

            //Convert dates in Date form
            Date fromDate = DateTimeFormat.getDateType(fDate);
            Date toDate = DateTimeFormat.getDateType(tDate);

            if (fromDate != null && fromDate.before(toDate)){
                return true;
            }else if (fromDate != null && fromDate.equals(DateTimeFormat.getDateType(currentDate))){
                ErrorSnackBar.onCustomMessage(tvFromDate, getString(R.string.today_cant_apply));
                return false;
            }else if (fromDate != null && fromDate.equals(toDate)){
                ErrorSnackBar.onCustomMessage(tvFromDate, getString(R.string.error_date_equal));
                return true;
            } else {
                ErrorSnackBar.onCustomMessage(tvFromDate, getString(R.string.error_from_date_is_after_than_to_date));
                return false;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads only the reason; the dates and the leave type are stored by their own callbacks.
     */
    public void getViewData(){
        reason = etReason.getText().toString();
    }


    /**
     * Submits the application. If the server's flag is false, it shows a success message and
     * re-runs sendHttpsRequest so the new entry and the updated balances appear. If the flag is
     * true, it reports code 4; transport errors report code 3 and unparsable responses code 2.
     */
    private void sendHttpsRequestForLeave(){

        //if no internet connection
        if (!NetworkUtils.isConnected(this)) {
            //if no internet connection is available
            ErrorSnackBar.onInternetConnection(this, ivApply);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.e(TAG, response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                        if (!error){
                            ErrorSnackBar.onCustomMessage(ivApply,
                                    getString(R.string.apply_successfully));
                            //Send request for update data
                            sendHttpsRequest();
                        }else {
                            onFailed(4);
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


                // Form body for apply_leave, read when Volley sends it: request type, employee id,
                // spinner text, the raw year-month-day strings and the typed reason.
                Map<String, String> map = new HashMap<>();
                map.put(getString(R.string.post_request), "apply_leave");
                map.put(getString(R.string.post_EmployeeId), employeeID);
                map.put(getString(R.string.post_leave_type), leaveType);
                map.put(getString(R.string.post_from_date), fromDate);
                map.put(getString(R.string.post_to_date), toDate);
                map.put(getString(R.string.post_reason), reason);

                return map;
            }
        };

        int socketTimeoutMs = 30000;

        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                socketTimeoutMs,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);

        // Adding request to request queue
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }



}
