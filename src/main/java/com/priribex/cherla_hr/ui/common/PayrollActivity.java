/*
 * Shows the signed-in employee's payroll months in a pull-to-refresh list and opens a pay slip for
 * a tapped row. onCreate binds the views, creates the shared list and adapter, reads the employee
 * id and sends a POST through the app-wide Volley queue. A swipe refresh sends the same request
 * again. The response callback rebuilds itemList in place, which the adapter holds by reference,
 * and updateViews then shows either the list or an empty-state message and icon. Requests carry
 * TAG so onStop can cancel any that are still pending.
 */
package com.priribex.cherla_hr.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.PayrollAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.PayrollItem;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayrollActivity extends AppCompatActivity implements OnClickListener,
        SwipeRefreshLayout.OnRefreshListener{

    /**
     * Set on every request from this screen so that onStop can cancel them as a group.
     */
    private static final String TAG = PayrollActivity.class.getSimpleName();

    private String employeeID;

    /**
     * Shared with the adapter by reference; it is cleared and refilled, never replaced, so the
     * adapter always sees the current rows.
     */
    private List<PayrollItem> itemList;

    private SwipeRefreshLayout swipeRefreshLayout;
    private PayrollAdapter adapter;

    private ImageView ivEmptyImage;
    private TextView tvEmptyMessage;
    private LinearLayout llEmptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_list_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Views must be bound and the list created before the request goes out, because the
        // callbacks call updateViews and touch itemList and adapter.
        initializeView();

        initializeRecyclerView();

        // employeeID is read here, before sending, because getParams puts it in the request body.
        getPreferenceData();

        sendHttpsRequest();
    }

    private void initializeRecyclerView(){
        RecyclerView rvList = findViewById(R.id.rv_list);
        rvList.setHasFixedSize(true);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        itemList = new ArrayList<>();

        adapter = new PayrollAdapter(this, itemList);
        rvList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeView(){
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);
        llEmptyState = findViewById(R.id.ll_empty_state);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Checks connectivity first; when offline it shows only the no-network empty state and stops
     * the refresh spinner, without queuing anything.
     */
    private void sendHttpsRequest(){

        if( !NetworkUtils.isConnected( this ) ) {
            updateViews( getString( R.string.error_no_internet_connection), R.drawable.ic_no_network);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Old rows are dropped before parsing so a refresh replaces the list
                        // rather than appending to it; on a server-flagged error the list stays
                        // empty and the empty state appears.
                        itemList.clear();
                        adapter.notifyDataSetChanged();

                        try {
                            JSONObject mainObject = new JSONObject(response);

                            // The server reports its own failure through a boolean flag in the
                            // body; true skips parsing and shows the error-result state.
                            if(!mainObject.getBoolean(getString(R.string.post_error))){

                                JSONArray jsonArray = mainObject.getJSONArray("data");

                                // Each array element becomes one PayrollItem; a missing or
                                // mistyped field throws JSONException, which ends the loop and
                                // leaves the rows already added in the list.
                                for(int i = 0, j = jsonArray.length(); i<j; i++){
                                    JSONObject object = jsonArray.getJSONObject(i);

                                    PayrollItem item = new PayrollItem();
                                    item.setYear(object.getString(getString(R.string.post_Year)));
                                    item.setMonth(object.getString(getString(R.string.post_Month)));
                                    item.setDays(object.getInt(getString(R.string.post_present_days)));
                                    item.setTotalDays(object.getInt(getString(R.string.post_working_days)));
                                    item.setSalary(object.getDouble(getString(R.string.post_net_salary)));
                                    item.setTotalSalary(object.getDouble(getString(R.string.post_total_salary)));
                                    item.setMdate(object.getInt("mdate"));
                                    itemList.add(item);
                                }

                                // An empty result gets an explanatory message; otherwise
                                // updateViews hides the empty state and refreshes the adapter, so
                                // the empty string and icon 0 are never displayed.
                                if(itemList.isEmpty()) updateViews( getString( R.string.error_empty_payroll_list), R.drawable.ic_empty_list);

                                else updateViews("", 0);

                            } else onFailed(1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If some rows were added before the exception, itemList is not empty,
                            // so updateViews shows those rows instead of the invalid-data message.
                            onFailed(2);
                        }
                    }

                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed(3);
            }
        }){
            // Form parameters for the POST: a request type naming the payroll list, and the
            // employee id read in onCreate.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put(getString(R.string.post_request), "paylist");
                params.put(getString(R.string.post_employee_id), employeeID);

                return params;
            }
        };

        // Allows a 30 second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);

        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Maps failure codes to empty-state content: 1 for a server-flagged error, 2 for unparseable
     * JSON, and any other value for a network or HTTP failure reported by Volley.
     */
    private void onFailed(int errorCode){
        if(errorCode == 1){
            updateViews( getString( R.string.error_result_with_error), R.drawable.ic_wrong_data);
        } else if(errorCode == 2){
            updateViews( getString( R.string.error_invalid_data), R.drawable.ic_invalid_data);
        } else {
            updateViews( getString( R.string.error_connection_request_failed), R.drawable.ic_connection_break);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels queued or in-flight requests tagged with TAG, so their callbacks do not update
        // this screen after it leaves the foreground.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    private void getPreferenceData(){
        employeeID = AccountUtils.getEmployeeId(this);
    }

    /**
     * Always stops the refresh spinner; the message and image are applied only when the list is
     * empty, otherwise the empty state is hidden and the adapter is told the data changed.
     */
    private void updateViews(String message, int resId){

        swipeRefreshLayout.setRefreshing(false);

        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(message);
            ivEmptyImage.setImageResource(resId);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(int index) {
        // index is the adapter position of the tapped row and must be valid for itemList as it was
        // last filled.
        PayrollItem payrollItem = itemList.get(index);

        Intent intent = new Intent(this, PaySlipActivity.class);
        intent.putExtra(getString(R.string.param_year), payrollItem.getYear());
        intent.putExtra(getString(R.string.param_month), payrollItem.getMonth());
        // Year, month and mdate come straight from the payroll response row, so PaySlipActivity
        // receives the same identifiers the server sent.
        intent.putExtra("mdate", payrollItem.getMdate());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // A pull runs the full request again; updateViews stops the spinner on each outcome of
        // that request.
        sendHttpsRequest();
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }
}
