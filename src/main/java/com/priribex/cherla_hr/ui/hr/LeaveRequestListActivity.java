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

/**
 * HR's desk: lists the leave requests a team lead has marked ("OnHRDesk"). It reloads on every
 * start and on swipe, and opens HeMarkLeaveActivity, where HR approves or rejects, for a tapped row.
 */
public class LeaveRequestListActivity extends AppCompatActivity implements OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LeaveRequestListActivity.class.getSimpleName();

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

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.hr_leave_requests);
        }

        initializeView();

        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start shows the current state on return from HeMarkLeaveActivity.
        // Every outcome of getLeaveRequest ends in updateViews, which stops the spinner.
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
        RecyclerView rvList = findViewById(R.id.rv_list);
        rvList.setHasFixedSize(true);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        itemList = new ArrayList<>();

        adapter = new LeaveRequestAdapter(this, itemList);
        rvList.setAdapter(adapter);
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

    private void getLeaveRequest() {
        // Cleared before the connectivity check, so an offline refresh shows the no-connection
        // state.
        itemList.clear();
        if (!NetworkUtils.isConnected(this)) {
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_connection);
            return;
        }

        String hrId = AccountUtils.getEmployeeId(this);

        Call<List<LeaveRequest>> fetchLeaveRequestList = ApiClient.getClient().create(ApiInterface.class)
                .leaverequest(AppConstants.REQUEST_LEAVE_REQUEST, hrId, "OnHRDesk");

        fetchLeaveRequestList.enqueue(new Callback<List<LeaveRequest>>() {
            @Override
            public void onResponse(Call<List<LeaveRequest>> call, Response<List<LeaveRequest>> response) {
                // A null body (non-2xx or empty reply) shows the invalid-data state.
                List<LeaveRequest> leaveRequests = response.body();
                if (leaveRequests != null) {
                    itemList.addAll(leaveRequests);
                    // Shown only when the server returned an empty list.
                    updateViews(getString(R.string.error_leave_request_not_available), R.drawable.ic_empty_list);
                } else {
                    updateViews(getString(R.string.error_invalid_data), R.drawable.ic_invalid_data);
                }
            }

            @Override
            public void onFailure(Call<List<LeaveRequest>> call, Throwable t) {
                updateViews(getString(R.string.error_connection_request_failed), R.drawable.ic_connection_break);
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Stops the spinner, refreshes the adapter and shows the given message and icon only if the
     * list is empty.
     */
    private void updateViews(String message, int imageRes) {
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();

        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(message);
            ivEmptyImage.setImageResource(imageRes);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        getLeaveRequest();
    }

    @Override
    public void onClick(int position) {
        // Position can be -1 while the row is being removed.
        if (position < 0 || position >= itemList.size())
            return;

        LeaveRequest lr = itemList.get(position);
        Intent intent = new Intent(this, HeMarkLeaveActivity.class);
        intent.putExtra(getString(R.string.param_employee_id), lr.getEmpID());
        intent.putExtra(getString(R.string.param_name), lr.getName());
        intent.putExtra(getString(R.string.param_leaveId), lr.getLeaveId());
        intent.putExtra(getString(R.string.param_applied_date), lr.getApplieddate());
        intent.putExtra(getString(R.string.param_from_date), lr.getFromdate());
        intent.putExtra(getString(R.string.param_to_date), lr.getTodate());
        intent.putExtra(getString(R.string.param_duration), lr.getDuration());
        // This desk lists leaves a team lead has marked (status 1); they await HR's decision.
        // HeMarkLeaveActivity offers approve/reject only for 0 ("open at this desk"), so 1 is sent
        // as 0 and any other state unchanged.
        intent.putExtra(getString(R.string.param_status), lr.getStatus() == 1 ? 0 : lr.getStatus());
        intent.putExtra(getString(R.string.param_reason), lr.getReason());
        // The replacement employee chosen by the team lead.
        intent.putExtra(getString(R.string.param_repalce), lr.getReplace());

        startActivity(intent);
    }
}
