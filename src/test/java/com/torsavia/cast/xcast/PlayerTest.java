package com.torsavia.cast.xcast;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.StandInTvService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import unnamed.CacheFileNames;
import unnamed.MediaEntry;
import unnamed.MediaLibrary;
import unnamed.PlayQueue;
import unnamed.PlaylistManager;
import unnamed.ProgressStore;
import unnamed.QueueDialog;
import unnamed.SharedPrefsProvider;
import unnamed.TimeFormatter;

import static android.os.Looper.getMainLooper;
import static com.torsavia.cast.xcast.ScreensTest.texts;
import static com.torsavia.cast.xcast.ScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen on the stand-in TV: its controls, queue, subtitles and notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Service> services = new ArrayList<>();
    private PlayService.PlayerBinder binder;
    private StandInTvService tv;

    @Before
    public void connectTheTv() throws Exception {
        services = StartApp.hostServices();
        binder = connect(services, "Stand-in TV");
        tv = (StandInTvService) binder.getDevice().getCapability(MediaPlayer.class);
        // The battery guide's pulse reposts itself at once, which would keep the looper busy.
        SharedPrefsProvider.get(app).edit().putBoolean("new_user", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        close();
        ScreensTest.stop(services);
        System.clearProperty("stubtv.devices");
        PlayQueue.getInstance().clear();
        PlaylistManager.getInstance().clear();
    }

    /**
     * The player plays the video on the TV, which fetched it from the app's server; the
     * wheel pauses and plays, sets the volume, moves through the queue; the seek bar, rewind and
     * forward move the TV; stop ends it and closes the screen.
     */
    @Test
    public void playerPlaysOnTheTvAndItsControlsDriveIt() throws Exception {
        MediaEntry first = video("one.mp4");
        MediaEntry second = video("two.mp4");
        ControlActivity control = player(first, second);
        playing(first);
        assertEquals("one.mp4", control.getSupportActionBar().getTitle());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // loading
        // The bar and the times follow the TV, second by second.
        AppCompatSeekBar bar = control.findViewById(R.id.progress);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 4000);
        assertEquals(TimeFormatter.format(bar.getProgress()) + "\n01:00\n", texts(control.findViewById(R.id.time_played)) + texts(control.findViewById(R.id.time_total)));

        press(control, 0.5f, 0.5f);
        until(() -> binder.isPlaying() ? null : true);
        press(control, 0.5f, 0.5f);
        until(() -> binder.isPlaying() ? true : null);

        press(control, 0.5f, 0.1f);
        until(() -> (Float) tv(tv::getVolume) > 0.505f ? true : null);
        press(control, 0.5f, 0.9f);
        until(() -> (Float) tv(tv::getVolume) < 0.505f ? true : null);

        press(control, 0.9f, 0.5f);
        playing(second);
        press(control, 0.1f, 0.5f);
        playing(first);

        // A release at the very end of the bar seeks 3 s before it.
        bar.setProgress(59500);
        fragment(control).onStopTrackingTouch(bar);
        shadowOf(getMainLooper()).idle();
        assertEquals(57000L, position());
        long at = position();
        pause();
        control.findViewById(R.id.rewind).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(at - 15000, position());
        at = position();
        pause();
        control.findViewById(R.id.forward).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(at + 15000, position());

        control.findViewById(R.id.stop).performClick();
        until(() -> control.isFinishing() ? true : null);
        assertTrue(tv(tv::getMediaInfo) instanceof ServiceCommandError); // nothing loaded
    }

    /**
     * The repeat button cycles all, one, shuffle, all (each told in a toast); at the end of a video
     * the mode picks what plays: "one" the same video again, "all" the next in the queue.
     */
    @Test
    public void repeatModeChoosesWhatPlaysAtTheEnd() throws Exception {
        MediaEntry first = video("one.mp4");
        MediaEntry second = video("two.mp4");
        ControlActivity control = player(first, second);
        until(() -> binder.isPlaying() ? true : null);
        View repeat = control.findViewById(R.id.repeat_mode);
        repeat.performClick();
        assertEquals(PlayerContract.RepeatMode.LOOP_ONE, binder.getLoopMode());
        assertEquals(control.getString(R.string.repeat_one), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        playing(first);
        assertTrue(position() < 5000); // from the start again

        repeat.performClick();
        assertEquals(control.getString(R.string.shuffle), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(PlayerContract.RepeatMode.LOOP_ALL, binder.getLoopMode());
        assertEquals(control.getString(R.string.repeat_all), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        playing(second);
    }

    /** Stop saves where the video was; opened again, the player offers to resume there, and its tap seeks the TV. */
    @Test
    public void resumesFromTheSavedPosition() throws Exception {
        MediaEntry first = video("one.mp4");
        ControlActivity control = player(first);
        until(() -> binder.isPlaying() ? true : null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        control.findViewById(R.id.stop).performClick();
        until(() -> control.isFinishing() ? true : null);
        long saved = new ProgressStore().getProgress(first.getFilePath());
        assertTrue(saved >= 19000);

        player(first);
        until(() -> binder.isPlaying() ? true : null);
        View popup = until(() -> window(control.getString(R.string.resume_time_style, TimeFormatter.format(saved))));
        tap(popup, control.getString(R.string.resume));
        assertEquals(saved, position(), 100);
    }

    /**
     * A video the TV can't fetch (gone from the phone, so the server answers
     * 404) never plays. The loading dialog's retry button shows after 10 s and loads it again; after
     * 15 s the player asks whether to try again, and "Yes" plays it once it is back.
     */
    @Test
    public void loadingDialogRetriesAVideoTheTvCannotFetch() throws Exception {
        MediaEntry gone = video("gone.mp4");
        new File(gone.getFilePath()).delete();
        ControlActivity control = player(gone);
        AlertDialog loading = until(() -> ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        until(() -> failures() == 1 ? true : null);
        assertFalse(binder.isPlaying());
        Button retry = loading.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, retry.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(control.getString(R.string.retry), retry.getText().toString());
        click(retry);
        until(() -> failures() == 2 ? true : null);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(control.getString(R.string.buffering_tips)));
        ScreensTest.write(new File(gone.getFilePath()), "back again");
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> binder.isPlaying() ? true : null);
        assertFalse(loading.isShowing());
    }

    /**
     * The TV playing leaves the network (gone from the TVs discovery
     * finds); the player says so, and OK stops it and closes.
     */
    @Test
    public void lostTvStopsAndClosesThePlayer() throws Exception {
        ControlActivity control = player(video("one.mp4"));
        until(() -> binder.isPlaying() ? true : null);
        ConnectableDevice playing = binder.getDevice();
        System.setProperty("stubtv.devices", ""); // no TV found any more
        DiscoveryManager.getInstance().start();
        AlertDialog lost = until(() -> control.getString(R.string.device_lost_title).equals(
                texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).trim()) ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertFalse(playing.isConnected());
        click(lost.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(control.isFinishing());
        assertFalse(binder.isPlaying());
    }

    /**
     * The queue dialog lists the queue; a drag reorders it, the cross removes a row, the
     * loop pane sets the player's mode (its repeat icon follows), and a tap plays the row on the TV.
     */
    @Test
    public void queueDialogReordersRemovesLoopsAndPlays() throws Exception {
        MediaEntry first = video("one.mp4");
        MediaEntry second = video("two.mp4");
        MediaEntry third = video("three.mp4");
        ControlActivity control = player(first, second, third);
        until(() -> binder.isPlaying() ? true : null);
        control.findViewById(R.id.queue).performClick();
        QueueDialog queue = (QueueDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = queue.findViewById(R.id.recyclerView);
        shadowOf(getMainLooper()).idle();
        assertEquals("one.mp4\ntwo.mp4\nthree.mp4\n", texts(rows).replaceAll("(?m)^(?!.*mp4).*\n", ""));

        drag(rows, 0, 2);
        assertEquals(Arrays.asList(second, third, first), PlayQueue.getInstance().getItems());
        click(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.clear));
        assertEquals(Arrays.asList(second, first), PlayQueue.getInstance().getItems());
        assertEquals("2", ((TextView) queue.findViewById(R.id.count)).getText().toString());

        click(queue.findViewById(R.id.loop_pane));
        assertEquals(PlayerContract.RepeatMode.LOOP_ONE, binder.getLoopMode());
        assertEquals(R.drawable.ic_icon_repeat_once, shadowOf(((ImageView) control.findViewById(R.id.repeat_mode)).getDrawable()).getCreatedFromResId());

        tap(rows, "two.mp4");
        assertFalse(queue.isShowing());
        playing(second);
    }

    /**
     * On a TV that takes WebVTT only, a GBK .srt picked from the
     * video's folder reaches the TV as UTF-8 WebVTT from the app's server; the choice is kept for
     * that video only; "None" plays it without, and that is kept too.
     */
    @Test
    public void subtitleReachesTheTvConvertedAndIsKeptPerVideo() throws Exception {
        System.setProperty("stubtv.devices", "Stand-in TV@127.0.0.1;Vtt TV@127.0.0.4");
        System.setProperty("stubtv.subtitles", "WebVTT"); // read when a TV is found
        try {
            DiscoveryManager.getInstance().start();
            binder = connect(services, "Vtt TV");
        } finally {
            System.clearProperty("stubtv.subtitles");
        }
        tv = (StandInTvService) binder.getDevice().getCapability(MediaPlayer.class);
        MediaEntry film = video("film.mp4");
        MediaEntry other = video("other.mp4");
        Files.write(new File(app.getCacheDir(), "Films/film.srt").toPath(),
                "1\n00:00:01,500 --> 00:00:04,000\n你好，世界。这是一个字幕的测试，我们看看它的编码。\n".getBytes("GBK"));
        ControlActivity control = player(film, other);
        until(() -> binder.isPlaying() ? true : null);
        click(control.findViewById(R.id.subtitle));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); // may not show: try
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); // open file
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // film.srt
        HttpURLConnection track = (HttpURLConnection) new URL(until(this::subtitleUrl)).openConnection();
        assertEquals("text/vtt", track.getContentType());
        assertEquals("WEBVTT\n\n1\n00:00:01.500 --> 00:00:04.000\n你好，世界。这是一个字幕的测试，我们看看它的编码。\n",
                new String(read(track.getInputStream()), "UTF-8"));

        press(control, 0.9f, 0.5f);
        playing(other);
        assertNull(subtitleUrl());
        press(control, 0.1f, 0.5f);
        playing(film);
        assertTrue(subtitleUrl() != null);

        click(control.findViewById(R.id.subtitle));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, options.getCheckedItemPosition());
        options.performItemClick(null, 0, 0); // None
        playing(film);
        assertNull(subtitleUrl());
        press(control, 0.9f, 0.5f);
        playing(other);
        press(control, 0.1f, 0.5f);
        playing(film);
        assertNull(subtitleUrl());
    }

    /**
     * The playback notification shows the video and the TV; its play/pause button pauses and
     * resumes the TV, a tap on it opens the player as it is, and its stop ends the cast.
     */
    @Test
    public void notificationPausesResumesReopensAndStops() throws Exception {
        ControlActivity control = player(video("one.mp4"));
        until(() -> binder.isPlaying() ? true : null);
        View face = shadowOf(services.get(0)).getLastForegroundNotification().contentView.apply(app, null);
        assertTrue(texts(face).contains("one.mp4\n" + app.getString(R.string.casting_to, "Stand-in TV")));
        click(face.findViewById(R.id.play_pause));
        until(() -> binder.isPlaying() ? null : true);
        long at = position();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(at, position());
        click(face.findViewById(R.id.play_pause));
        until(() -> binder.isPlaying() ? true : null);

        click(face.findViewById(R.id.remote_controller));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(1, reopen.getIntExtra("key_refresh", -1));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        at = position();
        ControlActivity again = open(ControlActivity.class, reopen);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(position() > at); // playing on, not loaded again
        assertEquals("one.mp4", again.getSupportActionBar().getTitle());

        click(face.findViewById(R.id.stop));
        until(() -> again.isFinishing() && control.isFinishing() ? true : null);
        assertTrue(tv(tv::getMediaInfo) instanceof ServiceCommandError); // nothing loaded
    }

    /**
     * Casting a photo, the notification's icon becomes the photo
     * itself (re-posted as notification 0x22); its stop ends the cast and closes the player.
     */
    @Test
    public void photoNotificationShowsThePhotoAndStops() throws Exception {
        File photo = new File(app.getCacheDir(), "Trip/a.jpg");
        photo.getParentFile().mkdirs();
        try (InputStream in = app.getResources().openRawResource(R.raw.start_up)) {
            Files.copy(in, photo.toPath());
        }
        binder.setCurrentMedia(MediaLibrary.createMediaItem(photo, 2));
        ControlActivity control = open(ControlActivity.class, new Intent().putExtra("playing_type", 2));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        until(() -> {
            View face = shadowOf(notifications).getNotification(0x22).contentView.apply(app, null);
            Bitmap shown = ((BitmapDrawable) ((ImageView) face.findViewById(R.id.notification_icon)).getDrawable()).getBitmap();
            int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            return Color.blue(pixel) > 150 && Color.red(pixel) < 60 ? true : null; // the photo's blue, not the placeholder
        });

        click(shadowOf(notifications).getNotification(0x22).contentView.apply(app, null).findViewById(R.id.stop));
        until(() -> control.isFinishing() ? true : null);
        assertTrue(tv(tv::getMediaInfo) instanceof ServiceCommandError);
    }


    // ---- helpers (CastTest uses them too) ----

    /** The player as the lists open it: the queue filled, the first item current. */
    private ControlActivity player(MediaEntry... queue) {
        for (MediaEntry entry : queue) PlayQueue.getInstance().add(entry);
        binder.setCurrentMedia(queue[0]);
        return open(ControlActivity.class, new Intent().putExtra("playing_type", 0));
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the activity; close() ends it and every other one opened here, as Android does once they are left. */
    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    static void close() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        opened.clear();
    }

    private MediaEntry video(String name) throws Exception {
        return MediaLibrary.createMediaItem(ScreensTest.write(new File(app.getCacheDir(), "Films/" + name), "video " + name), 0);
    }

    private static MediaPlayerFragment fragment(ControlActivity control) {
        return (MediaPlayerFragment) control.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A finger drags the row's handle down onto another row. */
    private static void drag(RecyclerView rows, int from, int to) {
        View handle = rows.findViewHolderForAdapterPosition(from).itemView.findViewById(R.id.drag);
        Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        rows.offsetDescendantRectToMyCoords(handle, at);
        float x = at.centerX();
        float y = at.centerY();
        // past the middle of the row it lands on
        float end = y + (to - from + 0.5f) * rows.findViewHolderForAdapterPosition(from).itemView.getHeight();
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float step = y + 10; step < end + 10; step += 10) {
            rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, Math.min(step, end), 0));
            // the frame that lays the rows out again
            rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
            rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, end, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The topmost window (activity, dialog or popup) that shows the text. */
    @SuppressWarnings("unchecked")
    static View window(String text) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).isShown() && texts(windows.get(i)).contains(text)) return windows.get(i);
        }
        return null;
    }

    /** Launches that failed, as PlayService logs them. */
    private static int failures() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("errormsg")) if (item.msg.contains("HTTP 404")) count++;
        return count;
    }

    /** The subtitle track the TV was handed, if any. */
    private String subtitleUrl() {
        Object media = tv(tv::getMediaInfo);
        return media instanceof MediaInfo && ((MediaInfo) media).getSubtitleInfo() != null ? ((MediaInfo) media).getSubtitleInfo().getUrl() : null;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }


    /** The URL the TV plays ("" while nothing is loaded). */
    private String url() {
        Object media = tv(tv::getMediaInfo);
        return media instanceof MediaInfo ? ((MediaInfo) media).getUrl() : "";
    }

    /** Where the TV is in what it plays (-1 while nothing is loaded). */
    private long position() {
        Object position = tv(tv::getPosition);
        return position instanceof Long ? (Long) position : -1;
    }

    /** Waits until the TV plays this item, fetched from the app's server. */
    private void playing(MediaEntry item) throws Exception {
        until(() -> binder.isPlaying() && url().endsWith(":8895/" + CacheFileNames.fileNameFor(item.getFilePath())) ? true : null);
    }

    /** What the TV answers when asked (its answers come on the main thread). */
    private static Object tv(Consumer<Answer> ask) {
        Answer answer = new Answer();
        ask.accept(answer);
        shadowOf(getMainLooper()).idle();
        return answer.value;
    }

    private static class Answer implements MediaControl.PositionListener, MediaPlayer.MediaInfoListener, VolumeControl.VolumeListener {
        Object value;

        @Override
        public void onSuccess(Object object) {
            value = object;
        }

        @Override
        public void onError(ServiceCommandError error) {
            value = error;
        }
    }

    /** A finger on the player's wheel, at a fraction of its width and height. */
    static void press(Activity control, float x, float y) throws Exception {
        pause();
        View wheel = control.findViewById(R.id.wheel_controller);
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() * x, wheel.getHeight() * y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, wheel.getWidth() * x, wheel.getHeight() * y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The player drops taps that come within a second (of the phone's real clock) of the last. */
    static void pause() throws Exception {
        Thread.sleep(1100);
    }

    /** Taps the view showing the text, as a finger does (its clickable holder); null if none shows it. */
    static Boolean tap(Activity activity, String text) {
        return tap(activity.getWindow().getDecorView(), text);
    }

    static Boolean tap(View root, String text) {
        View view = StartApp.find(root, text);
        if (view == null) return null;
        click(view);
        return true;
    }

    /** A dialog's buttons answer through the main looper. */
    static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The service's device list as its listener last heard it. */
    static List<ConnectableDevice> devices(PlayService.PlayerBinder binder) {
        List<ConnectableDevice> devices = new ArrayList<>();
        binder.addDeviceListener(new PlayService.DeviceListListener() {
            @Override
            public void onDevicesAdded(ArrayList<ConnectableDevice> list) {
                devices.clear();
                devices.addAll(list);
            }

            @Override
            public void onDevicesRemoved(ArrayList<ConnectableDevice> list) {
                onDevicesAdded(list);
            }
        });
        return devices;
    }

    /** The TV of that name, once discovery has found it. */
    static ConnectableDevice device(PlayService.PlayerBinder binder, String name) throws Exception {
        List<ConnectableDevice> devices = devices(binder);
        return until(() -> devices.stream().filter(device -> name.equals(device.getFriendlyName())).findFirst().orElse(null));
    }

    /** Connects the TV and hands it to the service, as the device list does. */
    static PlayService.PlayerBinder connect(List<Service> services, String name) throws Exception {
        PlayService.PlayerBinder binder = (PlayService.PlayerBinder) services.get(0).onBind(new Intent());
        ConnectableDevice tv = device(binder, name);
        tv.connect();
        until(() -> tv.isConnected() ? true : null);
        binder.setDevice(tv);
        return binder;
    }
}
