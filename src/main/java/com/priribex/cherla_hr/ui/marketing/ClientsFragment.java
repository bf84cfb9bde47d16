/*
 * Fragment that lists clients fetched with a Volley POST for the employee id passed in its
 * arguments. onCreateView reads the department to decide admin status, then builds the empty-state
 * views and the RecyclerView with its backing itemList. onStart, swipe refresh and a successful
 * NewClientActivity result all call sendHttpsRequest, whose listeners parse the JSON into itemList
 * and end in updateViews, either directly or through onFailed. Non-admin users get a menu action
 * for adding clients. Tapping a client opens VisitDetailsActivity and finishes the host activity,
 * and onStop cancels any request still queued under TAG.
 */
package com.priribex.cherla_hr.ui.marketing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.priribex.cherla_hr.adapter.ClientAdapter;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.ClientItem;
import com.priribex.cherla_hr.ui.common.fragment.ClientsContactsFragment;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to handle clients data.
 */
public class ClientsFragment extends Fragment implements OnItemClickListener
        , SwipeRefreshLayout.OnRefreshListener {

    /**
     * TAG takes ClientsContactsFragment's simple name and also serves as the Volley request tag,
     * so the cancel in onStop covers every queued request carrying that name.
     */
    private static final String TAG = ClientsContactsFragment.class.getSimpleName();
    /**
     * onActivityResult reloads only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_NEW_CLIENT = 1;

    private Activity activity;
    private LinearLayout llEmptyState;
    private TextView tvEmptyMessage;
    private ImageView ivEmptyImage;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ClientAdapter adapter;
    private ArrayList<ClientItem> itemList;

    /**
     * Stays null when the fragment has no arguments; it is sent as the employee parameter and
     * passed on to VisitDetailsActivity.
     */
    private String employeeID;
    /**
     * Decides whether onCreateOptionsMenu adds the new-client action.
     */
    private boolean isAdmin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_recyclerview, container, false);

        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        // activity is cached first because getPreferenceData, initializeView and the click handler
        // all use it.
        activity = getActivity();

        getPreferenceData();

        Bundle bundle = getArguments();
        if (bundle != null) {
            employeeID = bundle.getString(getString(R.string.param_employee_id));
        }

        initializeView(rootView);

        initializeRecyclerView(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible, so the client list is fetched
        // again on each return.
        swipeRefreshLayout.setRefreshing(true);
        sendHttpsRequest();
    }

    private void initializeRecyclerView(View view) {

        // Initialize RecyclerView
        RecyclerView rvList = view.findViewById(R.id.rv_list);
        rvList.setHasFixedSize(true);

        // Set layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvList.setLayoutManager(layoutManager);

        // Set item animator
        rvList.setItemAnimator(new DefaultItemAnimator());

        rvList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Create ItemList
        itemList = new ArrayList<>();

        // Create new adapter
        adapter = new ClientAdapter(this, itemList);
        rvList.setAdapter(adapter);
    }

    private void initializeView(View view) {

        // Initialize views
        llEmptyState = view.findViewById(R.id.ll_empty_state);
        ivEmptyImage = view.findViewById(R.id.iv_empty_image);
        tvEmptyMessage = view.findViewById(R.id.tv_empty_message);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.colorPrimary),
                ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only non-admin users can add a new client
        if(!isAdmin) {
            inflater.inflate(R.menu.new_option_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            Intent intent = new Intent(activity, NewClientActivity.class);
            startActivityForResult(intent, REQUEST_CODE_NEW_CLIENT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_NEW_CLIENT && resultCode == Activity.RESULT_OK) {
            sendHttpsRequest();
        }
    }

    private void sendHttpsRequest() {
        // Unlike the response path, this branch does not clear itemList; with five rows already
        // loaded, an offline refresh stops the spinner and keeps the rows, so the no-network
        // message appears only while the list is empty.
        if (!NetworkUtils.isConnected(getContext())) {
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_network);
            return;
        }

        String url = getString(R.string.sales_track_url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clearing happens only when a response arrives, so earlier rows remain
                        // visible while the request is in flight.
                        itemList.clear();

                        try {
                            // The whole body must be a JSON array; an object or plain text throws
                            // JSONException and ends in onFailed(2).
                            JSONArray jsonArray = new JSONArray(response);


                            int arrayLength = jsonArray.length();
                            for (int i = 0; i < arrayLength; i++) {
                                JSONObject jsonResponse = jsonArray.getJSONObject(i);

                                ClientItem clientItem = new ClientItem();
                                // getInt and getString throw when a key is missing, so one
                                // incomplete record sends the whole response to the invalid-data
                                // path.
                                clientItem.setId(jsonResponse.getInt(getString(R.string.post_id)));
                                clientItem.setName(jsonResponse.getString(getString(R.string.post_name)));
                                // Read as text, also when sent as a number, so leading zeros stay.
                                clientItem.setMobile(jsonResponse.getString(getString(R.string.post_mobile)));
                                clientItem.setEmail(jsonResponse.getString(getString(R.string.post_email)));
                                clientItem.setAddress(jsonResponse.getString(getString(R.string.post_address)));
                                itemList.add(clientItem);
                            }
                            if (itemList.isEmpty()) {
                                updateViews(getString(R.string.error_empty_client_list), R.drawable.ic_empty_list);
                            } else {
                                // The blank message and image 0 are never shown, because
                                // updateViews uses them only when the list is empty.
                                updateViews("", 0);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            onFailed(2);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports timeouts, missing connections and non-2xx status codes
                        // here, and all of them map to the connection-failed message.
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "list_clients");
                params.put(getString(R.string.post_employee_id), employeeID);

                return params;
            }
        };

        // Each attempt may wait up to 30 seconds, with Volley's default retry count and backoff
        // multiplier applied between attempts.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // Requests go through the app-wide ApplicationRequest queue rather than a queue owned by
        // this fragment.
        ApplicationRequest.getInstance(getActivity()).addToRequestQueue(request);
    }

    private void onFailed(int failureType) {
        // Code 2 means unparseable data; code 3, and any other value besides 1, falls through to
        // the connection-failed message.
        if (failureType == 1) {
            updateViews(getString(R.string.error_result_with_error), R.drawable.ic_wrong_data);
        } else if (failureType == 2) {
            updateViews(getString(R.string.error_invalid_data), R.drawable.ic_invalid_data);
        } else {
            updateViews(getString(R.string.error_connection_request_failed), R.drawable.ic_connection_break);
        }
    }

    /**
     * Get the user preference data
     */
    private void getPreferenceData() {
        int departmentID = AccountUtils.getDepartmentId(activity);
        // Department ids 13 and 19 count as admin; every other department, including an unset
        // value, is non-admin and sees the new-client action.
        isAdmin = (departmentID == 13 || departmentID == 19);
    }

    /**
     * Unlike the leave list screen, this method notifies the adapter only when the list has rows.
     */
    private void updateViews(String msg, int imageID) {
        swipeRefreshLayout.setRefreshing(false);

        // Show/hide empty state views
        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(msg);
            ivEmptyImage.setImageResource(imageID);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from ClientAdapter's click callback and indexes itemList directly.
        ClientItem ci = itemList.get(position);
        Intent intent = new Intent(activity, VisitDetailsActivity.class);
        intent.putExtra(getString(R.string.param_id), ci.getId());
        intent.putExtra(getString(R.string.param_name), ci.getName());
        intent.putExtra(getString(R.string.param_phone), ci.getMobile());
        intent.putExtra(getString(R.string.param_email), ci.getEmail());
        intent.putExtra(getString(R.string.param_address), ci.getAddress());
        intent.putExtra(getString(R.string.param_employee_id), employeeID);
        startActivity(intent);
        // The host activity is finished after the details screen starts, so pressing back from
        // VisitDetailsActivity does not return to this list.
        activity.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by TAG stops Volley from delivering a late response to this fragment's views
        // after it stops.
        ApplicationRequest.getInstance(activity).cancelPendingRequests(TAG);
    }

    @Override
    public void onRefresh() {
        // A swipe reuses the full load; sendHttpsRequest clears the list only once the response
        // arrives.
        sendHttpsRequest();
    }
}
