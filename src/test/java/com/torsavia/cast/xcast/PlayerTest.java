package com.torsavia.cast.xcast;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.StandInTvService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.service.MediaServer;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import unnamed.CacheFileNames;
import unnamed.CurrentMedia;
import unnamed.MediaEntry;
import unnamed.MediaLibrary;
import unnamed.PlayQueue;
import unnamed.PlaylistManager;
import unnamed.ProgressStore;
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
        stop(services);
        PlayQueue.getInstance().clear();
        PlaylistManager.getInstance().clear();
        CurrentMedia.clear();
    }

    /**
     * Job 6: the player plays the video on the TV, which fetched it from the app's server; the
     * wheel pauses and plays, sets the volume, moves through the queue; the seek bar, rewind and
     * forward move the TV; stop ends it and closes the screen.
     */
    @Test
    public void playerPlaysOnTheTvAndItsControlsDriveIt() throws Exception {
        MediaEntry first = video("one.mp4");
        MediaEntry second = video("two.mp4");
        ControlActivity control = player(first, second);
        until(() -> binder.isPlaying() ? true : null);
        assertTrue(url().endsWith(":8895/" + CacheFileNames.fileNameFor(first.getName())));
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
        until(() -> url().endsWith(CacheFileNames.fileNameFor(second.getName())) && binder.isPlaying() ? true : null);
        press(control, 0.1f, 0.5f);
        until(() -> url().endsWith(CacheFileNames.fileNameFor(first.getName())) && binder.isPlaying() ? true : null);

        // A release at the very end of the bar seeks 3 s before it.
        bar.setProgress(59500);
        fragment(control).onStopTrackingTouch(bar);
        shadowOf(getMainLooper()).idle();
        assertEquals(57000L, tv(tv::getPosition));
        long at = (Long) tv(tv::getPosition);
        pause();
        control.findViewById(R.id.rewind).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(at - 15000, tv(tv::getPosition));
        at = (Long) tv(tv::getPosition);
        pause();
        control.findViewById(R.id.forward).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(at + 15000, tv(tv::getPosition));

        control.findViewById(R.id.stop).performClick();
        until(() -> control.isFinishing() ? true : null);
        assertTrue(tv(tv::getMediaInfo) instanceof ServiceCommandError); // nothing loaded
    }

    // ---- helpers (CastTest uses them too) ----

    /** The player as the lists open it: the queue filled, the first item current. */
    private ControlActivity player(MediaEntry... queue) {
        for (MediaEntry entry : queue) PlayQueue.getInstance().add(entry);
        binder.setCurrentMedia(queue[0]);
        return Robolectric.buildActivity(ControlActivity.class, new Intent().putExtra("playing_type", 0)).setup().get();
    }

    private MediaEntry video(String name) throws Exception {
        return MediaLibrary.createMediaItem(write(new File(app.getCacheDir(), "Films/" + name), "video " + name), 0);
    }

    private static MediaPlayerFragment fragment(ControlActivity control) {
        return (MediaPlayerFragment) control.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The URL the TV plays. */
    private String url() {
        return ((MediaInfo) tv(tv::getMediaInfo)).getUrl();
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

    /** The TV of that name, once discovery has found it. */
    static ConnectableDevice device(PlayService.PlayerBinder binder, String name) throws Exception {
        List<List<ConnectableDevice>> found = new ArrayList<>();
        binder.addDeviceListener(new PlayService.DeviceListListener() {
            @Override
            public void onDevicesAdded(ArrayList<ConnectableDevice> list) {
                found.add(list);
            }

            @Override
            public void onDevicesRemoved(ArrayList<ConnectableDevice> list) {
                found.add(list);
            }
        });
        return until(() -> {
            for (ConnectableDevice device : found.get(0)) if (name.equals(device.getFriendlyName())) return device;
            return null;
        });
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

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Each PlayService runs a media server on the app's port; the next test needs it free. */
    static void stop(List<Service> services) throws Exception {
        Field server = PlayService.class.getDeclaredField("server");
        server.setAccessible(true);
        for (Service service : services) ((MediaServer) server.get(service)).stop();
    }
}
