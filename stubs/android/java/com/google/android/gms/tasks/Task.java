/*
 * Stand-in for Google Play services tasks: Task, here always complete with a result. Success
 * listeners are called on the main thread, after the call that adds them has returned, as the
 * real task does.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        deliver(listener);
        return this;
    }

    /**
     * The real task drops the listener when the activity stops; this one calls it regardless.
     */
    public Task<TResult> addOnSuccessListener(Activity activity,
                                              OnSuccessListener<? super TResult> listener) {
        deliver(listener);
        return this;
    }

    private void deliver(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }
}
