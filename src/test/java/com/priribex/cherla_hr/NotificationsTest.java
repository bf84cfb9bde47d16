/*
 * Covers push handling from delivery to screen. receive() passes a RemoteMessage to
 * AppMessagingService and reads the notification it posts under
 * NotificationUtils.ID_SMALL_NOTIFICATION. That notification's content intent shows which screen a
 * tap opens, chosen by the message's "code" data entry. Messages are also stored, and
 * MainActivity's notifications tab lists them once its load settles, so tests receive messages
 * before or while that tab is open. One test toggles the vibration and tone switches in
 * SettingsActivity and checks the channel, vibrator and media player for each combination.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.priribex.cherla_hr.ui.common.AchievementActivity;
import com.priribex.cherla_hr.ui.common.AdvanceActivity;
import com.priribex.cherla_hr.ui.common.AppraisalActivity;
import com.priribex.cherla_hr.ui.common.EarnActivity;
import com.priribex.cherla_hr.ui.common.MainActivity;
import com.priribex.cherla_hr.ui.common.SettingsActivity;
import com.priribex.cherla_hr.ui.common.SuggestionActivity;
import com.priribex.cherla_hr.ui.common.fragment.NotificationFragment;
import com.priribex.cherla_hr.ui.marketing.MeetingListActivity;
import com.priribex.cherla_hr.utils.AppMessagingService;
import com.priribex.cherla_hr.utils.NotificationUtils;
import com.priribex.cherla_hr.utils.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Uses PortalTest for sign-in, the per-test portal, and the view helpers rows, text, open and
 * idleUntil.
 */
public class NotificationsTest extends PortalTest {

    /** Delivers a push message to the app's messaging service and returns the notification it shows. */
    private static Notification receive(String title, String body, Map<String, String> data) {
        // setupService creates and starts the service. The notification is read straight after
        // without idling, so posting happens within onMessageReceived.
        Robolectric.setupService(AppMessagingService.class).onMessageReceived(new RemoteMessage(title, body, data));
        // Every message posts under the same id, so a later notification replaces the earlier one
        // and this reads the newest.
        Notification notification = notifications().getNotification(NotificationUtils.ID_SMALL_NOTIFICATION);
        assertNotNull("no notification shown", notification);
        return notification;
    }

