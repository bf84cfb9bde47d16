/*
 * Loads the signed-in employee's leave requests with Retrofit, passing the literal status
 * "OnManagerDesk", and lists them in a RecyclerView; tapping a row opens MarkLeaveActivity for
 * that request. onCreate must build the views, the list and the adapter before onStart runs,
 * because onStart shows the refresh spinner and calls getLeaveRequest, which uses all of them.
 * getLeaveRequest empties the shared itemList, checks connectivity and enqueues the call. Its
 * callbacks refill the list and hand over to updateViews, which stops the spinner, redraws the
 * adapter and chooses between the rows and the empty-state panel. A swipe-to-refresh gesture runs
 * the same load again.
 */
package com.priribex.cherla_hr.ui.hr;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.LeaveRequestAdapter;
import com.priribex.cherla_hr.data.network.ApiClient;
import com.priribex.cherla_hr.data.network.ApiInterface;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.LeaveRequest;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.AppConstants;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TmLeadReequest extends AppCompatActivity implements  OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Log entries from this screen are tagged with LeaveRequestListActivity's simple name, not
     * this class's.
     */
    private static final String TAG = LeaveRequestListActivity.class.getSimpleName();

    /**
     * This list is handed to the adapter at creation and backs onClick's position lookup, so every
     * change to it is followed by updateViews, which calls notifyDataSetChanged.
     */
    private List<LeaveRequest> itemList;

    private LeaveRequestAdapter adapter;

    // Views
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyMessage;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_list_with_toolbar);

        // Set toolbar as actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set back button in the toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initializeView();

        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so returning from MarkLeaveActivity
        // reloads the list with the spinner showing.
        swipeRefreshLayout.setRefreshing(true);
        getLeaveRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeRecyclerView() {

        // Initialize RecyclerView
        RecyclerView rvList = findViewById(R.id.rv_list);
        rvList.setHasFixedSize(true);

        // Set layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rvList.setLayoutManager(layoutManager);

        // Set item animator
        rvList.setItemAnimator(new DefaultItemAnimator());

        rvList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Create ItemList
        itemList = new ArrayList<>();

        // Create new adapter
        adapter = new LeaveRequestAdapter(this, itemList);
        rvList.setAdapter(adapter);
    }

    private void initializeView() {
        // Initialize views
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

    private void getLeaveRequest() {
        // The list is cleared before the connectivity check, so an offline refresh shows the
        // no-connection panel instead of stale rows.
        itemList.clear();
        if (!NetworkUtils.isConnected(this)) {
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_connection);
            return;
        }

        String employeeId = AccountUtils.getEmployeeId(this);

        // The request type constant, the employee id and the status string are passed as the
        // endpoint's three arguments.
        Call<List<LeaveRequest>> fetchLeaveRequestList = ApiClient.getClient().create(ApiInterface.class).
                leaverequest(AppConstants.REQUEST_LEAVE_REQUEST, employeeId, "OnManagerDesk");

        // enqueue runs the call in the background, and Retrofit's Android default delivers both
        // callbacks on the main thread, so they can touch itemList and the views directly.
        fetchLeaveRequestList.enqueue(new Callback<List<LeaveRequest>>() {
            @Override
            public void onResponse(Call<List<LeaveRequest>> call, Response<List<LeaveRequest>> response) {

                // Retrofit leaves the body null for non-2xx responses and for bodies that cannot
                // be converted, so those cases take the invalid-data branch.
                List<LeaveRequest> leaveRequests = response.body();
                if (leaveRequests != null) {
                    itemList.addAll(leaveRequests);

                    // The not-available message appears only when the server returns an empty
                    // array; with three requests the panel is hidden and the three rows show.
                    updateViews(getString(R.string.error_leave_request_not_available),R.drawable.ic_empty_list);
                } else {
                    updateViews(getString(R.string.error_invalid_data), R.drawable.ic_invalid_data);
                }
            }

            @Override
            public void onFailure(Call<List<LeaveRequest>> call, Throwable t) {
                // itemList was already cleared, so a network failure always ends on the empty
                // panel with the connection-failed message.
                updateViews(getString(R.string.error_connection_request_failed), R.drawable.ic_connection_break);
                Log.e(TAG, t.toString());
            }
        });

    }

    private void updateViews(String message, int imageRes) {
        // Every load path ends here, so this is the only place where the spinner is stopped.
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();

        // Show/hide empty state views
        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(message);
            ivEmptyImage.setImageResource(imageRes);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }



    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    public void onRefresh() {
        // A swipe runs the same load that onStart runs; getLeaveRequest clears the list first, so
        // rows are never duplicated.
        getLeaveRequest();
    }
    @Override
    public void onClick(int position) {
        // The position comes from the adapter and indexes the same itemList that the adapter
        // displays.
        LeaveRequest lr = itemList.get(position);
        Intent intent = new Intent(this, MarkLeaveActivity.class);
        // Each field is stored under a key taken from a string resource, so MarkLeaveActivity must
        // read the extras with the same resources.
        intent.putExtra(getString(R.string.param_employee_id), lr.getEmpID());
        intent.putExtra(getString(R.string.param_name), lr.getName());
        intent.putExtra(getString(R.string.param_leaveId), lr.getLeaveId());
        intent.putExtra(getString(R.string.param_applied_date), lr.getApplieddate());
        intent.putExtra(getString(R.string.param_from_date), lr.getFromdate());
        intent.putExtra(getString(R.string.param_to_date), lr.getTodate());
        intent.putExtra(getString(R.string.param_duration), lr.getDuration());
        intent.putExtra(getString(R.string.param_status), lr.getStatus());
        intent.putExtra(getString(R.string.param_reason), lr.getReason());

        startActivity(intent);
    }
}
