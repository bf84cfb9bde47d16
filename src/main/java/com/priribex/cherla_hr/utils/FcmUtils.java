/*
 * Subscribes this device to the news and events Firebase Cloud Messaging topics, logging instead
 * of throwing if getting the instance or subscribing fails.
 */
package com.priribex.cherla_hr.utils;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Manages subscriptions to Firebase notification topics
 */

public class FcmUtils {
    private static final String TAG = FcmUtils.class.getSimpleName();

    private static final String TOPIC_NEWS = "news";
    private static final String TOPIC_EVENTS = "events";

    public static void subscribeTopics() {
        // Only exceptions thrown directly by these calls are caught; subscribeToTopic returns a
        // Task whose later outcome is not checked here.
        try {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

            firebaseMessaging.subscribeToTopic(TOPIC_NEWS);

            firebaseMessaging.subscribeToTopic(TOPIC_EVENTS);

        } catch (Throwable throwable) {
            Log.e(TAG, "Exception updating conference message cards subscription.", throwable);
        }
    }

}
