/*
 * Drives the app under Robolectric with the main looper paused, so every timed step, such as the
 * 10 s refresh or the 10 s connection timeout, happens only when a test idles the looper by that
 * much. Each test names the TVs discovery should find in the stubtv.devices property before the
 * app's services start. It then reaches the device list through ScanActivity, taps rows and dialog
 * buttons with PlayerTest's helpers, and checks which activities were started and which device the
 * service's binder holds. tearDown ends the opened screens, stops the services and clears the
 * property, so one test's TVs and screens don't reach the next.
 */
package com.torsavia.cast.xcast;

import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.torsavia.cast.xcast.service.PlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.CurrentMedia;
import unnamed.MediaLibrary;
import unnamed.SharedPrefsProvider;

import static android.os.Looper.getMainLooper;
import static com.torsavia.cast.xcast.PlayerTest.click;
import static com.torsavia.cast.xcast.PlayerTest.device;
import static com.torsavia.cast.xcast.PlayerTest.open;
import static com.torsavia.cast.xcast.PlayerTest.press;
import static com.torsavia.cast.xcast.PlayerTest.tap;
import static com.torsavia.cast.xcast.ScreensTest.texts;
import static com.torsavia.cast.xcast.ScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list the launcher opens, connecting to a TV from it, and the player's device picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test replaces this with the services it starts; the empty list means tearDown has
     * nothing to stop if a test fails before starting them.
     */
    private List<Service> services = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Ends every activity opened through PlayerTest.open, newest first, before the services
        // are stopped.
        PlayerTest.close();
        ScreensTest.stop(services);
        // System properties are JVM-wide, so without this the next test's discovery would still
        // find these TVs.
        System.clearProperty("stubtv.devices");
    }

    /** The launcher finds the TVs and lists them; the Wi-Fi label and its tap; refresh, FAQ, feedback. */
    @Test
    public void launcherListsTheTvsWithWifiRefreshFaqAndFeedback() throws Exception {
        // Each TV is written as name@address, and entries are separated by ';'.
        System.setProperty("stubtv.devices", "Stand-in TV@127.0.0.1;Bedroom TV@127.0.0.2");
        services = StartApp.hostServices();
        open(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        // Robolectric only records the intent ScanActivity starts, so the test polls for it and
        // opens ScanResultActivity by hand.
        Intent next = until(() -> shadowOf(app).getNextStartedActivity());
        ScanResultActivity list = open(ScanResultActivity.class, next);
        until(() -> texts(list.findViewById(R.id.recyclerView)).contains("Bedroom TV") ? true : null);
        assertTrue(texts(list.findViewById(R.id.recyclerView)).contains("Stand-in TV\nDLNA\n"));

        // The label follows the Wi-Fi network the phone joins.
        TextView wifi = list.findViewById(R.id.current_wifi);
        // No active network has been set on the shadow ConnectivityManager yet, so the label
        // starts as the not-connected string.
        assertEquals(list.getString(R.string.wifi_not_connected), wifi.getText().toString());
        NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(joined);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // Sent only after the active network and SSID are in place, because the receiver reads
        // them when it handles the broadcast. With the looper paused, it runs only at the idle
        // below.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
        shadowOf(getMainLooper()).idle();
        assertEquals("Home", wifi.getText().toString());
        ((View) wifi.getParent()).performClick();
        // The tap lands on the label's parent row, which opens the system Wi-Fi settings screen,
        // checked by class name.
        assertEquals("com.android.settings.wifi.WifiSettings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Refresh spins for 10 s.
        shadowOf(list).clickMenuItem(R.id.refresh);
        SwipeRefreshLayout spinner = list.findViewById(R.id.SwipeRefreshLayout);
        assertTrue(spinner.isRefreshing());
        // With the looper paused, the spinner stops only once 10 s of looper time have passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(spinner.isRefreshing());

        shadowOf(list).clickMenuItem(R.id.faq);
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Feedback: sent only with an issue chosen and the TV named, by e-mail, with the page.
        shadowOf(list).clickMenuItem(R.id.feedback);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        View send = feedback.getButton(DialogInterface.BUTTON_POSITIVE);
        ((RadioGroup) feedback.findViewById(R.id.issue_group)).getChildAt(1).performClick();
        // Choosing an issue alone leaves Send disabled; the message must be filled in too.
        assertFalse(send.isEnabled());
        ((EditText) feedback.findViewById(R.id.feedback_msg)).setText("Bedroom TV");
        click(send);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The radio child at index 1 is sent as issue:2, so issues are numbered from one; page
        // names the screen the feedback was sent from.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("page:scan_result_page\nissue:2\ncast_device:Bedroom TV"));
    }

    /**
     * A TV that doesn't answer gives the timeout dialog after 10 s; one that does opens the
     * player for the shared video; tapped once connected, it opens the main screen at once.
     */
    @Test
    public void connectTimesOutThenOpensThePlayerOrStraightAway() throws Exception {
        // Nothing answers at the second TV's address, so its connection never completes and the
        // timeout path runs.
        System.setProperty("stubtv.devices", "Stand-in TV@127.0.0.1;Far TV@198.51.100.1");
        services = StartApp.hostServices();
        // The first service's binder: device() waits on its device list, and the checks below read
        // which TV and media it ends up holding.
        PlayService.PlayerBinder binder = (PlayService.PlayerBinder) services.get(0).onBind(new Intent());
        ConnectableDevice tv = device(binder, "Stand-in TV");
        File video = ScreensTest.write(new File(app.getCacheDir(), "Films/movie.mp4"), "a video");
        // An ACTION_VIEW intent with a file URI and a video type stands for a shared video, which
        // ScanActivity passes on to the player.
        open(ScanActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4"));
        ScanResultActivity list = open(ScanResultActivity.class, until(() -> shadowOf(app).getNextStartedActivity()));

        // until keeps retrying the tap, because tap returns null until discovery has listed the
        // row.
        until(() -> tap(list, "Far TV"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(timeout.getWindow().getDecorView()).contains(list.getString(R.string.connection_time_out_tip_title)));
        click(timeout.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The timeout dialog's negative button opens WebActivity.
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tap(list, "Stand-in TV");
        Intent player = until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(ControlActivity.class.getName(), player.getComponent().getClassName());
        // 0 is the playing_type the video tests open the player with.
        assertEquals(0, player.getIntExtra("playing_type", -1));
        assertSame(tv, binder.getDevice());
        assertEquals(video.getPath(), binder.getCurrentMedia().getFilePath());
        // The list finishes itself once it hands over to the player.
        assertTrue(list.isFinishing());

        // Nothing shared this time: the TV, already connected, opens the main screen at once.
        CurrentMedia.clear();
        ScanResultActivity again = open(ScanResultActivity.class, new Intent());
        until(() -> tap(again, "Stand-in TV"));
        // The main screen starts straight from the tap, with no connection wait, and the binder
        // still holds the same device object.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertSame(tv, binder.getDevice());
    }

    /**
     * The player's cast icon lists the TVs, two on one address as two; a tap moves to the
     * TV tapped and closes the list; "stop cast" disconnects, closes the app's screens and returns
     * to ScanActivity; the closed player's list hears of no more TVs.
     */
    @Test
    public void pickerSwitchesTheTvThenStopCastReturnsToScan() throws Exception {
        // Both TVs share one address, yet the picker must list them as two entries.
        System.setProperty("stubtv.devices", "Stand-in TV@127.0.0.1;Bedroom TV@127.0.0.1");
        services = StartApp.hostServices();
        PlayService.PlayerBinder binder = PlayerTest.connect(services, "Stand-in TV");
        ConnectableDevice tv = binder.getDevice();
        binder.setCurrentMedia(MediaLibrary.createMediaItem(ScreensTest.write(new File(app.getCacheDir(), "clip.mp4"), "a video"), 0));
        // Turns off the battery guide's self-reposting pulse, so the paused looper can reach idle.
        SharedPrefsProvider.get(app).edit().putBoolean("new_user", false).commit();
        MainActivity main = open(MainActivity.class, new Intent());
        ControlActivity control = open(ControlActivity.class, new Intent().putExtra("playing_type", 0));
        until(() -> binder.isPlaying() ? true : null);
        press(control, 0.5f, 0.5f); // pause
        // The second wait confirms that the pause reached the service before the picker opens.
        until(() -> binder.isPlaying() ? null : true);

        shadowOf(control).clickMenuItem(R.id.cast);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        until(() -> tap(picker.getWindow().getDecorView(), "Bedroom TV"));
        assertFalse(picker.isShowing());
        // The switch completes asynchronously, so the binder's device is polled until its name
        // changes; that object is then the new TV.
        ConnectableDevice bedroom = until(() -> "Bedroom TV".equals(binder.getDevice().getFriendlyName()) ? binder.getDevice() : null);
        assertTrue(bedroom.isConnected());
        assertFalse(tv.isConnected());

        shadowOf(control).clickMenuItem(R.id.cast);
        // The picker dialog object is reused when the menu is tapped again, and its positive
        // button is "stop cast".
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(bedroom.isConnected());
        assertTrue(control.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(ScanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PlayerTest.close();
        // Adds a third TV on the same address only after the player's screens are destroyed.
        System.setProperty("stubtv.devices", "Stand-in TV@127.0.0.1;Bedroom TV@127.0.0.1;Kitchen TV@127.0.0.1");
        binder.startDiscovery();
        shadowOf(getMainLooper()).idle();
        // The count stays at 2 even after discovery reruns with three TVs, which shows the
        // destroyed picker's list stopped receiving device updates.
        assertEquals(2, ((RecyclerView) ((ViewGroup) picker.findViewById(R.id.recyclerView_container)).getChildAt(0)).getAdapter().getItemCount());
    }
}
