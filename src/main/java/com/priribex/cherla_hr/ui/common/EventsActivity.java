/*
 * Loads the holiday list and shows it in a RecyclerView with swipe-to-refresh and an empty-state
 * panel. onCreate builds the views and the list, reads the employee id, then calls
 * sendHttpsRequest. sendHttpsRequest posts the "holidays" request with that id through the shared
 * Volley queue and parses the JSON reply into EventItem rows. Every outcome (offline, the server's
 * error flag, unreadable JSON, network failure or success) ends in updateViews. Requests carry TAG
 * so that onStop can cancel them.
 */
package com.priribex.cherla_hr.ui.common;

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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.EventsAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.EventItem;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists this year's holidays, fetched with one POST. A swipe fetches them again. Rows only show
 * the holiday name and date, so a tap opens nothing.
 */
public class EventsActivity extends AppCompatActivity implements OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Every request from this screen is tagged with this value, so cancelPendingRequests(TAG)
     * drops only this screen's requests.
     */
    private static final String TAG = EventsActivity.class.getSimpleName();

    private String employeeID;

    /**
     * The adapter is given this same list object, so it is always cleared and refilled in place.
     * Assigning a new list would leave the adapter showing the old one.
     */
    private List<EventItem> itemList;

    private SwipeRefreshLayout swipeRefreshLayout;
    private EventsAdapter adapter;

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
            actionBar.setTitle(R.string.holidays);
        }

        // Views and the list must exist before sendHttpsRequest, because its offline branch calls
        // updateViews at once.
        initializeView();

        initializeRecyclerView();

        // Reads the stored employee id before the request is queued, because getParams sends it
        // with the request.
        getPreferenceData();

        sendHttpsRequest();
    }

    private void initializeRecyclerView(){
        RecyclerView rvList = findViewById(R.id.rv_list);
        rvList.setHasFixedSize(true);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        itemList = new ArrayList<>();

        adapter = new EventsAdapter(this, itemList);
        rvList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home){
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

    private void sendHttpsRequest(){

        // When offline, nothing is queued and itemList is left as it was. A swipe while offline
        // therefore keeps the earlier rows and only stops the spinner. The message shows only if
        // the list was already empty.
        if( !NetworkUtils.isConnected( this ) ) {
            updateViews( getString( R.string.error_no_internet_connection), R.drawable.ic_no_network);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Clearing first makes a refresh replace the old rows instead of
                        // appending to them.
                        itemList.clear();

                        try {
                            JSONObject mainObject = new JSONObject(response);

                            // itemList was cleared just above, so when the server sets its error
                            // flag, onFailed(1) finds an empty list and shows the empty panel.
                            if(!mainObject.getBoolean(getString(R.string.post_error))){

                                JSONArray jsonArray = mainObject.getJSONArray("data");

                                // j keeps the array length so it is read only once.
                                for(int i = 0, j = jsonArray.length(); i<j; i++){
                                    JSONObject object = jsonArray.getJSONObject(i);

                                    String date = object.getString(getString(R.string.post_date_small));
                                    // The server sends yyyy-MM-dd. It is shown as a calendar date,
                                    // or as received when it cannot be read.
                                    String calendarDate = DateTimeFormat.getDate(DateTimeFormat.getDateType(date));
                                    if(calendarDate.isEmpty()) calendarDate = date;

                                    itemList.add(new EventItem(object.getString(getString(R.string.post_name)), calendarDate));
                                }

                                if(itemList.isEmpty()) updateViews( getString( R.string.error_empty_holiday_list), R.drawable.ic_empty_list);

                                else updateViews("", 0);

                            } else onFailed(1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Rows added before the unreadable element stay in itemList. If any
                            // were added, updateViews hides the error message and shows those
                            // rows; otherwise the invalid-data panel appears.
                            onFailed(2);
                        }
                    }

                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // This runs once Volley's retries are used up. itemList is not cleared here, so
                // rows from an earlier load stay on screen, and the failure message appears only
                // when there were none.
                onFailed(3);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // The keys come from string resources, and the "holidays" value chooses the server
                // action.
                params.put(getString(R.string.post_request), "holidays");
                params.put(getString(R.string.post_employee_id), employeeID);

                return params;
            }
        };

        // 30 s timeout and one retry.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setTag(TAG);
        // Volley grows the timeout by the backoff multiplier on each retry: with a multiplier of
        // 1, the retry gets 30000 + 30000 × 1 = 60000 ms.
        stringRequest.setRetryPolicy(retryPolicy);

        // Volley delivers the response and error callbacks on the main thread, which is why they
        // update views directly.
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Code 1 means the server flagged an error, 2 means the reply could not be parsed, and any
     * other value means the request itself failed.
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
        // Dropping pending requests stops callbacks from touching views after the screen is
        // hidden.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    private void getPreferenceData(){
        employeeID = AccountUtils.getEmployeeId(this);
    }

    /**
     * Always stops the refresh spinner. The message and icon show only when the list is empty.
     */
    private void updateViews(String message, int resId){

        // Every path through sendHttpsRequest ends here, so a swipe's spinner never stays on.
        swipeRefreshLayout.setRefreshing(false);
        // Notifying before the empty check keeps the list in step with itemList after it has been
        // cleared or refilled.
        adapter.notifyDataSetChanged();

        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(message);
            ivEmptyImage.setImageResource(resId);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(int index) {
        // A holiday has no details beyond its row.
    }

    @Override
    public void onRefresh() {
        // A swipe runs the same request again, including the offline check. Rows are replaced only
        // when a reply arrives.
        sendHttpsRequest();
    }
}
