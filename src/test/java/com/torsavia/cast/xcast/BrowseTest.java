/*
 * Drives MainActivity under Robolectric with a paused looper and native graphics, against media
 * files written under the app's cache directory and indexed by MediaIndex. Most tests host the
 * app's services with StartApp.hostServices and connect a TV through ScreensTest.connectTv. They
 * then work the screen with ScreensTest helpers that poll with until, find lists by a visible text
 * and click rows. Results are read on the TV side through the PlayService binder and the PlayQueue
 * singleton, and stopServers clears that queue and stops the hosted services after each test.
 */
package com.torsavia.cast.xcast;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.ad.DummyActivity;
import com.torsavia.cast.xcast.service.PlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.BaseListAdapter;
import unnamed.ImageLoader;
import unnamed.MediaEntry;
import unnamed.PermissionUtils;
import unnamed.PlayQueue;
import unnamed.Prefs;
import unnamed.SharedPrefsProvider;
import unnamed.VideoTextAdapter;

import static com.torsavia.cast.xcast.ScreensTest.click;
import static com.torsavia.cast.xcast.ScreensTest.connectTv;
import static com.torsavia.cast.xcast.ScreensTest.list;
import static com.torsavia.cast.xcast.ScreensTest.texts;
import static com.torsavia.cast.xcast.ScreensTest.until;
import static com.torsavia.cast.xcast.ScreensTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: the phone's videos and audio by folder, their lists and layouts, played or
 * queued on the TV; the storage permission screen; the start-up image on the TV and the ad entry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BrowseTest {
    /**
     * The test's application; paths, granted permissions and started activities are all read
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by the services a test hosts and stopped after it; it stays empty in the permission
     * test, which hosts none.
     */
    private List<Service> services = new ArrayList<>();

    /** This phone holds the remote config that turns the ad network on from the app's start. */
    @Before
    public void adsOn() {
        // commit writes synchronously, so the config is in place before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("remote_config", "{\"enableAlt\":true}").commit();
    }

    @After
    public void stopServers() throws Exception {
        ScreensTest.stop(services);
        // PlayQueue is a singleton, so without this one test's queue would carry into the next.
        PlayQueue.getInstance().clear();
    }

    /**
     * The modification times order the lists. In the first test, b (3000000) comes before c
     * (2000000), which comes before a (1000000).
     */
    private File media(String path, long modified) throws Exception {
        File file = write(new File(app.getCacheDir(), "phone/" + path), "media bytes");
        file.setLastModified(modified);
        return file;
    }

    /**
     * Reads file names straight from the adapter in order, so the result does not depend on which
     * rows are laid out on screen.
     */
    private static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.append(((MediaEntry) ((BaseListAdapter<?>) list.getAdapter()).getItem(i)).getFileName()).append(' ');
        }
        return titles.toString().trim();
    }

    /** The first row of the pop-up menu that a row's "more" button opened. */
    private static void popUpFirstItem(RecyclerView list, int row) throws Exception {
        // Measuring and laying out at a phone-sized area creates view holders, so the row at the
        // given position can be found.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.more).performClick();
        // The pop-up opens in a new window, so the newest window's view tree is searched until its
        // ListView appears.
        ListView items = until(() -> {
            ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
            return find(windows.get(windows.size() - 1), ListView.class);
        });
        // Position 0 is the menu's first entry.
        items.performItemClick(items.getChildAt(0), 0, 0);
    }

    /**
     * Depth-first search, the view itself included, that returns the first view of the given type,
     * or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void videoFoldersLayoutsThenPlayOrQueue() throws Exception {
        services = StartApp.hostServices();
        File a = media("Movies/a.mp4", 1000000L);
        media("Camera/b.mp4", 3000000L);
        media("Camera/c.mp4", 2000000L);
        // Indexes the written files so that the folder lists below show them.
        MediaIndex.index(new File(app.getCacheDir(), "phone"));
        // The phone's decoder gives the first video's frame: a red picture.
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Only a.mp4 gets a frame and metadata, so only its cover can turn red later.
        ShadowMediaMetadataRetriever.addFrame(a.getPath(), 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "200");
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "200");
        // With storage granted, the main screen shows media instead of the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPrefsProvider.get(app).edit().putBoolean("new_user", false).commit();
        PlayService.PlayerBinder binder = connectTv(services);
        // Emptied again after connecting, because whether the pop-up plays or queues depends on
        // the queue being empty.
        PlayQueue.getInstance().clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView folders = until(() -> list(main, "Movies"));
        // Recently added holds all 3 videos, Camera holds 2 and Movies holds 1.
        assertTrue(texts(folders).startsWith("Recently added\n3\nCamera\n2\nMovies\n1\n"));
        // Row 0 is Recently added, so the list holds all three, newest first: b, c, a.
        click(folders, 0);
        RecyclerView videos = until(() -> list(main, "a.mp4"));
        assertEquals("b.mp4 c.mp4 a.mp4", titles(videos));

        // The layout button: grid, then titles only; the choice is kept for the next list.
        shadowOf(main).clickMenuItem(R.id.grid);
        // The first press of the layout button gives a grid without changing the order.
        assertTrue(videos.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("b.mp4 c.mp4 a.mp4", titles(videos));
        // A second press moves on to the titles-only layout, stored as index 2.
        shadowOf(main).clickMenuItem(R.id.grid);
        assertEquals(2, Prefs.getInt("LayoutModeIndex", 0));
        // Back returns to the folders, and the reopened list must use the stored layout with the
        // text-only adapter.
        main.onBackPressed();
        click(until(() -> list(main, "Movies")), 0);
        RecyclerView titlesOnly = until(() -> list(main, "a.mp4"));
        assertTrue(titlesOnly.getAdapter() instanceof VideoTextAdapter);

        // Pop-up menu: with an empty queue the video plays, otherwise it joins the queue.
        popUpFirstItem(titlesOnly, 0);
        // The queue is empty, so row 0 (b.mp4) plays at once; the started activity's playing_type
        // is 0 here, against 1 for audio in the next test.
        assertEquals("b.mp4", binder.getCurrentMedia().getFileName());
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("playing_type", -1));
        // The queue is no longer empty, so row 1 is queued instead of played, a toast confirms it,
        // and the queue holds 2.
        popUpFirstItem(titlesOnly, 1);
        assertEquals(main.getString(R.string.added_to_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(2, PlayQueue.getInstance().size());

        // A tap queues the whole list and plays the video on the TV.
        click(titlesOnly, 2);
        // Row 2 is a.mp4, and tapping it queues all 3 videos and starts the player screen.
        assertEquals(3, PlayQueue.getInstance().size());
        Intent player = shadowOf(app).getNextStartedActivity();
        // The control screen is built from the intent that the tap started.
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, player).setup().get();
        // Polls until the binder reports playing before checking a.mp4 by its path.
        until(() -> binder.isPlaying() ? true : null);
        assertEquals(a.getPath(), binder.getCurrentMedia().getFilePath());
        // The play also counts once toward RateCastCount.
        assertEquals(1, Prefs.getInt("RateCastCount", 0));
        // Its cover is the video's frame cut to a circle.
        ImageView cover = control.findViewById(R.id.cover);
        // The image loads asynchronously, so this polls until the cover's centre pixel shows the
        // red frame added for a.mp4.
        Bitmap shown = until(() -> {
            Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED ? bitmap : null;
        });
        // A transparent corner shows that the picture was cut to a circle.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        // The image module the manifest names gave the loader's memory cache 70 % of the usual size.
        Field options = ImageLoader.class.getDeclaredField("options");
        options.setAccessible(true);
        Field memoryCache = options.getType().getDeclaredField("memoryCache");
        memoryCache.setAccessible(true);
        // The expected size is the default calculator's cache size times 0.7, truncated to int.
        assertEquals((int) (new MemorySizeCalculator(app).getMemoryCacheSize() * 0.7f),
                ((MemoryCache) memoryCache.get(options.get(null))).getMaxSize());
    }

    @Test
    public void audioFoldersPlayOrQueue() throws Exception {
        services = StartApp.hostServices();
        // x.mp3 is newer than y.mp3; z.mp4 is the newest file but is a video, so the audio folders
        // count only 2.
        media("Music/x.mp3", 2000000L);
        media("Music/y.mp3", 1000000L);
        media("Movies/z.mp4", 3000000L);
        MediaIndex.index(new File(app.getCacheDir(), "phone"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlayService.PlayerBinder binder = connectTv(services);
        PlayQueue.getInstance().clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> list(main, "Movies"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.audio, 0);
        // The drawer's audio entry switches the main screen to the audio folders.
        RecyclerView folders = until(() -> list(main, "Music"));
        assertTrue(texts(folders).startsWith("Recently added\n2\nMusic\n2\n"));
        // Row 1 is Music, whose songs list x.mp3 first because it is newer.
        click(folders, 1);
        RecyclerView songs = until(() -> list(main, "y.mp3"));
        assertTrue(texts(songs).startsWith("x.mp3\n"));
        assertTrue(texts(songs).contains("01:00"));

        // The queue is empty, so the pop-up plays y.mp3 at once, with playing_type 1 for audio.
        popUpFirstItem(songs, 1);
        assertEquals("y.mp3", binder.getCurrentMedia().getFileName());
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("playing_type", -1));
        // A tap plays x.mp3 and queues the folder's 2 songs.
        click(songs, 0);
        assertEquals("x.mp3", binder.getCurrentMedia().getFileName());
        assertEquals(2, PlayQueue.getInstance().size());
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("playing_type", -1));
    }

    /** Storage access: asked at once; denied for good, the app's settings; granted there, the videos. */
    @Test
    public void storagePermissionDeniedForGoodThenGrantedInSettings() throws Exception {
        // No services are hosted and no permissions are granted, so the activity must ask for
        // storage access on start.
        MediaIndex.index(media("Movies/a.mp4", 1000000L));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The request must cover exactly PermissionUtils.PERMISSIONS, in the same order.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(PermissionUtils.PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // Denied, and the system will not ask again (no rationale to show).
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After a permanent denial, the permission button offers the settings page instead of
        // asking again.
        TextView button = main.findViewById(R.id.permission_button);
        assertTrue(button.isShown());
        assertEquals(main.getString(R.string.open_setting), button.getText().toString());
        // The button opens this app's details page in system settings.
        button.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, pausing and resuming the activity brings up the folders.
        controller.pause().resume();
        until(() -> list(main, "Movies"));
    }

    /** With nothing playing the TV shows the start-up image; the ad entry's first tap shows the ad. */
    @Test
    public void startUpImageOnTheTvAndTheAdEntry() throws Exception {
        services = StartApp.hostServices();
        PlayService.PlayerBinder binder = connectTv(services);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaPlayer tv = binder.getDevice().getCapability(MediaPlayer.class);
        AtomicReference<MediaInfo> shown = new AtomicReference<>();
        // Polls the TV's media info; onError leaves the reference unset, so until keeps asking
        // until an answer arrives.
        until(() -> {
            tv.getMediaInfo(new MediaPlayer.MediaInfoListener() {
                @Override
                public void onSuccess(Object info) {
                    shown.set((MediaInfo) info);
                }

                @Override
                public void onError(ServiceCommandError error) {
                }
            });
            return shown.get();
        });
        // With nothing played, the TV shows a JPEG, which the binder reports as start_up.jpg.
        assertEquals("image/jpeg", shown.get().getMimeType());
        assertEquals("start_up.jpg", binder.getCurrentMedia().getFileName());

        // MainActivity's DummyActivity runs (once a process); the entry's first tap finds no home
        // ad loaded and opens the app wall, which shows the ad.
        Robolectric.buildActivity(DummyActivity.class).setup();
        // The entry's first tap, after DummyActivity has run.
        main.findViewById(R.id.funny_ad).performClick();
        // Waits until the latest dialog's texts include a line reading Ad.
        until(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ad\n") ? true : null);
    }
}
