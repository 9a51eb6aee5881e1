/*
 * Robolectric tests of the episode screen. serve writes episodes.lst into a fresh temporary folder
 * and starts a local ListenerServer on it, and launch builds ListenerActivity from the app's
 * launcher intent. setup() then completes the fetch, because the AsyncTask executor is replaced
 * before each test. The tests check the list rows, the toasts, the retry button and the
 * DownloadManager requests made when a row is tapped, both with and without the storage
 * permission. The server is stopped after each test.
 */
package com.priviria.listener.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.priviria.listener.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.ListenerServer;

@RunWith(RobolectricTestRunner.class)
public class ListenerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ListenerServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInPlace() {
        // the AsyncTask's background work runs where execute() is called, so each step finishes in turn
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The password is a parameter so that a test can start the server with one that differs from
     * the app's and have its requests refused.
     */
    private void serve(String episodes, String password) throws Exception {
        Files.write(new File(folder.getRoot(), "episodes.lst").toPath(), episodes.getBytes(StandardCharsets.UTF_8));
        server = new ListenerServer(folder.getRoot(), context.getString(R.string.username), password).start();
    }

    private ListenerActivity launch() {
        // Built from the package manager, this is the same intent a home-screen launcher would
        // send.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(ListenerActivity.class, launcher).setup().get();
    }

    private static boolean retryShown(ListenerActivity activity) {
        return activity.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE;
    }

    private static ListView list(ListenerActivity activity) {
        return (ListView) activity.findViewById(R.id.listButtons);
    }

    private ListenerActivity launchWithTwoEpisodes() throws Exception {
        // The first line has a description and the second has none, so the rows read One with
        // First talk on a second line, and plain Two.
        serve("One#https://localhost:8443/one.mp3#First talk\nTwo#https://localhost:8443/two.mp3\n", context.getString(R.string.password));
        return launch();
    }

    private static void tapRow(ListenerActivity activity, int row) {
        ListView list = list(activity);
        // getChildAt counts from the first visible row, which matches the row index here because
        // both rows fit on screen.
        list.getChildAt(row).performClick();
        // Idling runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private DownloadManager.Request onlyDownload() {
        // Asserting a single request first means getRequest(0) is the download the tap made and
        // not one of several.
        assertEquals(1, downloads().getRequestCount());
        return downloads().getRequest(0);
    }

    @Test
    public void launcherShowsTitleRetryButtonAndList() {
        ListenerActivity activity = launch();

        assertEquals(context.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.buttonRetry) instanceof Button);
        assertNotNull(list(activity));
    }

    @Test
    public void listShowsEachLineInOrder() throws Exception {
        ListenerActivity activity = launchWithTwoEpisodes();

        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("One\nFirst talk", ((Button) list.getChildAt(0)).getText().toString());
        assertEquals("Two", ((Button) list.getChildAt(1)).getText().toString());
        assertFalse(retryShown(activity));
    }

    @Test
    public void offlineShowsToastAndRetryWithoutFetching() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListenerActivity activity = launch();

        // The screen shows exactly one toast, the no-internet message, and offers retry without
        // any server having been started.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.retrieve_episodes_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(retryShown(activity));
    }

    @Test
    public void refusedFetchShowsDownloadErrorAndRetry() throws Exception {
        // The server expects a different password, so it answers 401 and the screen shows the
        // download error with no adapter set.
        serve("One#https://localhost:8443/one.mp3\n", "another-password");
        ListenerActivity activity = launch();

        assertEquals(context.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertTrue(retryShown(activity));
        assertNull(list(activity).getAdapter());
    }

    @Test
    public void failedFetchShowsNoEpisodesThenRetryLoads() throws Exception {
        // A line without a # and a url is expected to yield no episodes, which gives the
        // no-episodes toast rather than a download error.
        serve("only-a-title\n", context.getString(R.string.password));
        ListenerActivity activity = launch();

        assertEquals(context.getString(R.string.no_episodes_found), ShadowToast.getTextOfLatestToast());
        assertTrue(retryShown(activity));
        assertNull(list(activity).getAdapter());

        // The server reads the file on every request, so the retry fetches this new content.
        Files.write(new File(folder.getRoot(), "episodes.lst").toPath(), "One#https://localhost:8443/one.mp3\n".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.buttonRetry).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list(activity).getAdapter().getCount());
        assertFalse(retryShown(activity));
    }

    @Test
    public void tapWithPermissionDownloadsEpisode() throws Exception {
        // Granting WRITE_EXTERNAL_STORAGE up front lets the tap go straight to DownloadManager
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListenerActivity activity = launchWithTwoEpisodes();

        tapRow(activity, 1);

        DownloadManager.Request request = onlyDownload();
        assertEquals("https://localhost:8443/two.mp3", shadowOf(request).getUri().toString());
        // The file is named after the app and the episode title: the app name, a dash, Two and
        // .mp3.
        assertEquals(context.getString(R.string.app_name) + " - Two.mp3", shadowOf(request).getDestination().getLastPathSegment());
        assertEquals(context.getString(R.string.download_in_progress), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithoutPermissionAsksThenDownloadsOnlyWhenGranted() throws Exception {
        ListenerActivity activity = launchWithTwoEpisodes();
        tapRow(activity, 0);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The activity asks for the storage permission with request code 1, which the results
        // below reuse.
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(0, downloads().getRequestCount());

        // A denied result drops the pending download, so nothing is queued.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads().getRequestCount());

        // Granting later downloads the episode of the row tapped earlier, row 0, so the activity
        // keeps that episode while the permission is pending.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://localhost:8443/one.mp3", shadowOf(onlyDownload()).getUri().toString());
    }
}
