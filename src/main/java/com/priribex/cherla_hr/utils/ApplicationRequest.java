package com.priribex.cherla_hr.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the application. The queue is built from the
 * application context, so it outlives the activities and fragments that add requests to it.
 */
public class ApplicationRequest {

    private static ApplicationRequest instance;

    private final Context appContext;
    private final RequestQueue requestQueue;

    private ApplicationRequest(Context appContext) {
        this.appContext = appContext;
        requestQueue = Volley.newRequestQueue(appContext);
    }

    /**
     * The queue is made on the first call. It is made again only if the application context is
     * no longer the one it was made from, which happens when a test host starts a new
     * application in the same process.
     */
    public static synchronized ApplicationRequest getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.requestQueue.stop();
            }
            instance = new ApplicationRequest(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Cancels every queued or running request that carries the tag. Callers tag their requests
     * with their own TAG before adding them.
     */
    public void cancelPendingRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }
}
