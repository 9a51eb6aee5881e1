/*
 * Shows the episode list fetched from the server, starts episode downloads, and is the target of
 * the message notifications built by MessageService. Intents pass through onNewIntent, including
 * the launch intent on first creation, and open actions there go to handleOpenIntent, which opens
 * the article link and cancels the matching notification. onStart loads the list through an
 * AsyncTask while no adapter is set, and the retry button reruns the same load; each creation also
 * broadcasts to MessageReceiver to start a message check. requestDownload keeps the chosen episode
 * in a static field until the storage permission is granted.
 */
package com.priviria.listener.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.priviria.listener.R;
import com.priviria.listener.model.Episode;
import com.priviria.listener.service.MessageReceiver;
import com.priviria.listener.ui.episode.EpisodeAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class ListenerActivity extends AppCompatActivity {
    /**
     * Static so it outlives the permission request: requestDownload sets it, and startDownload
     * reads it either at once or from onRequestPermissionsResult.
     */
    private static Episode selectedEpisode = null;
    /**
     * Shared by the loading task, which creates and dismisses it, and onDestroy, which dismisses
     * and clears it.
     */
    private ProgressDialog progressDialog = null;

    private void openArticle(String link) {
        // The "#articleStart" fragment is appended to the link the notification carried, so the
        // browser opens at the anchor of that name.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "#articleStart")));
    }

    /**
     * A null or empty list only shows the retry button and leaves any existing adapter in place;
     * otherwise a new EpisodeAdapter replaces the list's content.
     */
    private void showEpisodes(ArrayList<Episode> episodes) {
        if (episodes == null || episodes.isEmpty()) {
            setRetryVisible(true);
        } else {
            ListView lvButtons = (ListView) findViewById(R.id.listButtons);
            EpisodeAdapter adapter = new EpisodeAdapter(this, episodes);
            lvButtons.setAdapter(adapter);
        }
    }

    private void setRetryVisible(boolean visible) {
        final Button retryButton = (Button) findViewById(R.id.buttonRetry);
        retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called for OPEN and OPEN_LINK. The link variant opens the article first; both then cancel
     * the notification with id -1 - message_id (message 7 gives -8), the id MessageService posted
     * it under.
     */
    private void handleOpenIntent(Intent newIntent) {
        Bundle bundle = newIntent.getExtras();
        if ("com.priviria.listener.OPEN_LINK".equals(newIntent.getAction())) {
            String strLink = bundle.getString("article_link");
            openArticle(strLink);
        }
        if (bundle != null) {
            String id = bundle.getString("message_id");
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(-1 - Integer.valueOf(id));
        }
    }

    private void handleReminderIntent(Intent newIntent) {
    }

    private void handleWidgetIntent(Intent newIntent) {
    }

    /**
     * Fetches episodes.lst in the background and shows it. Each line is split on '#'; the first
     * two fields and an optional third (empty when absent) go into an Episode numbered from 0 in
     * file order.
     */
    private void loadEpisodes() {
        AsyncTask<Void, Void, ArrayList<Episode>> task = new AsyncTask<Void, Void, ArrayList<Episode>>() {
            // Set on the UI thread in onPreExecute and read later by doInBackground and
            // onPostExecute; false means offline, so nothing is fetched.
            private boolean shouldFetch = false;

            @Override
            protected void onPreExecute() {
                // Online: a cancelable spinner shows while the fetch runs. Offline: only a toast,
                // and only if the activity's fragment manager is not destroyed.
                if (isNetworkAvailable()) {
                    shouldFetch = true;
                    progressDialog = new ProgressDialog(ListenerActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(getString(R.string.retrieving_episodes));
                    progressDialog.setMessage(getString(R.string.retrieving_episodes_wait));
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                } else {
                    if (ListenerActivity.this != null && !ListenerActivity.this.getSupportFragmentManager().isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ListenerActivity.this, R.string.retrieve_episodes_no_internet, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            protected ArrayList<Episode> doInBackground(Void... params) {
                ArrayList<Episode> episodes = null;
                HttpsURLConnection urlConnection = null;
                InputStream in = null;

                try {
                    if (shouldFetch) {
                        episodes = new ArrayList<>();

                        int index = 0;
                        URL url = new URL(getString(R.string.server_address) + "episodes.lst");
                        urlConnection = (HttpsURLConnection) url.openConnection();

                        String userData = getString(R.string.username) + ":" + getString(R.string.password);
                        urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userData.getBytes(), Base64.NO_WRAP));

                        urlConnection.connect();
                        // A non-200 status shows a toast and returns the still-empty list;
                        // onPostExecute then hides retry and hands the empty list to showEpisodes,
                        // which shows retry again, so the screen ends with retry visible and no
                        // no-episodes toast.
                        if (urlConnection.getResponseCode() == 200) {
                            in = urlConnection.getInputStream();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                String[] parts = line.split("#");
                                Episode episode = new Episode(index++, parts[0], parts[1], parts.length > 2 ? parts[2] : "");
                                episodes.add(episode);
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ListenerActivity.this, R.string.download_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    // Any exception turns the result into null, which onPostExecute reports with
                    // the no-episodes toast and the retry button.
                    Log.e("ListenerActivity", ex.getMessage(), ex);
                    episodes = null;
                } finally {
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

                return episodes;
            }

            // Runs on the UI thread. Offline gives only the retry button; a null result gives a
            // toast plus retry; a returned list hides retry and goes to showEpisodes.
            @Override
            protected void onPostExecute(ArrayList<Episode> episodes) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (shouldFetch) {
                    if (episodes != null) {
                        setRetryVisible(false);
                        showEpisodes(episodes);
                        return;
                    } else {
                        Toast.makeText(ListenerActivity.this, R.string.no_episodes_found, Toast.LENGTH_SHORT).show();
                    }
                }
                setRetryVisible(true);
            }
        };

        task.execute();
    }

    /**
     * Same rule as in MessageService: an active network that is connected or connecting counts as
     * online.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Saves to the public Downloads folder as "<app_name> - <title>.mp3", with the system download
     * notification kept after completion; selectedEpisode must be set before this runs.
     */
    private void startDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(selectedEpisode.getUrl()));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.app_name) + " - " + selectedEpisode.getTitle() + ".mp3");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);

        Toast.makeText(this, R.string.download_in_progress, Toast.LENGTH_LONG).show();
    }

    /**
     * Request code 1 is the value onRequestPermissionsResult checks; without
     * WRITE_EXTERNAL_STORAGE the download waits for that callback, otherwise it starts at once.
     */
    public void requestDownload(Episode episode) {
        selectedEpisode = episode;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            startDownload();
        }
    }

    /**
     * An explicit broadcast to MessageReceiver, which queues MessageService; that run also re-arms
     * the alarm, so each call reschedules the next periodic check.
     */
    public void triggerMessageCheck() {
        Intent broadcastIntent = new Intent(this, MessageReceiver.class);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated next.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listener);

        // The launch intent goes through the same routing as later intents, once: a recreated
        // activity does not handle it again. A message check runs on every creation.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
        triggerMessageCheck();
        setTitle(getString(R.string.app_title));
    }

    /**
     * Actions are matched ignoring case; REMINDER and WIDGET handlers do nothing, and any other or
     * null action is only stored. setIntent makes getIntent return this latest intent.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        String strAction = newIntent.getAction();

        if (strAction != null) {
            if (strAction.equalsIgnoreCase("com.priviria.listener.OPEN") || strAction.equalsIgnoreCase("com.priviria.listener.OPEN_LINK")) {
                handleOpenIntent(newIntent);
            } else if (strAction.equalsIgnoreCase("com.priviria.listener.REMINDER")) {
                handleReminderIntent(newIntent);
            } else if (strAction.equalsIgnoreCase("com.priviria.listener.WIDGET")) {
                handleWidgetIntent(newIntent);
            }
        }

        setIntent(newIntent);

        super.onNewIntent(newIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 from requestDownload is handled; an empty result array, as from an
        // interrupted request, or a denial starts nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            }
        }
    }

    /**
     * From API 24 (N) on the superclass is not called, so no view or fragment state is written to
     * outState here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog is not left on a destroyed window; clearing the field lets
        // onPostExecute skip it if the task finishes later.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The retry listener is attached again on every start.
        final Button retryButton = (Button) findViewById(R.id.buttonRetry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpisodes();
            }
        });

        ListView lvButtons = (ListView) findViewById(R.id.listButtons);
        // Loads only while the list has no adapter, so returning to a shown list does not refetch;
        // after an empty, failed or offline load no adapter is set, so each start tries again.
        if (lvButtons.getAdapter() == null) {
            loadEpisodes();
        }
    }

}
