/*
 * Stand-in for Firebase Cloud Messaging: FirebaseMessagingService. A subclass overrides
 * onMessageReceived; a sender (for example a test) calls it with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for each message that arrives. The default does nothing.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
