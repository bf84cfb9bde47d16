/*
 * Loads and shows a technician's dashboard: total, pending and closed ticket counts, the
 * technician's points, and a name with points for month, week and day. onStart posts a "dashboard"
 * request for the employee ID taken from the arguments or from AccountUtils. On a reply whose
 * error flag is false, the values are parsed into fields and onSuccess copies them into the text
 * views. Every failure is reported as an error toast and leaves the views as they were. Requests
 * carry this class's tag and are cancelled in onStop, so each new start sends a fresh request.
 */
package com.priribex.cherla_hr.ui.technician.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianHomeFragment extends Fragment {

    /**
     * Used by onStop to cancel only this fragment's pending dashboard request.
     */
    private static final String TAG = TechnicianHomeFragment.class.getSimpleName();

    private Activity activity;
    private String employeeID;

    private TextView tvTotalTicket;
    private TextView tvPendingTicket;
    private TextView tvClosedTicket;
    private TextView tvPoint;

    private TextView tvEmpNameM;
    private TextView tvEmpNameW;
    private TextView tvEmpNameD;

    private TextView tvEmpPointsM;
    private TextView tvEmpPointsW;
    private TextView tvEmpPointsD;

    /**
     * These fields hold the parsed values until onSuccess writes them to the views.
     */
    private int totalTicket;
    private int pendingTicket;
    private int closedTicket;
    private int points;

    /**
     * The M, W and D fields hold the names and points read from the month, week and day objects of
     * the reply.
     */
    private String empNameM;
    private String empNameW;
    private String empNameD;

    private int empPointsM;
    private int empPointsW;
    private int empPointsD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_technician_home, container, false);
        activity = getActivity();

        // Arguments take priority; the stored account is read only when no bundle was passed.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            employeeID = bundle.getString(getString(R.string.param_employee_id));
        } else {
            getSharedPreference();
        }

        initializeViews(rootView);

        return rootView;
    }

    private void initializeViews(View rootView) {
        tvTotalTicket = rootView.findViewById(R.id.tv_total_ticket);
        tvPendingTicket = rootView.findViewById(R.id.tv_pending_ticket);
        tvClosedTicket = rootView.findViewById(R.id.tv_closed_ticket);
        tvPoint = rootView.findViewById(R.id.tv_point);

        tvEmpNameM = rootView.findViewById(R.id.tv_emp_name_m);
        tvEmpNameW = rootView.findViewById(R.id.tv_emp_name_w);
        tvEmpNameD = rootView.findViewById(R.id.tv_emp_name_d);

        tvEmpPointsM = rootView.findViewById(R.id.tv_emp_points_m);
        tvEmpPointsW = rootView.findViewById(R.id.tv_emp_points_w);
        tvEmpPointsD = rootView.findViewById(R.id.tv_emp_points_d);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with the cancel in onStop, this refreshes the dashboard each time the fragment
        // becomes visible.
        sendHttpsRequest();
    }

    private void sendHttpsRequest() {
        // When offline, only a toast appears and the numbers already on screen stay.
        if (!NetworkUtils.isConnected(activity)) {
            String error = getString(R.string.error_no_internet_connection);
            ToastMessage.onToast(activity, error, ToastMessage.ERROR);
            return;
        }

        String url = getString(R.string.technician_url);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply that is not a JSON object, or one that lacks any key read
                            // below, throws JSONException and is reported as invalid data.
                            JSONObject object = new JSONObject(response);
                            // When this flag is true, nothing is updated and a toast tells of it.
                            boolean error = object.getBoolean(getString(R.string.post_error));
                            if (!error) {
                                // Fields are assigned one at a time, so a JSONException partway
                                // through leaves some of them updated. onSuccess is skipped in
                                // that case, and the screen keeps its old text.
                                totalTicket = object.getInt(getString(R.string.post_total_ticket));
                                pendingTicket = object.getInt(getString(R.string.post_pending_ticket));
                                closedTicket = object.getInt(getString(R.string.post_closed_ticket));
                                points = object.getInt(getString(R.string.post_points));

                                // Each period object holds a name and a points value, read with
                                // the same points key as the technician's own total.
                                JSONObject objM = object.getJSONObject(getString(R.string.post_month));
                                empNameM = objM.getString(getString(R.string.post_name));
                                empPointsM = objM.getInt(getString(R.string.post_points));

                                JSONObject objW = object.getJSONObject(getString(R.string.post_week));
                                empNameW = objW.getString(getString(R.string.post_name));
                                empPointsW = objW.getInt(getString(R.string.post_points));

                                JSONObject objD = object.getJSONObject(getString(R.string.post_day));
                                empNameD = objD.getString(getString(R.string.post_name));
                                empPointsD = objD.getInt(getString(R.string.post_points));

                                // The views are written only after every value has parsed.
                                onSuccess();
                            } else {
                                String message = getString(R.string.error_result_with_error);
                                ToastMessage.onToast(activity, message, ToastMessage.ERROR);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String error = getString(R.string.error_invalid_data);
                            ToastMessage.onToast(activity, error, ToastMessage.ERROR);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including a timeout after the retries, gives the same
                // connection-failed toast.
                String errorMsg = getString(R.string.error_connection_request_failed);
                ToastMessage.onToast(activity, errorMsg, ToastMessage.ERROR);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // This value selects the summary on the technician URL that the ticket lists also
                // use.
                params.put(getString(R.string.post_request), "dashboard");
                params.put(getString(R.string.post_employee_id), employeeID);
                return params;
            }
        };

        // Allows 30000 ms per attempt, with Volley's default retry count and backoff multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,    // 30 seconds
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // Add Request to the Request Queue
        ApplicationRequest.getInstance(activity).addToRequestQueue(request);
    }

    private void onSuccess() {
        // The counts go through String.valueOf, because setText with an int treats it as a string
        // resource ID.
        tvTotalTicket.setText(String.valueOf(totalTicket));
        tvPendingTicket.setText(String.valueOf(pendingTicket));
        tvClosedTicket.setText(String.valueOf(closedTicket));
        tvPoint.setText(String.valueOf(points));

        tvEmpNameM.setText(empNameM);
        tvEmpPointsM.setText(String.valueOf(empPointsM));
        tvEmpNameW.setText(empNameW);
        tvEmpPointsW.setText(String.valueOf(empPointsW));
        tvEmpNameD.setText(empNameD);
        tvEmpPointsD.setText(String.valueOf(empPointsD));
    }

    /**
     * Used only when the fragment was created without arguments.
     */
    private void getSharedPreference() {
        employeeID = AccountUtils.getEmployeeId(activity);
    }

    @Override
    public void onStop() {
        // Cancels the request if the fragment stops before the reply arrives, and onStart sends a
        // new one when it comes back.
        super.onStop();
        ApplicationRequest.getInstance(activity).cancelPendingRequests(TAG);
    }
}
