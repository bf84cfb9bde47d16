/*
 * Shows one employee's meetings in a pull-to-refresh list and opens a visit screen for the tapped
 * entry. The employee comes from the launching intent, or from AccountUtils when the intent
 * carries none. Each onStart and each swipe posts a "meetings" request through the shared Volley
 * queue. Its callbacks refill itemList from a JSON array and end in onFailed or updateViews, which
 * stops the spinner, notifies the adapter and shows the empty-state panel only while itemList is
 * empty. onCreate builds the views and the adapter that onStart's first request relies on.
 */
package com.priribex.cherla_hr.ui.marketing;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.ui.marketing.adapter.MeetingAdapter;
import com.priribex.cherla_hr.ui.marketing.model.Meeting;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's item-click listener and the swipe layout's refresh listener, both bound
 * to this instance.
 */
public class MeetingListActivity extends AppCompatActivity implements OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = MeetingListActivity.class.getSimpleName();

    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyMessage;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Rows behind the list, handed to MeetingAdapter in initializeRecyclerView; each change to it
     * is followed by adapter.notifyDataSetChanged in updateViews.
     */
    private ArrayList<Meeting> itemList;
    private MeetingAdapter adapter;
    /**
     * Sent with every meetings request and passed on to the visit screen.
     */
    private String employeeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_list_with_toolbar);

        // Get value from bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            employeeID = extras.getString(getString(R.string.param_employee_id));
        }
        // Opened from a notification there are no extras: list the signed-in employee's meetings.
        if (employeeID == null) {
            employeeID = AccountUtils.getEmployeeId(this);
        }

        initializeView();
        initializeRecyclerView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the list reloads each time the screen
        // becomes visible. The spinner is switched on by hand here because SwipeRefreshLayout
        // shows it by itself only for a user swipe.
        swipeRefreshLayout.setRefreshing(true);
        sendHttpsRequest();
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        itemList = new ArrayList<>();

        // The adapter gets this activity as its click listener, so taps arrive in onItemClick.
        adapter = new MeetingAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }

    private void initializeView() {
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent), ContextCompat.getColor(this,
                        R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendHttpsRequest() {
        // Offline, the spinner stops and a toast appears, but itemList and the empty-state panel
        // stay as they were.
        if (!NetworkUtils.isConnected(this)) {
            swipeRefreshLayout.setRefreshing(false);
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection),
                    ToastMessage.ERROR);
            return;
        }

        String url = getString(R.string.sales_track_url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing so that a refresh replaces the rows instead of
                        // appending to them.
                        itemList.clear();
                        try {
                            JSONArray jArray = new JSONArray(response);
                            for (int i = 0, count = jArray.length(); i < count; i++) {
                                // Each entry must carry all six keys named by the post_* string
                                // resources. A missing key or a non-numeric id makes getInt or
                                // getString throw JSONException, which ends in the invalid-data
                                // path.
                                JSONObject jObj = jArray.getJSONObject(i);

                                Meeting meeting = new Meeting();
                                meeting.setClientID(jObj.getInt(getString(R.string.post_id)));
                                meeting.setName(jObj.getString(getString(R.string.post_name)));
                                meeting.setEmail(jObj.getString(getString(R.string.post_email)));
                                meeting.setMobile(jObj.getString(getString(R.string.post_mobile)));
                                meeting.setAddress(jObj.getString(getString(R.string.post_address)));
                                meeting.setScheduleOn(jObj.getString(getString(R.string.post_meeting_time)));
                                itemList.add(meeting);
                            }

                            // An empty array such as [] parses without error and ends here as code
                            // 1, the no-meetings message.
                            if (itemList.isEmpty()) {
                                onFailed(1);
                            } else {
                                // With rows present, updateViews hides the empty-state panel, so
                                // the blank message and drawable passed here are never shown.
                                updateViews("", R.drawable.ic_connection_break);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // Rows parsed before the bad entry are dropped, so the invalid-data
                            // message shows instead of a partial list.
                            itemList.clear();
                            onFailed(2);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error does not clear itemList. If an earlier load left rows,
                // updateViews keeps them on screen and the failure panel stays hidden; only with
                // an empty list does the connection-failure message appear.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Form fields of the POST body: the request kind and the employee whose meetings
                // are wanted.
                params.put(getString(R.string.post_request), "meetings");
                params.put(getString(R.string.post_employee_id), employeeID);
                return params;
            }
        };

        // Each attempt waits 30 s. With Volley's defaults of one retry and a backoff multiplier of
        // 1, the retry waits 30000 + 30000 × 1 = 60000 ms, so an unresponsive server reaches
        // onFailed(3) after about 90 s.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The tag lets the queue cancel this request by TAG.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    // 1: no data, 2: invalid data, anything else: request failed
    private void onFailed(int resultType) {
        String errorMessage;
        int resDrawable;

        // For example, a network error with no rows loaded falls to the last branch and shows the
        // connection-failure text with ic_connection_break.
        if (resultType == 1) {
            errorMessage = getString(R.string.error_no_meeting_schedule);
            resDrawable = R.drawable.ic_empty_list;
        } else if (resultType == 2) {
            errorMessage = getString(R.string.error_invalid_data);
            resDrawable = R.drawable.ic_invalid_data;
        } else {
            errorMessage = getString(R.string.error_connection_request_failed);
            resDrawable = R.drawable.ic_connection_break;
        }

        updateViews(errorMessage, resDrawable);
    }

    private void updateViews(String message, int drawable) {
        // The final step of every request outcome except the offline check. The panel's visibility
        // is decided by itemList, not by whether a message was given.
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(message);
            ivEmptyImage.setImageResource(drawable);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes itemList, the same list the adapter was built with.
        Meeting meeting = itemList.get(position);
        Intent intent = new Intent(this, VisitDetailsActivity.class);
        intent.putExtra(getString(R.string.param_employee_id), employeeID);
        intent.putExtra(getString(R.string.param_id), meeting.getClientID());
        intent.putExtra(getString(R.string.param_name), meeting.getName());
        intent.putExtra(getString(R.string.param_phone), meeting.getMobile());
        intent.putExtra(getString(R.string.param_email), meeting.getEmail());
        intent.putExtra(getString(R.string.param_address), meeting.getAddress());
        startActivity(intent);
        // finish removes this screen from the back stack, so leaving the visit screen does not
        // return to this list.
        finish();
    }

    @Override
    public void onRefresh() {
        // The swipe gesture has already shown the spinner, so only the request is needed here.
        sendHttpsRequest();
    }
}
