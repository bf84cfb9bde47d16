/*
 * Loads the technician list by a POST to the technician URL and opens TechnicianActivity for a
 * tapped name. The request runs on every onStart, with the swipe spinner turned on first, and
 * again on each swipe-to-refresh. A successful response clears and refills itemList, which the
 * adapter shares. Every outcome ends in updateViews, which stops the spinner and shows the
 * empty-state block only when the list is empty. Failures choose their message and image through
 * onFailed's code.
 */
package com.priribex.cherla_hr.ui.hr;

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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.ui.hr.adapter.NameAdapter;
import com.priribex.cherla_hr.ui.hr.model.Technician;
import com.priribex.cherla_hr.ui.technician.TechnicianActivity;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianListActivity extends AppCompatActivity implements OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tag set on every request this screen queues.
     */
    private static final String TAG = AttendanceRequestListActivity.class.getSimpleName();

    private TextView tvEmptyMessage;
    private ImageView ivEmptyImage;
    private LinearLayout llEmptyState;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Shared with NameAdapter by reference, so it is refilled in place rather than replaced.
     */
    private ArrayList<Technician> itemList;
    private NameAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_list_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initializeView();
        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the spinner before the request, since only updateViews hides it again.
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
        adapter  = new NameAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }

    private void initializeView() {
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendHttpsRequest() {
        if (!NetworkUtils.isConnected(this)) {
            final String errorMessage = getString(R.string.error_no_internet_connection);
            // Offline, the list is left as it is; the no-network image and message show only when
            // it is already empty, and the spinner stops either way.
            updateViews(errorMessage, R.drawable.ic_no_network);
            return;
        }

        final String url = getString(R.string.technician_url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                itemList.clear();

                try {
                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // Each entry needs a name and an integer id; a missing or mistyped field
                        // throws and goes to the catch below.
                        final String name = jsonObject.getString(getString(R.string.post_name));
                        final int id = jsonObject.getInt(getString(R.string.post_id));

                        Technician technician = new Technician();
                        technician.setName(name);
                        technician.setId(id);
                        itemList.add(technician);
                    }

                    // An empty JSON array gives the empty-list image and message instead of a
                    // blank screen.
                    if (itemList.isEmpty()) {
                        final String errorMessage = getString(R.string.error_empty_technician_list);
                        updateViews(errorMessage, R.drawable.ic_empty_list);
                    } else {
                        // With rows present the empty state is hidden, so the blank message and
                        // zero image are never displayed.
                        updateViews("", 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows read before the bad entry are dropped, so the invalid-data state shows.
                    itemList.clear();
                    onFailed(2);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error keeps the previous rows, so the connection-failed
                // state appears only when the list was already empty.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The body carries only the request name; no employee or date filter is sent.
                params.put(getString(R.string.post_request), "technician_list");
                return params;
            }
        };

        // 30000 ms initial timeout per attempt, with Volley's default retries and backoff.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Maps a code to a message and image: 2 means invalid data, 1 the result-with-error state, and
     * any other value, such as the 3 from the error listener, a broken connection.
     */
    private void onFailed(int errorCode) {
        String errorMessage;

        if (errorCode == 1) {
            errorMessage = getString(R.string.error_result_with_error);
            updateViews(errorMessage, R.drawable.ic_wrong_data);
        } else if (errorCode == 2) {
            errorMessage = getString(R.string.error_invalid_data);
            updateViews(errorMessage, R.drawable.ic_invalid_data);
        } else {
            errorMessage = getString(R.string.error_connection_request_failed);
            updateViews(errorMessage, R.drawable.ic_connection_break);
        }
    }

    /**
     * Every path ends here: it stops the spinner, refreshes all rows, and sets the empty-state
     * text and image only when no rows remain.
     */
    private void updateViews(String errorMessage, int imageRes) {
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();

        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(errorMessage);
            ivEmptyImage.setImageResource(imageRes);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        final Technician item = itemList.get(position);
        Intent intent = new Intent(this, TechnicianActivity.class);
        // The integer id is sent as a string under the employee-id key, along with the name.
        intent.putExtra(getString(R.string.param_employee_id), String.valueOf(item.getId()));
        intent.putExtra(getString(R.string.param_name), item.getName());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture, which has already shown the spinner itself.
        sendHttpsRequest();
    }
}
