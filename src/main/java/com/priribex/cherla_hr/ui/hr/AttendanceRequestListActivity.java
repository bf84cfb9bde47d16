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
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.RequestAdapter;
import com.priribex.cherla_hr.data.network.ApiClient;
import com.priribex.cherla_hr.data.network.ApiInterface;
import com.priribex.cherla_hr.data.network.model.AttendanceRequest;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.AppConstants;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This Class is responsible for displaying list of attendance request. Selecting a request opens
 * {@link com.priribex.cherla_hr.ui.hr.MarkAttendanceActivity} with its details.
 */
public class AttendanceRequestListActivity extends AppCompatActivity implements OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {


    /**
     * Debug TAG: To identify log for debugging
     */
    private static final String TAG = AttendanceRequestListActivity.class.getSimpleName();


    /**
     * Request Attendance List
     */
    private List<AttendanceRequest> itemList;


    /**
     * This is an adapter class for item list. This class is responsible for displaying item.
     */
    private RequestAdapter adapter;


    /**
     * SwipeRefreshLayout: Pull down to refresh item list or to reload item list.
     */
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * LinearLayout: This Layout contain all the widget that is taking part in creating Empty State.
     */
    private LinearLayout llEmptyState;


    /**
     * ImageView represent image for Empty State
     */
    private ImageView ivEmptyImage;


    /**
     * Display appropriate message in absent of content
     */
    private TextView tvEmptyMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_list_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // initializeView runs first, so swipeRefreshLayout exists. initializeRecyclerView creates
        // itemList and adapter. Both are used from onStart onward.
        initializeView();
        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen becomes visible it reloads the list, so returning from
        // MarkAttendanceActivity shows the current state. The spinner is switched on here because
        // a pull-to-refresh gesture shows it by itself, but this call does not.
        swipeRefreshLayout.setRefreshing(true);
        getAttendanceRequest();
    }

    /**
     * Handle ActionBar home button
     *
     * @param item: support for ActionBar widget. Options available in toolbar
     * @return boolean {@code true}: if home button is pressed to navigate up to previous screen
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method is responsible for binding view to recyclerview
     */
    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
        itemList = new ArrayList<>();
        // The adapter keeps this same list instance. getAttendanceRequest only clears and refills
        // it and never reassigns it, so the adapter keeps seeing the data.
        adapter = new RequestAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Initialize the view and set the color of progress bar
     */
    private void initializeView() {
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Load the attendance requests from the server.
     */
    private void getAttendanceRequest() {
        // The list is cleared before the connectivity check, so going offline empties the screen
        // and shows the no-connection state. The adapter is told at once, so no row shown while
        // the request is in flight indexes the emptied list.
        itemList.clear();
        adapter.notifyDataSetChanged();

        if (!NetworkUtils.isConnected(this)) {
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_connection);
            return;
        }

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The "request_data" action is sent with the stored employee id of the signed-in user.
        Call<List<AttendanceRequest>> call = apiService
                .attendanceRequest(AppConstants.REQUEST_ATTENDANCE_REQUEST, AccountUtils.getEmployeeId(this));

        call.enqueue(new Callback<List<AttendanceRequest>>() {

            @Override
            public void onResponse(Call<List<AttendanceRequest>> call,
                                   Response<List<AttendanceRequest>> response) {
                List<AttendanceRequest> requests = response.body();

                if (requests != null) {
                    itemList.addAll(requests);
                    // The not-available message is passed even when rows arrived. updateViews
                    // shows it only if the server returned an empty list.
                    updateViews(getString(R.string.error_attendance_request_not_available), R.drawable.ic_empty_list);
                } else {
                    // A null body, such as Retrofit gives for a non-2xx response, leaves the list
                    // empty and shows the invalid-data state.
                    updateViews(getString(R.string.error_invalid_data), R.drawable.ic_invalid_data);
                }
            }

            @Override
            public void onFailure(Call<List<AttendanceRequest>> call, Throwable t) {
                updateViews(getString(R.string.error_connection_request_failed), R.drawable.ic_connection_break);
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Refresh the view with either list of item or message
     */
    private void updateViews(String emptyStateMessage, int emptyStateImageID) {
        // This stops the spinner for both the initial load and a pull-to-refresh.
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(emptyStateMessage);
            ivEmptyImage.setImageResource(emptyStateImageID);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Start the {@code MarkAttendanceActivity} with the details of the selected request
     *
     * @param position Position of the item in list view
     */
    @Override
    public void onClick(int position) {
        // position indexes itemList, the same list the adapter displays. A row tapped while the
        // list reloads has no position.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        AttendanceRequest request = itemList.get(position);

        Intent intent = new Intent(this, MarkAttendanceActivity.class);
        // Extras are keyed by string resources, so the receiving activity must read them with the
        // same resource names.
        intent.putExtra(getString(R.string.param_employee_id), request.getEmpID());
        intent.putExtra(getString(R.string.param_reason), request.getReason());
        intent.putExtra(getString(R.string.param_name), request.getName());
        intent.putExtra(getString(R.string.param_image_url), request.getImage());
        intent.putExtra(getString(R.string.param_time), request.getTime());
        intent.putExtra(getString(R.string.param_status), request.getStatus());
        intent.putExtra(getString(R.string.param_latitude), request.getLatitude());
        intent.putExtra(getString(R.string.param_longitude), request.getLongitude());
        intent.putExtra(getString(R.string.param_department), request.getDepartment());
        intent.putExtra(getString(R.string.param_designation), request.getDesignation());
        startActivity(intent);
    }

    /**
     * Refresh the list
     */
    @Override
    public void onRefresh() {
        getAttendanceRequest();
    }

    @Override
    public void onBackPressed() {
        // This navigates up to the declared parent activity instead of popping the back stack. The
        // toolbar home button also comes here.
        NavUtils.navigateUpFromSameTask(this);
    }
}
