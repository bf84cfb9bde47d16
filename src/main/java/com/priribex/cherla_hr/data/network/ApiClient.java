package com.priribex.cherla_hr.data.network;

import android.os.Handler;
import android.os.Looper;

import com.priribex.cherla_hr.utils.AppConstants;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance for the portal's API at {@link AppConstants#BASE_URL}.
 * Replies are converted from JSON with Gson.
 */
public class ApiClient {

    private static Retrofit retrofit = null;

    /**
     * Callbacks are delivered on the main thread, so callers may update views in them. Retrofit
     * does that by itself only when it detects an Android runtime, so the executor is set here.
     */
    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    // The constant starts with a space, which the URL must not have.
                    .baseUrl(AppConstants.BASE_URL.trim())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
