/*
 * Lets a user broadcast a titled message to the server. A tap on the send button triggers
 * validation, and that validation stores the text of both fields in the `title` and `description`
 * fields. `sendBroadcastMessage` then reads those stored values, so it must only run after
 * `isValid` has returned true. While the Retrofit call is in flight, the send button is swapped
 * for a progress bar. Every callback path swaps them back, and the result is reported with a
 * toast.
 */
package com.priribex.cherla_hr.ui.hr;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.data.network.ApiClient;
import com.priribex.cherla_hr.data.network.ApiInterface;
import com.priribex.cherla_hr.data.network.model.Response;
import com.priribex.cherla_hr.utils.AppConstants;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The activity is its own click listener. Only `btnSend` is registered in `initializeView`, so
 * `onClick` does not need to check which view was tapped.
 */
public class BroadcastNewsActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Debug Tag: Identify log message for debugging purpose
     */
    private static final String TAG = BroadcastNewsActivity.class.getSimpleName();


    /**
     * Title text taken from the {@code etTitle} widget
     */
    private String title;


    /**
     * Message text taken from the {@code etDescription} widget
     */
    private String description;


    /**
     * EditText for title
     */
    private EditText etTitle;


    /**
     * EditText for message
     */
    private EditText etDescription;


    /**
     * Button to send message
     */
    private Button btnSend;


    /**
     * Progress Indicator
     */
    private ProgressBar pbLoading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_news);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.broadcast_message);
        }
        initializeView();
    }


    /**
     * Initialize the view
     */
    private void initializeView() {
        etTitle = findViewById(R.id.et_title);
        etDescription = findViewById(R.id.et_description);
        btnSend = findViewById(R.id.btn_send);
        pbLoading = findViewById(R.id.pb_loading);
        btnSend.setOnClickListener(this);
    }


    /**
     * Read title and message from the input fields
     */
    private void getData() {
        // The text is not trimmed, so a title or description made only of spaces counts as
        // non-empty and passes validation.
        title = etTitle.getText().toString();
        description = etDescription.getText().toString();
    }


    /**
     * Validate user input
     * @return  true: Input is valid
     *          false: Input is invalid
     */
    private boolean isValid() {
        // Reading the fields here refreshes the stored values on every tap, so a send always uses
        // the text as it stood when the button was pressed.
        getData();

        // The title is checked first. If both fields are empty, only the empty-title toast
        // appears.
        if (title.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.error_empty_title), ToastMessage.ERROR);
            return false;
        }

        if (description.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.error_empty_description), ToastMessage.ERROR);
            return false;
        }

        return true;
    }


    /**
     * Invoke method to broadcast message
     *
     * @param view Button {@code btnSend}
     */
    @Override
    public void onClick(View view) {
        if (isValid()) {
            sendBroadcastMessage();
        }
    }


    /**
     * Send the broadcast message to the server
     */
    private void sendBroadcastMessage() {
        // Connectivity is checked before `isLoading(true)`. When offline, the send button stays
        // visible and nothing is enqueued.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this,
                    getString(R.string.error_no_internet_connection),
                    ToastMessage.ERROR);
            return;
        }

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        // Hiding the send button before enqueueing means it cannot be tapped again to start a
        // second broadcast while this one is pending.
        isLoading(true);
        Call<Response> call = apiService.broadcastMessage(AppConstants.REQUEST_BROADCAST, title, description);

        call.enqueue(new Callback<Response>() {

            @Override
            public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                // Both callbacks reset the loading state first, so the send button returns
                // whatever the outcome is.
                isLoading(false);
                Response postResponse = response.body();

                // Retrofit gives a null body for a non-success HTTP status or an empty reply. In
                // that case only the loading state is reset and no toast is shown.
                if (postResponse != null) {
                    if (!postResponse.isError()) {
                        // The inputs are cleared only when the server reports no error. After an
                        // error or failure, the user can resend without retyping.
                        etTitle.setText("");
                        etDescription.setText("");
                        ToastMessage.onToast(BroadcastNewsActivity.this, postResponse.getMessage(),
                                ToastMessage.SUCCESS);
                    } else {
                        ToastMessage.onToast(BroadcastNewsActivity.this, postResponse.getMessage(),
                                ToastMessage.ERROR);
                    }
                }
            }

            @Override
            public void onFailure(Call<Response> call, Throwable t) {
                isLoading(false);
                Log.e(TAG, t.toString());
                ToastMessage.onToast(BroadcastNewsActivity.this,
                        getString(R.string.error_connection_request_failed),
                        ToastMessage.ERROR);
            }
        });
    }


    /**
     * Toggle between the send button and the progress bar
     *
     * @param isLoading If true Make Progress bar visible otherwise GONE
     */
    private void isLoading(boolean isLoading) {
        // Exactly one of the send button and the progress bar is visible after each call.
        if (isLoading) {
            btnSend.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnSend.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
