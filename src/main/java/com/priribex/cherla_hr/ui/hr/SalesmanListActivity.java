/*
 * Shows one day's salesman check-in records, fetched by a POST to the sales-track URL, and lets an
 * admin reset a checkout. The `date` field is the shared state: onCreate sets it to today, a
 * calendar tap replaces it, and both the list request and the visits screen read it.
 * sendHttpsRequest runs on every onStart and on each day tap, cancelling its previous list request
 * before queuing a new one. Each response clears and refills itemList before updateViews refreshes
 * the adapter. onStop cancels every request tagged with TAG, and a successful reset from the
 * details dialog calls sendHttpsRequest again.
 */
package com.priribex.cherla_hr.ui.hr;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.adapter.SalesmanAdapter;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.custom.location.AppLocation;
import com.priribex.cherla_hr.listener.OnItemClickListener;
import com.priribex.cherla_hr.model.SalesmanItem;
import com.priribex.cherla_hr.ui.marketing.VisitsActivity;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.DateTimeFormat;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists each salesman's check-in record for one date. The date is today when the screen is made, or
 * the day last tapped on the calendar. Tapping a row opens that employee's visits for the same date. The
 * "more" icon opens a details dialog that can reset a checkout.
 */
public class SalesmanListActivity extends AppCompatActivity implements OnItemClickListener {

    /**
     * Tag put on every request this screen queues, so onStop can cancel all of them in one call.
     */
    private static final String TAG = SalesmanListActivity.class.getSimpleName();

    /**
     * Menu item id for the online-salesmen entry; onPrepareOptionsMenu adds it and
     * onOptionsItemSelected matches on it.
     */
    private static final int ACTION_ONLINE = 66;

    /**
     * Request-format date of the list being shown; it is sent with each list request and passed to
     * VisitsActivity.
     */
    private String date;
    private TextView tvEmptyMessage;

    /**
     * The adapter holds this same list, so it is cleared and refilled in place instead of being
     * replaced.
     */
    private ArrayList<SalesmanItem> itemList;
    private SalesmanAdapter adapter;

