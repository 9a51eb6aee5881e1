/*
 * Robolectric tests of the periodic message check. A broadcast to MessageReceiver should leave a
 * pending job for MessageService. runCheck instead calls the service's work method directly, so
 * the check fetches messages.blm from a local ListenerServer, posts a notification for each recent
 * unread message, adds their ids to the read set in the default shared preferences and sets one
 * alarm for the next check. The notifications' tap intents are then fed to ListenerActivity to see
 * what each tap opens. Each test gets a fresh temporary folder, and the server is stopped after
 * it.
 */
package com.priviria.listener.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.priviria.listener.R;
import com.priviria.listener.ui.ListenerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import stubs.ListenerServer;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    /**
     * A day in milliseconds, kept as a long because daysAgo(31) multiplies out to 2,678,400,000,
     * which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ListenerServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static String daysAgo(int days) {
        // Gives the yyyyMMdd date that the message lines carry, in the default time zone; for
        // example, 31 days before now for a message that should count as too old.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - days * DAY));
    }

    /** Runs one check as the job scheduler would, and returns how far ahead the next one is set. */
    private long runCheck() {
        long before = System.currentTimeMillis();
        // Calling onHandleWork directly runs the whole check synchronously on the test thread, so
        // its effects can be asserted as soon as it returns.
        Robolectric.setupService(MessageService.class).onHandleWork(new Intent(context, MessageReceiver.class));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // each check replaces the pending one
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The delay is measured from just before the check, so it also includes the check's own
        // running time; callers allow a minute of slack for this.
        return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - before;
    }

    @Test
    public void broadcastLeavesMessageJobPending() throws Exception {
        // each test has a new application, as a new process would: empty JobIntentService's
        // per-process cache, which still holds an earlier test's job scheduler
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so reflection is needed to reach it, and get(null)
        // reads it without an instance.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();

        context.sendBroadcast(new Intent(context, MessageReceiver.class));
        // Idling the main looper delivers the broadcast to the receiver, which enqueues the job.
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver is expected to enqueue under job id 1001; any other id leaves this null and
        // fails the next line.
        JobInfo job = shadowOf((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1001);
        assertEquals(MessageService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void checkPostsNewRecentMessagesOnceAndTheirTapsOpenTheApp() throws Exception {
        // Each line is id#title#url#yyyyMMdd. Message 2 has an empty url, message 3 is 31 days
        // old, and message 4 is marked read below, so only messages 1 and 2 should be posted.
        Files.write(new File(folder.getRoot(), "messages.blm").toPath(), ("1#With a link#https://localhost:8443/news/1#" + daysAgo(0) + "\n"
                + "2#Without a link##" + daysAgo(1) + "\n"
                + "3#Too old#https://localhost:8443/news/3#" + daysAgo(31) + "\n"
                + "4#Already read##" + daysAgo(0) + "\n").getBytes(StandardCharsets.UTF_8));
        server = new ListenerServer(folder.getRoot(), context.getString(R.string.username), context.getString(R.string.password)).start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("key_setting_read_message_ids", Collections.singleton("4")).apply();

        long ahead = runCheck();

        assertEquals(2, notifications.size());
        // The check is expected to post message 1 under id -2 and message 2 under id -3.
        Notification withLink = notifications.getNotification(-2);
        Notification withoutLink = notifications.getNotification(-3);
        assertEquals("With a link", withLink.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.read_in_site), withLink.actions[0].title.toString());
        assertEquals(context.getString(R.string.open), withoutLink.actions[0].title.toString());
        // The posted ids 1 and 2 join the earlier 4, while message 3 is skipped as too old and is
        // not recorded.
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "4")), PreferenceManager.getDefaultSharedPreferences(context).getStringSet("key_setting_read_message_ids", null));
        // After a successful fetch, the next check is about six hours away.
        assertTrue(Math.abs(ahead - 6 * 60 * 60 * 1000) < 60 * 1000);

        ActivityController<ListenerActivity> tapped = Robolectric.buildActivity(ListenerActivity.class).setup();
        ListenerActivity activity = tapped.get();
        // A tap delivered to a running activity should cancel its notification, and for a message
        // without a link nothing is started.
        tapped.newIntent(shadowOf(withoutLink.contentIntent).getSavedIntent());
        assertNull(notifications.getNotification(-3));
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapped.newIntent(shadowOf(withLink.contentIntent).getSavedIntent());
        assertNull(notifications.getNotification(-2));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The article opens with #articleStart added to the message's url.
        assertEquals("https://localhost:8443/news/1#articleStart", view.getDataString());
        // a tap that starts the app opens the article once, not again when the screen is recreated
        ActivityController<ListenerActivity> started = Robolectric.buildActivity(ListenerActivity.class, shadowOf(withLink.contentIntent).getSavedIntent()).setup();
        assertEquals(view.getDataString(), shadowOf(started.get()).getNextStartedActivity().getDataString());
        started.recreate();
        assertNull(shadowOf(started.get()).getNextStartedActivity());

        // Both notifications were cancelled by the taps, and ids 1, 2 and 4 are now read, so the
        // second check posts nothing.
        runCheck();
        assertEquals(0, notifications.size());
    }

    @Test
    public void offlineCheckFetchesNothingAndRetriesInHalfAnHour() {
        // With no active network info, the device looks offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        long ahead = runCheck();

        assertEquals(0, notifications.size());
        // When offline, the next check is set about 30 minutes ahead instead of six hours.
        assertTrue(Math.abs(ahead - 30 * 60 * 1000) < 60 * 1000);
    }
}
