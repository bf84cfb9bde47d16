package com.priribex.cherla_hr.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.data.db.AppDatabase;
import com.priribex.cherla_hr.data.db.DatabaseInitializer;
import com.priribex.cherla_hr.data.db.model.Notification;

import java.util.Map;

/**
 * Receives push messages. Each one is stored on the device for NotificationFragment and shown as a
 * system notification whose tap opens the screen NotificationUtils picks for its action code.
 */
public class AppMessagingService extends FirebaseMessagingService {

    private static final String TAG = AppMessagingService.class.getSimpleName();

    /**
     * Data key carrying the action code (see NotificationUtils.getActivityClass).
     */
    private static final String DATA_CODE = "code";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data-only message has no notification part; its title and body stay empty.
        String title = "";
        String body = "";
        if (remoteMessage.getNotification() != null) {
            title = emptyIfNull(remoteMessage.getNotification().getTitle());
            body = emptyIfNull(remoteMessage.getNotification().getBody());
        }

        int code = getCode(remoteMessage.getData());
        long time = System.currentTimeMillis();

        DatabaseInitializer.addNotification(AppDatabase.getAppDatabase(this),
                new Notification(title, body, code, time));

        showNotification(title, body, code);
    }

    private static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * A missing or non-numeric code gives 0, which opens MainActivity.
     */
    private int getCode(Map<String, String> data) {
        if (data == null || data.get(DATA_CODE) == null) {
            return 0;
        }
        try {
            return Integer.parseInt(data.get(DATA_CODE).trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid action code: " + data.get(DATA_CODE));
            return 0;
        }
    }

    private void showNotification(String title, String body, int code) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Channels exist only from Android O; creating an existing one again changes nothing.
        // From O the channel, not the notification, decides sound and vibration, and its settings
        // cannot change once created. It is made silent so that the app's settings decide below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NotificationUtils.SIMPLE_CHANNEL_ID,
                    getString(R.string.simple_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, NotificationUtils.getActivityClass(code));
        // Started from a service, outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NotificationUtils.SIMPLE_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        notificationManager.notify(NotificationUtils.ID_SMALL_NOTIFICATION, builder.build());

        // Played here rather than set on the builder, which drops both when a channel is given.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

        if (SettingsUtils.isVibrate(this)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(SettingsUtils.VIBRATE_PATTERN, -1, attributes);
            }
        }

        if (SettingsUtils.isNotificationTone(this)) {
            Ringtone ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.setAudioAttributes(attributes);
                ringtone.play();
            }
        }
    }
}
