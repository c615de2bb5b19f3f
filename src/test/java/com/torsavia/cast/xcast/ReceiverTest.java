/*
 * Runs the app's services under Robolectric and a receiver as a separate process, then drives a
 * whole cast from a shared video. The media server is started once its port is free, the receiver
 * is found and picked from the scan list, and the control screen's wheel, seek bar and stop button
 * are checked against the receiver's SimplePlayer status. Lines written to the process's standard
 * input act as the receiver's own remote. Every wait goes through ScreensTest.until, and tearDown
 * ends the process if it still runs, stops the servers and clears the play queue.
 */
package com.torsavia.cast.xcast;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatSeekBar;

import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperplay.fling.media.controller.impl.PlayerDeviceImpl;
import com.connectsdk.device.ConnectableDevice;
import com.torsavia.cast.xcast.service.MediaServer;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.view.WheelController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.PlayQueue;
import unnamed.SharedPrefsProvider;

import static com.torsavia.cast.xcast.PlayerTest.press;
import static com.torsavia.cast.xcast.PlayerTest.tap;
import static com.torsavia.cast.xcast.ScreensTest.texts;
import static com.torsavia.cast.xcast.ScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in media receiver (a TV in a process of its own), found through WhisperLink discovery and played to from the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts as an empty list so tearDown can hand it to ScreensTest.stop even if the test fails
     * before hostServices replaces it.
     */
    private List<Service> services = new ArrayList<>();
    /**
     * Stays null until the receiver is started; tearDown checks for that.
     */
    private Process tv;

    @After
    public void tearDown() throws Exception {
        // waitFor with a zero timeout only asks whether the process has already exited, so destroy
        // is called just for a receiver that is still running.
        if (tv != null && !tv.waitFor(0, TimeUnit.SECONDS)) tv.destroy();
        ScreensTest.stop(services);
        PlayQueue.getInstance().clear();
    }

    /**
     * A video shared to the app: the receiver is listed, connected, and the player's wheel, seek
     * bar and stop drive it through SimplePlayer over TCP; what it reports (paused and playing from
     * its own remote) reaches the player screen; once it shuts down it leaves the list.
     */
    @Test
    public void sharedVideoPlaysOnTheReceiverFromThePlayer() throws Exception {
        SharedPrefsProvider.get(app).edit().putBoolean("new_user", false).commit();
        services = StartApp.hostServices();
        // The first hosted service is the PlayService whose binder the checks below use for the
        // device, the playing state and the device list.
        PlayService.PlayerBinder binder = (PlayService.PlayerBinder) services.get(0).onBind(new Intent());
        // Other programs on this machine may hold the app's port a while: its server starts once the port is free.
        Field field = PlayService.class.getDeclaredField("server");
        field.setAccessible(true);
        MediaServer server = (MediaServer) field.get(services.get(0));
        // Returning null on IOException makes until retry after its sleep; once the server is
        // alive, or its start succeeds, true ends the wait.
        until(() -> {
            try {
                if (!server.isAlive()) server.start(10000);
            } catch (java.io.IOException stillHeld) {
                return null;
            }
            return true;
        });
        List<ConnectableDevice> devices = PlayerTest.devices(binder);
        tv = StartApp.startReceiver("Stand-in receiver");
        // Autoflush is on, so each println below reaches the receiver at once rather than sitting
        // in a buffer.
        PrintStream remote = new PrintStream(tv.getOutputStream(), true);

        File video = ScreensTest.write(new File(app.getCacheDir(), "Films/movie.mp4"), "a video");
        Robolectric.buildActivity(ScanActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4")).setup();
        ScanResultActivity list = Robolectric.buildActivity(ScanResultActivity.class, until(() -> shadowOf(app).getNextStartedActivity())).setup().get();
        // texts puts a newline after each TextView, so this matches a row whose name is followed
        // directly by the type text FireTV.
        until(() -> texts(list.findViewById(R.id.recyclerView)).contains("Stand-in receiver\nFireTV\n") ? true : null);
        tap(list, "Stand-in receiver");
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, until(() -> shadowOf(app).getNextStartedActivity())).setup().get();
        // Reaches the fling player behind the connected device's first service so the test can
        // read the receiver's own state, not just the app's view of it.
        PlayerDeviceImpl player = (PlayerDeviceImpl) binder.getDevice().getServices().iterator().next().getServiceDescription().getDevice();
        // Both the receiver and the binder must agree before the wheel icon is checked, since the
        // icon follows the app's state.
        until(() -> player.getStatus().state == SimplePlayerStatus.PLAYING && binder.isPlaying() ? true : null);
        assertEquals(R.drawable.ic_pause_white, wheelIcon(control));

        press(control, 0.5f, 0.5f);
        until(() -> player.getStatus().state == SimplePlayerStatus.PAUSED && !binder.isPlaying() ? true : null);
        press(control, 0.5f, 0.5f);
        until(() -> player.getStatus().state == SimplePlayerStatus.PLAYING && binder.isPlaying() ? true : null);
        // A press near the top of the wheel must raise the volume, as the wait for a volume above
        // 0.505 shows.
        press(control, 0.5f, 0.1f);
        until(() -> player.getVolume() > 0.505 ? true : null);

        AppCompatSeekBar bar = control.findViewById(R.id.progress);
        // Seeking waits for the bar's maximum to be 60000, so 30000 is halfway.
        until(() -> bar.getMax() == 60000 ? true : null);
        // setProgress from code does not invoke the listener's stop-tracking callback, which only
        // a user's touch triggers, so the fragment's handler is called by hand to send the seek.
        bar.setProgress(30000);
        ((MediaPlayerFragment) control.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onStopTrackingTouch(bar);
        until(() -> player.getPosition() >= 30000 ? true : null);

        // The receiver's own remote: its status callbacks reach the player screen.
        remote.println("pause");
        until(() -> wheelIcon(control) == R.drawable.ic_play_white && !binder.isPlaying() ? true : null);
        remote.println("play");
        until(() -> wheelIcon(control) == R.drawable.ic_pause_white && binder.isPlaying() ? true : null);

        control.findViewById(R.id.stop).performClick();
        until(() -> player.getStatus().state == SimplePlayerStatus.IDLE && control.isFinishing() ? true : null);

        // After the receiver's input is closed, the wait below needs every listed device to lack
        // the receiver's name.
        remote.close();
        until(() -> devices.stream().noneMatch(device -> "Stand-in receiver".equals(device.getFriendlyName())) ? true : null);
    }

    /**
     * Reads the wheel view's private centerResId by reflection; the assertions show it holds the
     * pause icon while playing and the play icon while paused.
     */
    private static int wheelIcon(ControlActivity control) throws Exception {
        Field icon = WheelController.class.getDeclaredField("centerResId");
        icon.setAccessible(true);
        return icon.getInt(control.findViewById(R.id.wheel_controller));
    }
}
