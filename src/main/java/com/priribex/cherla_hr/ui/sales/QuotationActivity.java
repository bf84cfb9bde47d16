/*
 * Shows the signed-in employee's quotations in a pull-to-refresh list. onCreate binds the views,
 * attaches a QuotationAdapter to the shared itemList, reads the employee id and posts a
 * "quotation-list" request. The response handler refills itemList in place, and updateViews then
 * refreshes the adapter and shows or hides an empty-state panel whose message and image depend on
 * what happened. Tapping a row opens QuotationDetailActivity for that client, the menu action
 * opens NewQuotationActivity, and onStop cancels requests tagged with TAG.
 */
package com.priribex.cherla_hr.ui.sales;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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
import com.priribex.cherla_hr.adapter.QuotationAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.QuotationItem;
import com.priribex.cherla_hr.ui.common.PayrollActivity;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotationActivity extends AppCompatActivity implements OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Requests are both tagged and cancelled by this string, so onStop also cancels any other
     * queued request that carries the same tag text.
     */
    private static final String TAG = PayrollActivity.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivEmptyImage;
    private TextView tvEmptyMessage;
    private LinearLayout llEmptyState;
    private QuotationAdapter adapter;
    /**
     * The adapter holds this same list object, so it must be changed in place with clear and add;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<QuotationItem> itemList;
    private String employeeID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_recyclerview);


        initializeView();
        initializeRecyclerView();
        // Must come before sendHttpsRequest so that employeeID is set when getParams builds the
        // body.
        getPreferenceData();
        sendHttpsRequest();
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        // Tells RecyclerView that content changes do not resize the list view itself, so the
        // layout size is not recomputed on every change.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        itemList = new ArrayList<>();
        adapter = new QuotationAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }

    private void initializeView() {
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);
        llEmptyState = findViewById(R.id.ll_empty_state);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey)
        );
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void sendHttpsRequest() {
        if (!NetworkUtils.isConnected(this)) {
            // The list is not cleared on this path. If rows from an earlier load exist,
            // updateViews hides the panel and those rows stay; if the list is empty, the
            // no-network message shows.
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_network);
            return;
        }

        String url = getString(R.string.web_url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clearing first makes a refresh replace rows instead of appending them.
                        // It also leaves the list empty on a false success flag or a parse error,
                        // so the failure panel becomes visible.
                        itemList.clear();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean(getString(R.string.post_error));

                            if (!error) {
                                // Each entry needs name, address, time, value and the client's
                                // email, mobile and id (cid). A missing key throws. Rows parsed
                                // before that entry stay and are shown; if there are none, the
                                // invalid-data message appears.
                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);

                                    QuotationItem item = new QuotationItem();
                                    item.setCustomerName(json.getString(getString(R.string.post_name)));
                                    item.setCustomerAddress(json.getString(getString(R.string.post_address)));
                                    item.setTime(json.getString(getString(R.string.post_time)));
                                    item.setValue(json.getString(getString(R.string.post_value)));
                                    item.setCustomerEmail(json.getString(getString(R.string.post_email)));
                                    item.setCustomerMobile(json.getString(getString(R.string.post_mobile)));
                                    item.setCid(json.getInt("cid"));


                                    itemList.add(item);
                                }

                                 // An empty but valid result shows the empty-list state, using the
                                 // error_empty_payroll_list text.
                                 if (itemList.isEmpty()) {
                                        updateViews(getString(R.string.error_empty_payroll_list),
                                                                                R.drawable.ic_empty_list);
                                } else {
                                       // The blank message and the zero image are never displayed,
                                       // because updateViews only uses them when the list is
                                       // empty.
                                       updateViews("", 0);
                                }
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
                // onResponse does not run on a network failure, so itemList is not cleared;
                // earlier rows stay visible and the panel stays hidden unless the list was already
                // empty.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put(getString(R.string.post_request), "quotation-list");
                // employeeID comes from AccountUtils through getPreferenceData.
                map.put(getString(R.string.post_employee_id), employeeID);

                return map;
            }
        };

        // 30 seconds per attempt, with Volley's default retry count and backoff multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);

        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Maps 1 (server flag true) and 2 (bad JSON) to their own message and image; any other code,
     * in practice 3, shows the connection-failed state.
     */
    private void onFailed(int errorCode) {
        if (errorCode == 1) {
            updateViews(getString(R.string.error_result_with_error), R.drawable.ic_wrong_data);
        } else if (errorCode == 2) {
            updateViews(getString(R.string.error_invalid_data), R.drawable.ic_invalid_data);
        } else {
            updateViews(getString(R.string.error_connection_request_failed),
                    R.drawable.ic_connection_break);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    private void getPreferenceData() {
        employeeID = AccountUtils.getEmployeeId(this);
    }

    private void updateViews(String emptyMessage, int emptyImage) {
        // Stops the pull-to-refresh spinner on every outcome, including the offline path, which
        // calls this synchronously.
        swipeRefreshLayout.setRefreshing(false);
        // Notifying before the emptiness check keeps the rows in step with the cleared or refilled
        // list whichever branch follows.
        adapter.notifyDataSetChanged();
         if (itemList.isEmpty()) {
            tvEmptyMessage.setText(emptyMessage);
            ivEmptyImage.setImageResource(emptyImage);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(int position) {
        // The position indexes itemList directly, so it relies on the adapter showing itemList in
        // the same order.
        final QuotationItem item = itemList.get(position);
        // QuotationDetailActivity lists the lines of the client under the literal key "id".
        Intent intent = new Intent(this, QuotationDetailActivity.class);
        intent.putExtra(getString(R.string.param_name), item.getCustomerName());
        intent.putExtra(getString(R.string.param_email), item.getCustomerEmail());
        intent.putExtra(getString(R.string.param_phone), item.getCustomerMobile());
        intent.putExtra(getString(R.string.param_address), item.getCustomerAddress());
        // cid is put as an int, the type that NewQuotationActivity reads back with getInt.
        intent.putExtra("id", item.getCid());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // A pull repeats the full request; the spinner stops in updateViews whatever the result.
        sendHttpsRequest();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quotation_option_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_quotation) {
             // Started without extras, so the new-quotation screen gets null client details and a
             // client id of 0.
             startActivity(new Intent(this, NewQuotationActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
