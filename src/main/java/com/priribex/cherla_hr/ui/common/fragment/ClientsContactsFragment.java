/*
 * Loads a contact list from a web endpoint with a POST request and shows it in a RecyclerView with
 * pull-to-refresh; tapping a row opens a dialog from which the number can be dialed or an email
 * composed. onCreateView builds the views and the list, then sends the first request, and
 * onRefresh sends it again. The response listener refills itemList, the same list the adapter
 * holds, and updateViews chooses between showing rows and the empty-state panel. Failures go
 * through onFailed, which picks a message and icon by code. Each request carries TAG so onDestroy
 * can cancel it.
 */
package com.priribex.cherla_hr.ui.common.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.priribex.cherla_hr.adapter.ContactsAdapter;
import com.priribex.cherla_hr.listener.OnClickListener;
import com.priribex.cherla_hr.model.ContactItem;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row taps from ContactsAdapter through OnClickListener and pull gestures through
 * OnRefreshListener.
 */
public class ClientsContactsFragment extends Fragment
        implements OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Volley request tag; cancelPendingRequests in onDestroy matches requests by this value.
     */
    private static final String TAG = ClientsContactsFragment.class.getSimpleName();
    /**
     * Host activity kept from onAttach and used as the Context for colors, the divider, dialogs
     * and intent resolution.
     */
    private Activity activity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyMessage;
    private ContactsAdapter adapter;
    /**
     * The adapter was given this exact list, so it must be changed in place and never reassigned,
     * or the adapter would stop seeing updates.
     */
    private List<ContactItem> itemList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_recyclerview, container, false);
        // Both setup calls must come before sendHttpsRequest, because the offline path calls
        // updateViews at once, which needs swipeRefreshLayout and itemList.
        initializeView(rootView);
        initializeRecyclerView(rootView);
        sendHttpsRequest();
        return rootView;
    }


    private void initializeRecyclerView(View rootView) {

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        itemList = new ArrayList<>();

        // The fragment is passed as the row click listener, so taps come back through
        // onClick(int).
        adapter = new ContactsAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }


    private void initializeView(View rootView) {

        llEmptyState = rootView.findViewById(R.id.ll_empty_state);
        ivEmptyImage = rootView.findViewById(R.id.iv_empty_image);
        tvEmptyMessage = rootView.findViewById(R.id.tv_empty_message);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner cycles through these three colors.
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorPrimary), ContextCompat.getColor(activity, R.color.colorAccent), ContextCompat.getColor(activity, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void sendHttpsRequest() {

        // Offline, no request is sent. If earlier results are still in itemList, updateViews hides
        // the empty panel and the old rows stay, so the no-network message appears only when the
        // list is empty.
        if (!NetworkUtils.isConnected(getActivity())) {
            updateViews(getString(R.string.error_no_internet_connection), R.drawable.ic_no_network);
            return;
        }

        String url = getString(R.string.web_url);

        // A POST whose form body comes from getParams below.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Clearing first makes a refresh replace old rows rather than append to them;
                // notifying at once keeps the adapter from holding positions past the emptied
                // list.
                itemList.clear();
                adapter.notifyDataSetChanged();

                try {

                    JSONObject object = new JSONObject(response);
                    // getBoolean throws JSONException if the key is missing or not a boolean,
                    // which leads to onFailed(2).
                    boolean error = object.getBoolean(getString(R.string.post_error));

                    if (!error) {

                        JSONArray result = object.getJSONArray("data");

                        // Each element of "data" becomes one ContactItem. If an element lacks a
                        // field, getString throws and the loop stops; rows added before it stay in
                        // itemList, so onFailed(2) then shows those rows instead of the
                        // invalid-data message.
                        for (int i = 0, length = result.length(); i < length; i++) {

                            JSONObject contactObject = result.getJSONObject(i);

                            ContactItem item = new ContactItem();
                            item.setName(contactObject.getString(getString(R.string.EmployeName)));
                            // These contacts have no details text, so that line of the dialog is
                            // blank.
                            item.setDetails("");
                            item.setPhone(contactObject.getString(getString(R.string.CellNo)));
                            item.setEmail(contactObject.getString(getString(R.string.CompanyEmail)));

                            itemList.add(item);
                        }

                        // An empty "data" array shows the empty-contacts state. Otherwise the
                        // blank message and 0 image are passed only because updateViews ignores
                        // them when rows exist.
                        if (itemList.isEmpty())
                            updateViews(getString(R.string.error_empty_contacts), R.drawable.ic_empty_list);
                        else
                            updateViews("", 0);
                    } else {
                        // The server answered with its error flag set to true.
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

                // Called by Volley for timeouts, connection failures and error status codes, after
                // its retries are used up.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The body has a single form field whose key comes from a string resource and
                // whose value is "contacts".
                params.put(getString(R.string.post_request), "contacts");
                return params;
            }
        };

        // 30000 ms initial timeout, with the library's default retry count and backoff multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // Queued on the app-wide request queue; Volley delivers both listeners on the main thread,
        // so they may touch views and itemList.
        ApplicationRequest.getInstance(getActivity()).addToRequestQueue(request);
    }


    /**
     * 1 - server reported an error, 2 - response could not be parsed, otherwise - request failed.
     */
    private void onFailed(int failureCode) {

        // 1 and 2 get their own messages; any other code, such as 3 from the error listener, shows
        // the connection-failure message.
        if (failureCode == 1) {
            updateViews(getString(R.string.error_result_with_error), R.drawable.ic_wrong_data);
        } else if (failureCode == 2) {
            updateViews(getString(R.string.error_invalid_data), R.drawable.ic_invalid_data);
        } else {
            updateViews(getString(R.string.error_connection_request_failed), R.drawable.ic_connection_break);
        }
    }


    private void updateViews(String errorMessage, int image) {

        // Stops the spinner on every outcome, including the offline path, where no request was
        // made.
        swipeRefreshLayout.setRefreshing(false);

        // The message and image are used only when there are no rows; with rows the panel is
        // hidden and the arguments are ignored.
        if (itemList.isEmpty()) {
            tvEmptyMessage.setText(errorMessage);
            ivEmptyImage.setImageResource(image);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            llEmptyState.setVisibility(View.GONE);
            // Draws the rows added by the parsing loop, which added items without notifying.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * position comes from the adapter; itemList.get throws IndexOutOfBoundsException if it is
     * outside the list.
     */
    private void onContact(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ContactItem contactItem = itemList.get(position);

        // Inflated with a null parent because the dialog supplies the parent when setView attaches
        // it.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_contact_details, null);

        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvDetails = view.findViewById(R.id.tv_details);
        TextView tvPhone = view.findViewById(R.id.tv_phone);
        TextView tvEmail = view.findViewById(R.id.tv_email);

        // Held in final locals so the anonymous click listeners below can capture them.
        final String phoneNumber = contactItem.getPhone();
        final String emailAddress = contactItem.getEmail();

        tvName.setText(contactItem.getName());
        tvDetails.setText(contactItem.getDetails());
        tvPhone.setText(phoneNumber);
        tvEmail.setText(emailAddress);

        builder.setView(view);

        final Dialog dialog = builder.create();
        // The listeners are attached right after show in the same main-thread pass, so no tap can
        // reach the fields before they are wired.
        dialog.show();

        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it does
                // not place the call.
                intent.setData(Uri.parse("tel:" + phoneNumber));

                // resolveActivity returns null when no app can handle the intent, and skipping
                // startActivity then avoids ActivityNotFoundException. The dialog is closed either
                // way.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }

                dialog.dismiss();
            }
        });


        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the
                // recipient goes in EXTRA_EMAIL as a one-element array.
                intent.setData(Uri.parse("mailto:"));

                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");

                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }

                dialog.dismiss();
            }
        });


    }

    @Override
    public void onClick(int position) {
        // Row taps from the adapter open the details dialog for that position.
        onContact(position);
    }

    @Override
    public void onRefresh() {
        // Runs the same request; its response clears the list before refilling it.
        sendHttpsRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending request so its callback does not run once the fragment is detached.
        ApplicationRequest.getInstance(activity).cancelPendingRequests(TAG);
    }
}