    private Toolbar toolbar;
    /**
     * Latest list request, kept so the next one can cancel it; reset requests are never stored
     * here.
     */
    private StringRequest listRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesman_list);

        String today = getString(R.string.today);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(today);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Today's date in request format, so the first onStart loads today's list.
        AppDate appDate = new AppDate(new Date());
        date = appDate.getRequestDate();
        initializeView();
        initializeRecyclerView();
    }

    private void initializeView() {
        tvEmptyMessage = findViewById(R.id.tv_empty_message);

        CompactCalendarView calendar = findViewById(R.id.attendance_calender);
        // Weeks start on Monday, and day names are not cut to three letters.
        calendar.setUseThreeLetterAbbreviation(false);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                toolbar.setTitle(DateTimeFormat.getMonthAndYear(dateClicked));

                Date today = new Date();
                String toolbarTitle = getString(R.string.today);
                // Dates after the current moment get a fixed label and earlier days get their
                // formatted date. Today keeps the today label.
                if (dateClicked.after(today)) {
                    toolbarTitle = "Future date";
                } else if (dateClicked.before(today) && !DateUtils.isToday(dateClicked.getTime())) {
                    toolbarTitle = DateTimeFormat.getDate(dateClicked);
                }

                AppDate appDate = new AppDate(dateClicked);
                date = appDate.getRequestDate();
                toolbar.setTitle(toolbarTitle);
                // A request is sent for every tapped day, future days included. Whatever the
                // server returns replaces the list; the earlier day's pending request is cancelled.
                sendHttpsRequest();
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Scrolling only retitles the toolbar with the new month; date and the list stay
                // on the last tapped day.
                AppDate appDate = new AppDate(firstDayOfNewMonth);
                toolbar.setTitle(appDate.getCalenderDate());
            }
        });
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Changes to this list reach the screen only after notifyDataSetChanged in updateViews.
        itemList = new ArrayList<>();
        adapter  = new SalesmanAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every return to the foreground, for example coming back from
        // VisitsActivity. The list reloads for the day the title shows.
        sendHttpsRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels both pending list requests and reset requests, since both carry TAG, so their
        // callbacks are not delivered after the screen stops.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before each showing of the menu, so this lookup keeps the item
        // from being added twice.
        if (menu.findItem(ACTION_ONLINE) == null) {
            MenuItem online = menu.add(Menu.NONE, ACTION_ONLINE, 2, getString(R.string.online));
            // With order 2 and SHOW_AS_ACTION_NEVER, the item stays in the overflow menu.
            online.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ACTION_ONLINE:
                Intent intent = new Intent(this, OnlineSalesmanActivity.class);
                startActivity(intent);
                return true;

            // The up arrow takes the same path as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        final SalesmanItem item = itemList.get(position);

        int id = view.getId();
        // Only the more icon in a row opens the details dialog; a tap anywhere else in the row
        // opens the visits screen.
        if (id == R.id.iv_more) {
            onActionDetails(item);
        } else {
            Intent intent = new Intent(this, VisitsActivity.class);
            intent.putExtra(getString(R.string.param_employee_id), item.getEmployeeID());
            // Passes the selected day, so the visits match the day the list shows.
            intent.putExtra(getString(R.string.param_date), date);
            startActivity(intent);
        }
    }

    private void sendHttpsRequest() {
        // Without a connection only a toast appears; the list and the empty message keep their
        // last state.
        if (!NetworkUtils.isConnected(this)) {
            final String errorMessage = getString(R.string.error_no_internet_connection);
            ToastMessage.onToast(this, errorMessage, ToastMessage.ERROR);
            return;
        }

        final String url = getString(R.string.sales_track_url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Clearing first keeps a reply for a new day from mixing with the old day's rows.
                itemList.clear();

                try {
                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        SalesmanItem item = new SalesmanItem();

                        // Each entry must have employee id, name, in coordinates, in_time, count
                        // and status; a missing or mistyped field throws and ends the loop.
                        final String employeeID = String.valueOf(jsonObject.getInt(getString(R.string.post_employee_id)));
                        final String name = jsonObject.getString(getString(R.string.post_name));
                        final double inLat = jsonObject.getDouble(getString(R.string.post_in_latitude));
                        final double inLong = jsonObject.getDouble(getString(R.string.post_in_longitude));
                        final String inTime = jsonObject.getString("in_time");
                        final int count = jsonObject.getInt(getString(R.string.post_count));
                        final int status = jsonObject.getInt(getString(R.string.post_status_small));

                        item.setEmployeeID(employeeID);
                        item.setName(name);
                        item.setInLatitude(inLat);
                        item.setInLongitude(inLong);
                        item.setInTime(inTime);
                        item.setCount(count);
                        item.setStatus(status);

                        // Out coordinates and out_time are read only when status is not 1, so a
                        // status 0 entry needs all three while a status 1 entry may omit them.
                        if (status != 1) {
                            final double outLat = jsonObject.getDouble(getString(R.string.post_out_latitude));
                            final double outLong = jsonObject.getDouble(getString(R.string.post_out_longitude));
                            final String outTimeString = jsonObject.getString("out_time");

                            item.setOutLatitude(outLat);
                            item.setOutLongitude(outLong);
                            item.setOutTime(outTimeString);
                        }

                        itemList.add(item);
                    }

                    updateViews();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows read before the bad entry stay and are shown, then the invalid-data
                    // toast appears; for example, three entries where the third lacks in_time give
                    // two rows plus the toast.
                    updateViews();
                    onFailed(2);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error leaves itemList untouched, so the old rows stay on
                // screen.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "list_chechin");
                params.put(getString(R.string.post_date_small), date);
                return params;
            }
        };

        // 30000 ms initial timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // Cancelling the earlier list request means only the reply for the latest day or reload
        // reaches onResponse.
        if (listRequest != null) {
            listRequest.cancel();
        }
        listRequest = request;
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Maps a code to a toast: 2 gives the invalid-data message, 1 the result-with-error message,
     * and any other value, such as the 3 from the error listeners, the connection-failed message.
     */
    private void onFailed(int errorCode) {
        String errorMessage;

        if (errorCode == 1) {
            errorMessage = getString(R.string.error_result_with_error);
            ToastMessage.onToast(this, errorMessage, ToastMessage.ERROR);
        } else if (errorCode == 2) {
            errorMessage = getString(R.string.error_invalid_data);
            ToastMessage.onToast(this, errorMessage, ToastMessage.ERROR);
        } else {
            errorMessage = getString(R.string.error_connection_request_failed);
            ToastMessage.onToast(this, errorMessage, ToastMessage.ERROR);
        }
    }

    /**
     * Refreshes every row and shows the empty message only when no rows were parsed.
     */
    private void updateViews() {
        adapter.notifyDataSetChanged();

        if (itemList.isEmpty()) {
            tvEmptyMessage.setVisibility(View.VISIBLE);
        } else {
            tvEmptyMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is built and shown first, then its views are filled; the final dialog reference
     * lets the reset button dismiss it.
     */
    private void onActionDetails(final SalesmanItem item) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View detailsView = getLayoutInflater().inflate(R.layout.dialog_update_check_in, null);
        LinearLayout llOutAddress = detailsView.findViewById(R.id.ll_out_address);
        TextView tvCheckInTime = detailsView.findViewById(R.id.tv_check_in_time);
        TextView tvCheckOutTime = detailsView.findViewById(R.id.tv_check_out_time);
        TextView tvInAddress = detailsView.findViewById(R.id.tv_in_address);
        TextView tvOutAddress = detailsView.findViewById(R.id.tv_out_address);
        TextView tvResetCheckout = detailsView.findViewById(R.id.tv_reset_checkout);
        TextView tvStatus = detailsView.findViewById(R.id.tv_status);

        dialogBuilder.setView(detailsView);
        final Dialog dialog = dialogBuilder.create();
        dialog.show();

        // in_time is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss and shown as the calendar date,
        // a space, then the time.
        AppDate appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", item.getInTime());
        final String inTime = appDate.getCalenderDate() + " " + appDate.getTime();
        tvCheckInTime.setText(inTime);
        tvInAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationOnMap(item.getInLatitude(), item.getInLongitude(), "Check In");
            }
        });

        final int status = item.getStatus();
        // The in address is looked up in the background and written into tvInAddress when ready;
        // the map click works before that.
        new AppLocation.AddressBackgroundTask(this, tvInAddress).execute(item.getInLatitude(), item.getInLongitude());

        // Only status 0 shows checkout details and the reset button; any other status, 1 included,
        // shows the not-checked-out text and hides the out address and reset views.
        if (status == 0) {
            tvStatus.setText(getString(R.string.check_out));

            appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", item.getOutTime());
            final String outTime = appDate.getCalenderDate() + " " + appDate.getTime();
            tvCheckOutTime.setText(outTime);

            new AppLocation.AddressBackgroundTask(this, tvOutAddress).execute(item.getOutLatitude(), item.getOutLongitude());
            tvOutAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationOnMap(item.getOutLatitude(), item.getOutLongitude(), "Check out");
                }
            });

            tvResetCheckout.setEnabled(true);
            tvResetCheckout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes at once; the outcome arrives later as a toast and, on
                    // success, a list reload.
                    resetCheckOutHttpsRequest(item.getEmployeeID());
                    dialog.dismiss();
                }
            });
        } else {
            tvStatus.setText(getString(R.string.check_in));
            tvCheckOutTime.setText(getString(R.string.salesman_not_checkout));
            llOutAddress.setVisibility(View.GONE);
            tvResetCheckout.setVisibility(View.GONE);
        }
    }

    private void locationOnMap(double latitude, double longitude, String locationName) {
        // A geo URI centred at 0,0 whose query is "latitude,longitude(label)", so the map drops a
        // pin with the given label at those coordinates.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + locationName + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricted to the Google Maps app; when no activity resolves the intent, the tap does
        // nothing.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    /**
     * POSTs "admin_checkin" for one employee. An "error" value of false means success and reloads
     * the list; true shows the check-in-first message. Connection or parse failures show their
     * error message.
     */
    private void resetCheckOutHttpsRequest(final String employeeID) {
        if (!NetworkUtils.isConnected(this)) {
            final String errorMessage = getString(R.string.error_no_internet_connection);
            ToastMessage.onToast(this, errorMessage, ToastMessage.ERROR);
            return;
        }

        final String url = getString(R.string.sales_track_url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(getString(R.string.post_error))) {
                        ToastMessage.onToast(SalesmanListActivity.this, getString(R.string.success), ToastMessage.SUCCESS);
                        // Reloads the list for the date now shown, so the reset employee's new
                        // status appears.
                        sendHttpsRequest();
                    } else {
                        ToastMessage.onToast(SalesmanListActivity.this, getString(R.string.please_check_in_first), ToastMessage.ERROR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailed(2);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "admin_checkin");
                params.put(getString(R.string.post_employee_id), employeeID);
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // This request is not kept in listRequest, so a later list request does not cancel it;
        // only onStop does, through TAG.
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {
        // Navigates up to the parent activity, then lets the default back handling finish this
        // one.
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }
}
