/*
 * Loads one employee's visits for one day when the fragment starts and on each pull-to-refresh,
 * then shows them as rows. itemList is shared with the adapter and refilled in place by each
 * reply. Every outcome ends in updateViews, which stops the refresh spinner and, only while the
 * list is empty, shows an empty-state panel whose message and image tell no visits, offline, bad
 * data and failed request apart. Pending requests are cancelled by tag when the fragment stops.
 */
package com.priribex.cherla_hr.ui.marketing;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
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
import com.priribex.cherla_hr.adapter.VisitAddressAdapter;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.VisitedAddress;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visits of one employee on one day (arguments param_employee_id and param_date, as
 * "yyyy-MM-dd"), from the "visits" request. Pull-to-refresh reloads them.
 */
public class VisitsFragment extends Fragment implements OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tags the visits request so onStop can cancel it.
     */
    private static final String TAG = VisitsFragment.class.getSimpleName();

    /**
     * Cached here and used as the context for colors, the network check and the request queue,
     * since the fragment itself is not a Context.
     */
    private Activity activity;
    private LinearLayout llEmptyState;
    private TextView tvEmptyMessage;
    private ImageView ivEmptyImage;
    private SwipeRefreshLayout swipeRefreshLayout;

    private VisitAddressAdapter adapter;
    private ArrayList<VisitedAddress> itemList;

    private String employeeID;
    private String date;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the pager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.content_recyclerview, container, false);

        activity = getActivity();

        // Without arguments, employeeID and date stay null and go into the request params as null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            employeeID = bundle.getString(getString(R.string.param_employee_id));
            date = bundle.getString(getString(R.string.param_date));
        }

        // initializeView comes after the activity is cached, because it reads colors through it.
        // Both run before onStart, which uses the spinner and the adapter.
        initializeView(rootView);
        initializeRecyclerView(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner is shown before loading; every path through sendHttpsRequest ends in
        // updateViews, which hides it.
        swipeRefreshLayout.setRefreshing(true);
        sendHttpsRequest();
    }

    private void initializeRecyclerView(View view) {
        RecyclerView rvList = view.findViewById(R.id.rv_list);
        // Row size does not depend on the contents, so adapter updates do not trigger a new layout
        // of the RecyclerView.
        rvList.setHasFixedSize(true);
        rvList.setLayoutManager(new LinearLayoutManager(activity));
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Refilled in place, never replaced, because the adapter keeps this instance.
        itemList = new ArrayList<>();
        adapter = new VisitAddressAdapter(this, itemList);
        rvList.setAdapter(adapter);
    }

    private void initializeView(View view) {
        llEmptyState = view.findViewById(R.id.ll_empty_state);
        ivEmptyImage = view.findViewById(R.id.iv_empty_image);
        tvEmptyMessage = view.findViewById(R.id.tv_empty_message);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.colorPrimary),
                ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorGrey));
        // A user pull shows the spinner by itself and then calls onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void sendHttpsRequest() {
        // Offline, the rows already shown stay; the message shows only on an empty list.
        if (!NetworkUtils.isConnected(activity)) {
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_network);
            return;
        }

        String url = getString(R.string.sales_track_url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing, so a reply with no visits empties the screen.
                        itemList.clear();
                        try {
                            // A bare array of {id, client_name, description, time, status}.
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                itemList.add(new VisitedAddress(
                                        jsonObject.getInt(getString(R.string.post_id)),
                                        jsonObject.getString(getString(R.string.post_client_name)),
                                        jsonObject.getString(getString(R.string.post_visit_description)),
                                        jsonObject.getString(getString(R.string.post_time)),
                                        jsonObject.getInt(getString(R.string.post_status_small))));
                            }
                            // An empty array gives the "no visits" panel. Otherwise the panel is
                            // hidden, so the empty message and the 0 image are never shown.
                            if (itemList.isEmpty()) {
                                updateViews(getString(R.string.error_no_visits), R.drawable.ic_empty_list);
                            } else {
                                updateViews("", 0);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // Rows parsed before the bad entry remain. If there are any,
                            // updateViews hides the panel and shows them; only with zero rows does
                            // the invalid-data message appear.
                            onFailed(2);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The list is not cleared here, so the rows from the last good load stay
                        // visible and the failure message shows only when there are none.
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The "visits" request selects by employee and day, and the date goes in the form
                // the caller passed.
                params.put(getString(R.string.post_request), "visits");
                params.put(getString(R.string.post_employee_id), employeeID);
                params.put(getString(R.string.post_date_small), date);
                return params;
            }
        };

        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * 2 means the reply could not be parsed; any other value means the request failed.
     */
    private void onFailed(int failureType) {
        // Only 2 and 3 are passed; 2 comes from a parse error and 3 from a Volley error.
        if (failureType == 2) {
            updateViews(getString(R.string.error_invalid_data), R.drawable.ic_invalid_data);
        } else {
            updateViews(getString(R.string.error_connection_request_failed), R.drawable.ic_connection_break);
        }
    }

    /**
     * Stops the spinner and redraws the rows. The message and image show only on an empty list.
     */
    private void updateViews(String msg, int imageID) {
        // The spinner is stopped first, on every outcome, including the offline path that never
        // sends a request.
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        // The panel depends on the list and not on the message, so a failure over existing rows
        // stays silent.
        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(msg);
            ivEmptyImage.setImageResource(imageID);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // A visit row opens nothing; the client's visits are reached from the clients tab.
    }

    @Override
    public void onStop() {
        super.onStop();
        // A reply arriving after the fragment stops is dropped; onStart sends a new request when
        // it starts again.
        ApplicationRequest.getInstance(activity).cancelPendingRequests(TAG);
    }

    @Override
    public void onRefresh() {
        // The spinner is already showing from the pull, so only the request is needed here.
        sendHttpsRequest();
    }
}
