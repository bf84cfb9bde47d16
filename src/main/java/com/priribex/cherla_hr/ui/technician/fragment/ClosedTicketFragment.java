/*
 * Shows the closed tickets for one employee in a swipe-to-refresh list. The employee ID comes from
 * the fragment arguments or, if there are none, from AccountUtils. onStart and each swipe post a
 * "closed_list" request through the shared ApplicationRequest queue. The JSON array reply is
 * parsed into TicketItem rows in itemList, the list the TicketAdapter was built with. updateViews
 * then stops the spinner and shows either the rows or an empty-state panel with a message and
 * icon. Tapping a row opens TicketDetailActivity for that ticket, and onDestroy cancels any
 * request still queued under this class's tag.
 */
package com.priribex.cherla_hr.ui.technician.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.TicketAdapter;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.TicketItem;
import com.priribex.cherla_hr.ui.technician.TicketDetailActivity;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClosedTicketFragment extends Fragment
        implements OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set on every request this fragment queues, so onDestroy can cancel only those requests.
     */
    private static final String TAG = ClosedTicketFragment.class.getSimpleName();

    private Activity activity;
    /**
     * Sent with each list request and passed on to the detail screen. It is null when the
     * arguments bundle lacks the key.
     */
    private String employeeID;
    /**
     * Shown in place of the list whenever itemList is empty; it holds the message and icon that
     * updateViews sets.
     */
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyMessage;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Given to the adapter when it is created and refilled in place on each reply, after which the
     * adapter is notified; onItemClick indexes this same list by row position.
     */
    private ArrayList<TicketItem> itemList;
    private TicketAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_recyclerview, container, false);
        activity = getActivity();

        // Arguments take priority; the stored account is read only when no bundle was given.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            employeeID = bundle.getString(getString(R.string.param_employee_id));
        } else {
            getSharedPreference();
        }

        // activity must already be assigned, because both methods use it as the context for
        // colours, the layout manager and the divider.
        initializeViews(rootView);
        initializeRecyclerView(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Turns the spinner on before loading. Each path out of sendHttpsRequest ends in
        // updateViews, which turns it off. onStart runs every time the fragment becomes visible,
        // so the list reloads each time.
        swipeRefreshLayout.setRefreshing(true);
        sendHttpsRequest();
    }

    private void initializeViews(View rootView) {
        llEmptyState = rootView.findViewById(R.id.ll_empty_state);
        ivEmptyImage = rootView.findViewById(R.id.iv_empty_image);
        tvEmptyMessage = rootView.findViewById(R.id.tv_empty_message);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.colorPrimary),
                ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initializeRecyclerView(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        itemList = new ArrayList<TicketItem>();
        adapter = new TicketAdapter(this, itemList);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    private void sendHttpsRequest() {
        // Without a connection no request is sent. The message and icon appear only if itemList is
        // already empty; otherwise the rows from the last load stay on screen.
        if (!NetworkUtils.isConnected(getContext())) {
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_network);
            return;
        }

        // The pending-list and dashboard requests use this same URL; only the request parameter
        // below differs.
        String url = getString(R.string.technician_url);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clearing first means that a reply with an empty array shows the
                        // empty-ticket message instead of stale rows.
                        itemList.clear();
                        try {
                            // A reply that is not a JSON array, or an entry missing any of the
                            // four keys, throws JSONException. Entries parsed before the failing
                            // one stay in itemList, so the invalid-data panel shows only when none
                            // were parsed.
                            JSONArray list = new JSONArray(response);
                            int counter = list.length();
                            for (int i = 0; i < counter; i++) {
                                JSONObject jObj = list.getJSONObject(i);

                                TicketItem item = new TicketItem();
                                item.setTicketNo(jObj.getString(getString(R.string.post_ticket_no)));
                                item.setTime(jObj.getString(getString(R.string.post_date_small)));
                                item.setProblem(jObj.getString(getString(R.string.post_Problem)));
                                item.setAddress(jObj.getString(getString(R.string.post_address)));

                                itemList.add(item);
                            }

                            if (itemList.isEmpty()) {
                                String error = getString(R.string.error_empty_ticket_list);
                                updateViews(error, R.drawable.ic_empty_list);
                            } else {
                                // The empty text and image 0 are never displayed, because
                                // updateViews uses them only when itemList is empty.
                                updateViews("", 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Code 3 covers any Volley failure, including error HTTP statuses and timeouts
                // after the retries below.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put(getString(R.string.post_request), "closed_list");
                params.put(getString(R.string.post_employee_id), employeeID);
                return params;
            }
        };

        // Each attempt waits up to 30000 ms. Volley's default retry count and backoff multiplier
        // decide how many more attempts follow and how much their timeouts grow.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, // 30 seconds
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // Add Request to the Request Queue
        ApplicationRequest.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * Maps a failure code to an empty-state message and icon: 2 for unreadable data, 3 for a
     * failed request, and any other value for a generic error.
     */
    private void onFailed(int errorCode) {
        if (errorCode == 2) {
            String error = getString(R.string.error_invalid_data);
            updateViews(error, R.drawable.ic_invalid_data);
        } else if (errorCode == 3) {
            String error = getString(R.string.error_connection_request_failed);
            updateViews(error, R.drawable.ic_connection_break);
        } else {
            String error = getString(R.string.error_result_with_error);
            updateViews(error, R.drawable.ic_wrong_data);
        }
    }

    /**
     * Every load ends here. It stops the spinner, notifies the adapter, and then shows or hides
     * the empty-state panel depending on whether itemList has rows.
     */
    private void updateViews(String errorMessage, int errorImage) {
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        if (itemList.isEmpty()) {
            // Update View
            tvEmptyMessage.setText(errorMessage);
            ivEmptyImage.setImageResource(errorImage);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position is the adapter's row index, which matches itemList because the adapter was
        // built from this list.
        TicketItem ticket = itemList.get(position);
        Intent intent = new Intent(activity, TicketDetailActivity.class);
        intent.putExtra(getString(R.string.param_ticket_no), ticket.getTicketNo());
        intent.putExtra(getString(R.string.param_employee_id), employeeID);
        startActivity(intent);
    }

    private void getSharedPreference() {
        employeeID = AccountUtils.getEmployeeId(activity);
    }

    @Override
    public void onRefresh() {
        sendHttpsRequest();
    }

    @Override
    public void onDestroy() {
        // Cancels any queued request under TAG so that no reply is handled after the fragment is
        // destroyed.
        swipeRefreshLayout.setRefreshing(false);
        ApplicationRequest.getInstance(activity).cancelPendingRequests(TAG);
        super.onDestroy();
    }
}
