/*
 * Robolectric tests that open screens the way a user reaches them and check what each shows, along
 * with helpers the other tests import. Each test assigns services first, because stopServers
 * passes it to stop, which shuts every service's media server, clears the current media and drops
 * the discovery singleton so the next test gets a free port and a fresh discovery manager. until
 * is the single polling loop: it idles the paused main looper, moves its clock on and retries a
 * check until that yields a value. texts flattens a view tree into newline-separated text for the
 * contains checks.
 */
package com.torsavia.cast.xcast;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;
import com.torsavia.cast.xcast.ad.AdSdkInitializer;
import com.torsavia.cast.xcast.ad.DummyActivity;
import com.torsavia.cast.xcast.ad.FunnyAdActivityPortrait;
import com.torsavia.cast.xcast.service.MediaServer;
import com.torsavia.cast.xcast.service.PlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import unnamed.CurrentMedia;
import unnamed.MediaLibrary;
import unnamed.PlaylistManager;
import unnamed.SharedPrefsProvider;

import subtitleservice.SubtitleService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each screen opened from its real start: the launcher with a shared video, help/policy from
 * settings, the photo folders through to the photo player, the now-playing pane, the ads, the
 * subtitle picker and downloader, and what the media server answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Service> services;

    @After
    public void stopServers() throws Exception {
        stop(services);
    }

    /**
     * Each test's PlayService runs a media server on the app's port; the next test needs it free.
     * The TVs found live as long as the discovery manager: the next test's app finds them anew, so
     * this test's services no longer hear them.
     */
    static void stop(List<Service> services) throws Exception {
        // The server field is private to PlayService, so it is read by reflection from each hosted
        // service.
        Field server = PlayService.class.getDeclaredField("server");
        server.setAccessible(true);
        for (Service service : services) {
            ((MediaServer) server.get(service)).stop();
        }
        CurrentMedia.clear();
        // Setting the static instance to null makes the next caller build a new DiscoveryManager,
        // which is how the next test's app finds the TVs again.
        Field discovery = DiscoveryManager.class.getDeclaredField("instance");
        discovery.setAccessible(true);
        discovery.set(null, null);
    }

    @Test
    public void sharedVideoOpensScanningThenDeviceList() throws Exception {
        services = StartApp.hostServices();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Movies/a.mp4"), "video/mp4");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, view).setup().get();
        assertTrue(texts(scan).contains(scan.getString(R.string.scanning)));
        // ScanActivity moves on by itself; until keeps idling the looper until an activity start
        // has been recorded.
        Intent next = until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/sdcard/Movies/a.mp4", CurrentMedia.getPath());
        // For a shared file, the title that CurrentMedia reports is the MIME type given with the
        // intent.
        assertEquals("video/mp4", CurrentMedia.getTitle());
        ScanResultActivity list = Robolectric.buildActivity(ScanResultActivity.class, next).setup().get();
        until(() -> texts(list).contains("Stand-in TV"));
    }

    @Test
    public void policyFromSettingsShowsThePolicyPage() throws Exception {
        services = new ArrayList<>();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.policy).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        assertEquals("file:///android_asset/policy.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The \A delimiter makes Scanner.next return the whole asset as a single token.
        try (InputStream page = web.getAssets().open("policy.html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Privacy policy"));
        }
        assertEquals(web.getString(R.string.privacy_policy), web.getSupportActionBar().getTitle());
    }

    /** Drawer "Photo" -> folders -> one folder's photos -> a tap casts it and opens the player. */
    @Test
    public void photoFoldersCastAPhotoAndTheSlideshowMoves() throws Exception {
        services = StartApp.hostServices();
        File folder = new File(app.getCacheDir(), "Trip");
        // Both photos are byte copies of the same raw resource; only their names differ.
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            File photo = new File(folder, name);
            folder.mkdirs();
            try (InputStream in = app.getResources().openRawResource(R.raw.start_up); FileOutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the copy; each pass writes
                // only the n bytes just read.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
        MediaIndex.index(folder);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        connectTv(services);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.image, 0);
        // list returns null until the shown fragment's list contains the folder name, so until
        // waits for the folders to load.
        RecyclerView folders = until(() -> list(main, "Trip"));
        assertTrue(texts(folders).contains(main.getString(R.string.recent_added)));
        click(folders, 1);
        // Waits for the photo grid of the opened folder to hold both photos before tapping the
        // second.
        RecyclerView grid = until(() -> list(main, null).getAdapter().getItemCount() == 2 ? list(main, null) : null);
        click(grid, 1);

        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(2, player.getIntExtra("playing_type", -1));
        assertEquals(2, PlaylistManager.getInstance().size());
        // The now-playing pane shows the photo; its tap reopens the player without reloading.
        View pane = until(() -> main.findViewById(R.id.controller).findViewById(R.id.title));
        assertEquals(PlaylistManager.getInstance().getItem(1).getFileName(), ((TextView) pane).getText().toString());
        assertTrue(texts(main.findViewById(R.id.controller)).contains(main.getString(R.string.casting_to, "Stand-in TV")));
        ((View) pane.getParent().getParent()).performClick();
        // The pane reopens the player with key_refresh set to 1, rather than starting the cast
        // again.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("key_refresh", -1));

        // The battery guide's pulse reposts itself at once, which would keep the test's looper busy.
        SharedPrefsProvider.get(app).edit().putBoolean("new_user", false).commit();
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, player).setup().get();
        ViewPager pager = until(() -> control.findViewById(R.id.pager));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Under the paused looper, uptimeMillis moves forward as until idles for 100 ms each pass,
        // so the later difference measures the looper time the slideshow took.
        long started = SystemClock.uptimeMillis();
        control.findViewById(R.id.slideshow).performClick();
        // The TV fetched the next photo from the app's server and the screen follows it.
        until(() -> pager.getCurrentItem() == 0 ? true : null);
        // The next step comes 5 seconds on.
        until(() -> pager.getCurrentItem() == 1 ? true : null);
        // The two waits together must span at least 5000 ms of looper time, which checks the step
        // interval.
        assertTrue(SystemClock.uptimeMillis() - started >= 5000);
        control.findViewById(R.id.stop).performClick();
        until(() -> control.isFinishing() ? true : null);
        // The cast stopped: the now-playing pane goes.
        assertEquals(View.GONE, ((View) pane.getParent().getParent()).getVisibility());
    }

    @Test
    public void adsShowThePlaceholder() throws Exception {
        services = new ArrayList<>();
        // Ads are switched on through the stored remote config, and the initializer's private
        // static available flag is forced to true so no SDK has to start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("remote_config", "{\"enableAlt\":true}").commit();
        Field available = AdSdkInitializer.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(null, true);
        DummyActivity.homeAdPending = DummyActivity.playAdPending = true;
        Robolectric.buildActivity(DummyActivity.class).setup();
        // Runs the ad work that DummyActivity posted before the ad screens are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Activity funny = Robolectric.buildActivity(FunnyAdActivityPortrait.class).setup().get();
        assertTrue(texts(funny.findViewById(R.id.funny_ad_container)).contains("Ad"));
        // Services are hosted only now, after the ad flags are set, since the scan list's ad
        // container is checked next.
        services = StartApp.hostServices();
        ScanResultActivity list = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(list.findViewById(R.id.ad_container)).contains("Ad"));
    }

    /** The player's subtitle button on a shared video: a file picked from its folder, then one downloaded. */
    @Test
    public void subtitlePickedThenDownloaded() throws Exception {
        services = StartApp.hostServices();
        File folder = new File(app.getCacheDir(), "Films");
        File service = new File(app.getCacheDir(), "service");
        File video = write(new File(folder, "movie.mp4"), "not really a video");
        write(new File(folder, "clip.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
        write(new File(service, "MOVIE.srt"), "1\n00:00:01,000 --> 00:00:02,000\nDownloaded\n");
        // Serves the service folder on port 8896, and the preference below points the app at it;
        // finally stops it so the port is free for later runs.
        SubtitleService subtitles = new SubtitleService(8896, service);
        subtitles.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("subtitle_service", "http://127.0.0.1:8896").commit();
        SharedPrefsProvider.get(app).edit().putBoolean("new_user", false).commit();
        PlayService.PlayerBinder binder = connectTv(services);
        // Shared with the app, as ScanResultActivity hands it on: it has no display name.
        binder.setCurrentMedia(MediaLibrary.createItemForMime(video.getPath(), "video/mp4"));
        try {
            ControlActivity control = Robolectric.buildActivity(ControlActivity.class, new Intent().putExtra("playing_type", 0)).setup().get();
            View button = until(() -> control.findViewById(R.id.subtitle));
            button.performClick();
            dialogButton(DialogInterface.BUTTON_POSITIVE); // "subtitles may not show": try anyway
            dialogButton(DialogInterface.BUTTON_POSITIVE); // open file
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // The picker lists the folder's parent entry first and the only subtitle second, so
            // the tap at position 1 picks clip.srt.
            assertEquals("..\nclip.srt", picker.getListView().getAdapter().getItem(0) + "\n" + picker.getListView().getAdapter().getItem(1));
            picker.getListView().performItemClick(null, 1, 1);
            // The chosen subtitle's path becomes the binder's media path once it is loaded.
            until(() -> new File(folder, "clip.srt").getPath().equals(binder.getMediaPath()) ? true : null);

            button.performClick();
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            dialogButton(DialogInterface.BUTTON_NEGATIVE); // download
            // The download is saved under a name ending in movie.srt, and its text must come from
            // the service's MOVIE.srt.
            String saved = until(() -> binder.getMediaPath().endsWith("movie.srt") ? binder.getMediaPath() : null);
            assertTrue(new Scanner(new File(saved)).useDelimiter("\\A").next().contains("Downloaded"));
        } finally {
            subtitles.stop();
        }
    }

    /** What the TV gets from the app's server for a video it is handed, as PlayService builds it. */
    @Test
    public void mediaServerServesRangesTypesAndCors() throws Exception {
        services = new ArrayList<>();
        // A server on its own port lets this test run without hosting PlayService.
        MediaServer server = new MediaServer(8897);
        server.start(10000);
        try {
            File video = write(new File(app.getCacheDir(), "v.mp4"), "0123456789");
            // The built URL names port 8895, so it is rewritten to this server's port 8897.
            String url = MediaLibrary.createMediaInfo(MediaLibrary.createMediaItem(video, 0), server, null).getUrl()
                    .replaceFirst(":8895", ":8897");
            HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
            // Ranges are inclusive: bytes 2 to 5 of the ten-byte file 0123456789 are the four
            // characters 2345, reported as bytes 2-5/10 with status 206.
            get.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, get.getResponseCode());
            assertEquals("bytes 2-5/10", get.getHeaderField("Content-Range"));
            assertEquals("video/mp4", get.getContentType());
            assertEquals("2345", new Scanner(get.getInputStream()).next());
            HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
            head.setRequestMethod("HEAD");
            // HEAD answers with the full length, 10, and no range.
            assertEquals(200, head.getResponseCode());
            assertEquals("10", head.getHeaderField("Content-Length"));
            String vtt = MediaLibrary.createSubtitleInfo(write(new File(app.getCacheDir(), "s.vtt"), "WEBVTT\n"), server, "text/vtt").getUrl()
                    .replaceFirst(":8895", ":8897");
            HttpURLConnection track = (HttpURLConnection) new URL(vtt).openConnection();
            // The subtitle track must allow any origin and carry the text/vtt type it was created
            // with.
            assertEquals("*", track.getHeaderField("Access-Control-Allow-Origin"));
            assertEquals("text/vtt", track.getContentType());
            // A path that names no served file gets 404.
            assertEquals(404, ((HttpURLConnection) new URL(url + "x").openConnection()).getResponseCode());
        } finally {
            server.stop();
        }
    }

    /**
     * Waits for the newest dialog to show, clicks its button, then idles the main looper so any
     * dialog the click opens is showing before the next call.
     */
    static void dialogButton(int which) throws Exception {
        until(() -> ShadowDialog.getLatestDialog().isShowing() ? true : null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates missing parent folders and writes the text as UTF-8, returning the same file so
     * calls can be nested.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    static PlayService.PlayerBinder connectTv(List<Service> services) throws Exception {
        return PlayerTest.connect(services, "Stand-in TV");
    }

    /**
     * Tries the check up to 500 times. Each pass idles the main looper, treats a
     * NullPointerException as not ready, and returns any value that is neither null nor
     * Boolean.FALSE. Otherwise it sleeps 20 ms of real time for other threads and moves the looper
     * 100 ms on. All 500 misses cost at least 10 s of real time and 50 s of looper time before the
     * AssertionError.
     */
    static <T> T until(Callable<T> check) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value;
            try {
                value = check.call();
            } catch (NullPointerException e) {
                value = null;
            }
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        throw new AssertionError("never came");
    }

    /**
     * Returns the list of the fragment now shown, or null when a wanted text is absent, so until
     * can wait on it.
     */
    static RecyclerView list(MainActivity main, String showing) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = shown.getView().findViewById(R.id.recyclerView);
        return showing == null || texts(list).contains(showing) ? list : null;
    }

    /**
     * Measuring and laying out at a 1080 by 1920 size creates view holders for the visible rows;
     * without a layout findViewHolderForAdapterPosition finds none.
     */
    static void click(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Walks the tree depth first, adding each TextView's text followed by a newline, so child
     * texts appear in on-screen order with one line each.
     */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
