/*
 * Polls the server for short messages, turns each new one into a notification, then schedules its
 * own next run. Work arrives through startMessageWork; onHandleWork calls fetchMessages when
 * online and then sets an alarm whose broadcast reaches MessageReceiver and so comes back here,
 * forming a repeating cycle. fetchMessages keeps the ids it has already notified in default
 * SharedPreferences, so a recorded message is not shown again. Notification ids and PendingIntent
 * request codes are derived from the message id, which lets ListenerActivity cancel the same
 * notification later.
 */
package com.priviria.listener.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.priviria.listener.R;
import com.priviria.listener.ui.ListenerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class MessageService extends JobIntentService {

    /**
     * Parses date with the given SimpleDateFormat pattern in the default locale and time zone; on
     * a ParseException it prints the trace and returns null instead of throwing.
     */
    private static Date parseDate(String date, String dateFormat) {
        Date result;
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);

        try {
            result = df.parse(date);
        } catch (ParseException ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Entry point used by MessageReceiver: queues workIntent for onHandleWork. JobIntentService
     * expects one job id per service class, so 1001 must stay the same on every call.
     */
    public static void startMessageWork(Context context, Intent workIntent){
        MessageService.enqueueWork(context, MessageService.class, 1001, workIntent);
    }

    /**
     * Counts the device as online when there is an active network that is connected or still
     * connecting; no active network means offline.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Downloads messages.blm with HTTP Basic authentication and posts one notification per line
     * that is recent and not yet recorded. Each line holds '#'-separated fields: id, title, link
     * and a yyyyMMdd creation date. An exception from any line is logged by the catch below and
     * ends processing of the remaining lines, while ids recorded so far stay saved.
     */
    private void fetchMessages() {
        HttpsURLConnection urlConnection = null;
        InputStream in = null;

        try {
            // The server_address resource is joined directly to the file name, so it needs its own
            // trailing '/'.
            URL url = new URL(getBaseContext().getString(R.string.server_address) + "messages.blm");
            urlConnection = (HttpsURLConnection) url.openConnection();

            String userData = getString(R.string.username) + ":" + getString(R.string.password);
            // Credentials come from string resources; NO_WRAP keeps the Base64 value on one line,
            // as a header value must be.
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userData.getBytes(), Base64.NO_WRAP));

            urlConnection.connect();

            // Only a 200 response is read; any other status ends the fetch with nothing notified
            // and nothing logged.
            if (urlConnection.getResponseCode() == 200) {
                urlConnection.getContentLength();
                in = urlConnection.getInputStream();

                // Decoded with the platform default charset, which is UTF-8 on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("#");
                    String strId = parts[0];
                    String strTitle = parts[1];
                    String strLink = parts[2];
                    // An empty third field, as in "5#Title##yyyyMMdd", makes noLink true, which
                    // switches both the tap target and the action button to the plain open intent.
                    boolean noLink = !(strLink != null && !strLink.isEmpty());

                    // The date parses to local midnight of that day, so the age check below
                    // measures from the start of the creation day.
                    Date createdDate = parseDate(parts[3], "yyyyMMdd");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

                    //check if message is older than 30 days
                    if ((System.currentTimeMillis() - createdDate.getTime()) > 2592000000l) {
                        // Reached when the age exceeds 30 × 24 × 3600 × 1000 = 2,592,000,000 ms;
                        // such a message is neither notified nor added to the stored ids.
                        continue;
                    }

                    // The stored set holds ids already turned into notifications, not ids the user
                    // opened; it is null until the first id is saved.
                    Set<String> readMessageIds = preferences.getStringSet("key_setting_read_message_ids", null);

                    //check if message has been read already
                    if (readMessageIds != null && readMessageIds.contains(strId)) {
                        continue;
                    }

                    // Two explicit intents to ListenerActivity carry the message id; the link
                    // variant also carries the article URL, which handleOpenIntent opens in a
                    // browser.
                    Intent openIntent = new Intent("com.priviria.listener.OPEN");
                    openIntent.setClass(getBaseContext(), ListenerActivity.class);
                    openIntent.setFlags(0);
                    openIntent.putExtra("message_id", strId);
                    Intent readInSiteIntent = new Intent("com.priviria.listener.OPEN_LINK");
                    readInSiteIntent.setClass(getBaseContext(), ListenerActivity.class);
                    readInSiteIntent.setFlags(0);
                    readInSiteIntent.putExtra("message_id", strId);
                    readInSiteIntent.putExtra("article_link", strLink);
                    // Both PendingIntents use the request code -1 - id (id 7 gives -8) but differ
                    // in action, so the system keeps them apart; FLAG_UPDATE_CURRENT refreshes the
                    // extras when one for the same id already exists. A non-numeric id makes
                    // Integer.valueOf throw, ending the fetch through the catch below.
                    PendingIntent openPendingIntent = PendingIntent.getActivity(getBaseContext(), -1 - Integer.valueOf(strId), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent readInSitePendingIntent = PendingIntent.getActivity(getBaseContext(), -1 - Integer.valueOf(strId), readInSiteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
                    notificationStyle.bigText(strTitle);
                    Notification notification;
                    NotificationManager notificationManager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // From Android O (API 26) every notification must name a channel; the channel
                    // is created once with high importance and reused afterwards, and apart from
                    // setChannelId both branches build the same notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String CHANNEL_ID = "burevestnik_channel";
                        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                        if (channel == null) {
                            channel = new NotificationChannel(CHANNEL_ID, "\u0418\u0437\u0432\u0435\u0441\u0442\u0438\u044f \u043e\u0442 \u041f\u0440\u0438\u043c\u0435\u0440", NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(channel);
                        }
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                                .setContentTitle(getBaseContext().getString(R.string.app_title))
                                .setStyle(notificationStyle)
                                .setContentText(strTitle)
                                .setContentIntent(noLink ? openPendingIntent : readInSitePendingIntent)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setAutoCancel(true)
                                .setChannelId(CHANNEL_ID);
                        // The single action button repeats the content intent, labelled with
                        // R.string.open or R.string.read_in_site by the same noLink choice.
                        notification = notificationBuilder.addAction(R.drawable.ic_notification,
                                noLink ? getString(R.string.open) : getString(R.string.read_in_site),
                                noLink ? openPendingIntent : readInSitePendingIntent)
                                .build();
                    } else {
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                                .setContentTitle(getBaseContext().getString(R.string.app_title))
                                .setStyle(notificationStyle)
                                .setContentText(strTitle)
                                .setContentIntent(noLink ? openPendingIntent : readInSitePendingIntent)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setAutoCancel(true);
                        notification = notificationBuilder.addAction(R.drawable.ic_notification,
                                noLink ? getString(R.string.open) : getString(R.string.read_in_site),
                                noLink ? openPendingIntent : readInSitePendingIntent)
                                .build();
                    }

                    // Posted under the same -1 - id used for the request codes, the id
                    // ListenerActivity cancels when the message is opened; posting the same id
                    // again replaces the earlier notification.
                    notificationManager.notify(-1 - Integer.valueOf(strId), notification);

                    // The set returned by getStringSet must not be modified, so a copy is extended
                    // and written back. apply updates the in-memory preferences at once, so the
                    // next line's getStringSet already sees this id.
                    Set<String> newMessageIds;
                    if (readMessageIds != null) {
                        newMessageIds = new HashSet<>(readMessageIds);
                    } else {
                        newMessageIds = new HashSet<>();
                    }
                    newMessageIds.add(strId);

                    SharedPreferences.Editor preferenceEditor = preferences.edit();
                    preferenceEditor.putStringSet("key_setting_read_message_ids", newMessageIds);
                    preferenceEditor.apply();
                }
            }
        } catch (Exception ex) {
            // Logged under the tag MessageReceiver; the finally block still closes the stream and
            // the connection.
            Log.e("MessageReceiver", ex.getMessage(), ex);

        } finally {
            // A failure while closing is ignored so that disconnect below still runs.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    /* this exception cannot be handled so just ignore it */
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Runs on the JobIntentService worker thread for each queued intent; the intent's contents are
     * not used. fetchMessages catches its own errors, so an online run whose request failed still
     * waits the full 6 hours before the next check.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // next check in 6 hours after a fetch, in 30 minutes while offline
        if (isNetworkAvailable(getBaseContext())) {
            fetchMessages();
            calendar.add(Calendar.HOUR_OF_DAY, 6);
        } else {
            calendar.add(Calendar.MINUTE, 30);
        }

        Intent intentRec = new Intent(getBaseContext(), MessageReceiver.class);
        // A fixed request code -1 with the same explicit intent yields the same PendingIntent each
        // time, so AlarmManager replaces any earlier alarm instead of adding another, and only one
        // wake-up is pending at a time.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getBaseContext(), -1, intentRec, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time; API 23+ uses
        // setExactAndAllowWhileIdle so the alarm can fire while the device idles, API 19–22 uses
        // setExact, and older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

}