    private static Map<String, String> code(String code) {
        // Data map with only the entry that selects the screen a tap opens.
        return Collections.singletonMap("code", code);
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intent a tap on the notification starts. */
    private static Intent tapIntent(Notification notification) {
        // Reads the intent saved in the PendingIntent, which is what a tap would launch, without
        // firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Opens the notifications tab of MainActivity and waits for the stored list to load. */
    private static NotificationFragment openNotificationsTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.vp_content)).setCurrentItem(1);
        // Page 1 of the pager holds the notifications tab. Its fragment is then found among those
        // the manager holds.
        NotificationFragment fragment = (NotificationFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NotificationFragment).findFirst().orElse(null);
        assertNotNull(fragment);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipeRefreshLayout);
        // Loaded means refreshing has stopped and either rows or the empty state show.
        idleUntil(() -> !swipe.isRefreshing() && (list(fragment).getAdapter().getItemCount() > 0
                || fragment.getView().findViewById(R.id.ll_empty_state).getVisibility() == View.VISIBLE));
        return fragment;
    }

    private static RecyclerView list(NotificationFragment fragment) {
        // Returns the list without laying it out. rows() does the layout when row views are
        // needed.
        return fragment.getView().findViewById(R.id.rv_list);
    }

    @Test
    public void messageIsStoredListedAndShownAsNotificationThatOpensItsScreen() {
        signIn("105");
        Notification shown = receive("Appraisal due", "Submit your self appraisal", code("3"));

        // Plain messages go to the simple channel, with title and body taken from the message.
        assertEquals(NotificationUtils.SIMPLE_CHANNEL_ID, shown.getChannelId());
        assertEquals("Appraisal due", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Submit your self appraisal", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Code 3 opens AppraisalActivity.
        assertEquals(AppraisalActivity.class.getName(), tapIntent(shown).getComponent().getClassName());

        MainActivity main = open(MainActivity.class, null);
        NotificationFragment fragment = openNotificationsTab(main);
        RecyclerView rv = list(fragment);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rows(rv, R.id.rv_list).get(0);
        assertEquals("Appraisal due", text(row, R.id.tv_title));
        assertEquals("Submit your self appraisal", text(row, R.id.tv_body));
        // Shown as "Just now" because the message was stored moments before.
        assertEquals("Just now", text(row, R.id.tv_time));

        // Tapping the stored row opens the same screen as tapping the notification.
        row.performClick();
        assertEquals(AppraisalActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullRefreshListsNewestFirst() {
        signIn("105");
        receive("First", "one", code("1"));
        MainActivity main = open(MainActivity.class, null);
        NotificationFragment fragment = openNotificationsTab(main);
        assertEquals(1, list(fragment).getAdapter().getItemCount());

        // Received after the tab has loaded, so only a refresh brings it in.
        receive("Second", "two", code("7"));
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipeRefreshLayout);
        // The spinner is set as a pull gesture would set it, so its going off means the reload has
        // finished.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        idleUntil(() -> !swipe.isRefreshing());
        RecyclerView rv = list(fragment);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Newest first: the later message takes row 0.
        assertEquals("Second", text(rows(rv, R.id.rv_list).get(0), R.id.tv_title));
        assertEquals("First", text(rows(rv, R.id.rv_list).get(1), R.id.tv_title));
    }

    @Test
    public void refreshLeavesTheShownListAloneUntilItsResultReachesTheMainThread() {
        signIn("105");
        receive("First", "one", code("1"));
        NotificationFragment fragment = openNotificationsTab(open(MainActivity.class, null));
        receive("Second", "two", code("7"));
        List<Runnable> work = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the test runs the background step itself.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        fragment.onRefresh();
        // Only the posting of the result to the main looper remains, so the adapter must still
        // show the old single row.
        work.get(0).run(); // the reload's worker step
        assertEquals(1, list(fragment).getAdapter().getItemCount());
        // Idling the main looper delivers the result, and the second message then shows.
        idleUntil(() -> list(fragment).getAdapter().getItemCount() == 2);
    }

    @Test
    public void emptyListShowsMessage() {
        signIn("105");
        NotificationFragment fragment = openNotificationsTab(open(MainActivity.class, null));
        // A fresh sign-in has no stored messages, so the tab settles on its empty state with the
        // empty-notifications text.
        assertEquals(0, list(fragment).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ll_empty_state).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_notifications_msg),
                ((TextView) fragment.getView().findViewById(R.id.tv_empty_message)).getText().toString());
    }

    @Test
    public void settingsTurnVibrationAndSoundOnAndOff() {
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Registers the default notification sound with a 500 ms duration so ShadowMediaPlayer can
        // prepare it. The listener records each player the app creates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

        // Both off (as installed): silent, also on the channel, which would otherwise sound on its own.
        receive("Leave", "applied", code("7"));
        // The channel exists after the first message. With both settings off, it has no sound and
        // no vibration.
        NotificationChannel channel = notifications().getNotificationChannels().stream()
                .filter(c -> c.getId().equals(NotificationUtils.SIMPLE_CHANNEL_ID)).findFirst().get();
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        assertNull(vibrator.getPattern());
        assertTrue(players.isEmpty());

        // Each click on a switch toggles its setting, and the next message reads the new value.
        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.sw_vibrate).performClick();
        receive("Leave", "approved", code("7"));
        // Vibration on and tone off: the vibrator runs the app's pattern and no player is created.
        assertArrayEquals(SettingsUtils.VIBRATE_PATTERN, vibrator.getPattern());
        assertTrue(players.isEmpty());

        settings.findViewById(R.id.sw_vibrate).performClick();
        settings.findViewById(R.id.sw_notification_tone).performClick();
        ((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        // The vibrator was cancelled just before, so isVibrating reflects only this message.
        // Vibration is back off and the tone is on.
        receive("Leave", "rejected", code("7"));
        assertFalse(vibrator.isVibrating());
        // The last player created is the one for this message, and it must be started.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void codesWithoutScreenOpenMainActivity() {
        signIn("105");
        // No such code, a non-numeric code and a data-only message without a code.
        assertEquals(MainActivity.class.getName(), tapIntent(receive("Topic", "news", code("11"))).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tapIntent(receive("Odd", "code", code("x"))).getComponent().getClassName());
        // Even a message with no title, body or data posts a notification and is stored.
        assertEquals(MainActivity.class.getName(), tapIntent(receive(null, null, null)).getComponent().getClassName());

        MainActivity main = open(MainActivity.class, null);
        RecyclerView rv = list(openNotificationsTab(main));
        // All three messages are listed.
        assertEquals(3, rv.getAdapter().getItemCount());
        View dataOnly = rows(rv, R.id.rv_list).get(0);
        // Newest first, so the data-only message is row 0, and its missing title shows as empty
        // text.
        assertEquals("", text(dataOnly, R.id.tv_title));
        dataOnly.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plainScreensOpenedByTheirCodes() {
        // Each entry holds a code, the screen it opens, and the toolbar title that screen must
        // show. The loop runs without signing in.
        Object[][] screens = {{"1", AchievementActivity.class, R.string.title_achievement},
                {"2", AdvanceActivity.class, R.string.title_advance}, {"3", AppraisalActivity.class, R.string.title_appraisal},
                {"5", EarnActivity.class, R.string.title_earn}, {"9", SuggestionActivity.class, R.string.title_suggestion}};
        for (Object[] screen : screens) {
            // Every code gets a fresh message, whose notification replaces the previous one.
            Intent tap = tapIntent(receive("t", "b", code((String) screen[0])));
            assertEquals(((Class<?>) screen[1]).getName(), tap.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = Robolectric.buildActivity((Class<AppCompatActivity>) screen[1], tap).setup().get();
            // The screen built from the tap intent shows its own title.
            assertEquals(activity.getString((Integer) screen[2]), activity.getSupportActionBar().getTitle().toString());
            // The Up arrow finishes the screen.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void meetingReminderListsSignedInSalesmansMeetings() {
        signIn("105");
        // Code 14 opens the meeting list for the signed-in salesman.
        Intent tap = tapIntent(receive("Meeting", "reminder", code("14")));
        assertEquals(MeetingListActivity.class.getName(), tap.getComponent().getClassName());
        MeetingListActivity meetings = Robolectric.buildActivity(MeetingListActivity.class, tap).setup().get();
        RecyclerView rv = meetings.findViewById(R.id.rv_list);
        // Waits until either rows or the empty state show, so an empty answer fails on the count
        // below instead of timing out.
        idleUntil(() -> rv.getAdapter().getItemCount() > 0
                || meetings.findViewById(R.id.ll_empty_state).getVisibility() == View.VISIBLE);
        // Visits 3, 4 (today) and 5 (tomorrow) are still scheduled for 105.
        assertEquals(3, rv.getAdapter().getItemCount());
        // Rows are in visit order: today's first visit opens the list, and tomorrow's visit closes
        // it.
        assertEquals("Sunrise Traders", text(rows(rv, R.id.rv_list).get(0), R.id.tv_name));
        assertEquals("Lakshmi Textiles", text(rows(rv, R.id.rv_list).get(2), R.id.tv_name));
    }
}
