/*
 * Drives the settings, rate-prompt, feedback and player screens with a paused main looper, so each
 * test moves time itself with idle, idleFor or until before it checks dialogs and started intents.
 * The shadow application queues every activity the app starts, and next() takes them in order;
 * sendFeedback fills and submits the form on screen and returns the mail intent. Player tests host
 * the manifest's services and connect a TV through them first. They keep that list in services so
 * stopServers can end them after each test.
 */
package com.torsavia.cast.xcast;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.view.GuideView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.MediaLibrary;
import unnamed.Prefs;
import unnamed.SharedPrefsProvider;

import static com.torsavia.cast.xcast.ScreensTest.connectTv;
import static com.torsavia.cast.xcast.ScreensTest.dialogButton;
import static com.torsavia.cast.xcast.ScreensTest.until;
import static com.torsavia.cast.xcast.ScreensTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, the rate prompt and the feedback forms it leads to, and the battery warning on the
 * player screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Service> services = new ArrayList<>();

    @After
    public void stopServers() throws Exception {
        // Runs after every test, failed ones included, so servers from one test don't carry into
        // the next.
        ScreensTest.stop(services);
    }

    /**
     * Removes and returns the oldest intent the app started since the queue was last cleared, or
     * null when the queue is empty.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Types into the feedback form on screen and submits it: the mail app gets the text. */
    private Intent sendFeedback(String text) throws Exception {
        // Waited for through until, since the click that opens the form may only have posted its
        // showing to the paused looper.
        AlertDialog form = until(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        ((EditText) form.findViewById(R.id.suggest_feedback_et)).setText(text);
        // Drops intents queued earlier, such as the help page's, so the next() below returns the
        // intent this submit starts.
        shadowOf(app).clearNextStartedActivities();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent mail = next();
        // The data is a bare mailto: with no address; callers check the body, which is the typed
        // text plus lines the app appends.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void languageRestartsTheScreenInItThenHelpFeedbackVersion() throws Exception {
        try {
            // setup() runs the activity up to resumed and visible and then idles the main looper.
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertEquals("Version 1.0", text(settings, R.id.version));
            settings.findViewById(R.id.language).performClick();
            AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
            // Index 2 of the list is Deutsch; index 0, chosen further down, is Auto.
            assertEquals("Deutsch", languages.getListView().getAdapter().getItem(2));
            // Choosing a language finishes this screen and starts a fresh one so its strings load
            // in the new locale; next() returns that restart intent.
            languages.getListView().performItemClick(null, 2, 2);
            assertTrue(settings.isFinishing());
            SettingActivity german = Robolectric.buildActivity(SettingActivity.class, next()).setup().get();
            assertEquals(Locale.GERMAN, german.getResources().getConfiguration().locale);
            assertEquals("Deutsch", text(german, R.id.language_tv_desc));
            assertEquals("Hilfe", text(german, R.id.help));

            german.findViewById(R.id.help).performClick();
            Intent help = next();
            assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
            assertNull(help.getStringExtra("content"));
            german.findViewById(R.id.feedback).performClick();
            // From settings the app appends the page: "Too slow" becomes "Too
            // slow\npage:setting_page".
            assertEquals("Too slow\npage:setting_page", sendFeedback("Too slow").getStringExtra(Intent.EXTRA_TEXT));

            // Auto brings the system's language back.
            german.findViewById(R.id.language).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Robolectric's default locale is English, so Auto shows "Help" again.
            assertEquals("Help", text(Robolectric.buildActivity(SettingActivity.class, next()).setup().get(), R.id.help));
        } finally {
            // Restores the language setting and the app's locale even after a failed assertion, so
            // later tests that compare English strings still hold.
            SharedPrefsProvider.setLanguageIndex(app, -1);
            MyApplication.getInstance().updateLocale(app);
            app.getResources();
        }
    }

    /** The phone has the store app, which the prompt's Rate button opens. */
    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    /** MediaPlayerFragment counts each cast that plays (see BrowseTest); five bring the prompt. */
    @Test
    public void ratePromptAfterFiveCastsLeadsToTheFeedbackMail() throws Exception {
        installStore();
        // Five counted casts meet the first threshold, so the prompt appears once MainActivity
        // starts.
        Prefs.putInt("RateCastCount", 5);
        Robolectric.buildActivity(MainActivity.class).setup();
        // idleFor advances the paused looper's clock by 3 s and runs the tasks that fall due, the
        // delayed prompt among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you enjoy using XCast?", ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // The count starts again; the next prompt waits for twice as many casts.
        assertEquals(0, Prefs.getInt("RateCastCount", -1));
        // showRateCount counts the prompts shown; at 1, the next prompt needs 10 casts, as the
        // next test checks.
        assertEquals(1, Prefs.getInt("showRateCount", 0));

        // Declining shows a second dialog, and idle() lets it show before its positive button is
        // pressed.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // not really
        shadowOf(Looper.getMainLooper()).idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE); // send feedback
        // From the main screen the body is the typed text alone, with no page line.
        assertEquals("Hard to find the TV", sendFeedback("Hard to find the TV").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratePromptWaitsForMoreCastsEachTimeAndStopsOnceRated() throws Exception {
        // Preset as after one prompt, with 9 casts, one short of the 10 needed; commit() writes at
        // once, so MainActivity reads these values on start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("showRateCount", 1).putInt("RateCastCount", 9)
                .putString("remote_config", "{\"rateType\":1}").commit();
        installStore();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Below the threshold no dialog shows, and the count stays at 9 rather than being reset.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(9, Prefs.getInt("RateCastCount", 0));

        Prefs.putInt("RateCastCount", 10);
        // The prompt check runs again on resume, now with 10 casts.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.lib_rate), ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialogButton(DialogInterface.BUTTON_POSITIVE); // rate
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());

        // Clears the latest-dialog record so the null check below sees only a dialog shown after
        // this point.
        ShadowDialog.reset();
        Prefs.putInt("RateCastCount", 50);
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 50 casts are well past the threshold, yet no prompt shows once the user has chosen Rate.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * A new user, not exempt from battery optimisation: on the player the guide pulses over the
     * warning until a tap dismisses it for good; the warning leads to the system's setting.
     */
    @Test
    public void batteryWarningOnThePlayerOpensTheSettingsGuide() throws Exception {
        // Kept in the field so stopServers ends these services.
        services = StartApp.hostServices();
        PlayService.PlayerBinder binder = connectTv(services);
        binder.setCurrentMedia(MediaLibrary.createMediaItem(write(new File(app.getCacheDir(), "v.mp4"), "video"), 0));
        // StartApp.launch is used instead of setup(), since the guide's pulse reposts itself at
        // once and setup's idling would never end; idle(1000) runs the looper for a bounded
        // second.
        ActivityController<ControlActivity> player = StartApp.launch(ControlActivity.class, new Intent().putExtra("playing_type", 0));
        StartApp.idle(1000);
        View screen = player.get().getWindow().getDecorView();
        assertTrue(BrowseTest.find(screen, GuideView.class).isShown());
        // A tap at pixel 160,200 lands on the guide overlay and dismisses it.
        StartApp.tap(screen, "@160,200");
        // Polls until new_user is stored as false; returning null means keep waiting.
        until(() -> SharedPrefsProvider.get(app).getBoolean("new_user", true) ? null : true);
        assertNull(BrowseTest.find(screen, GuideView.class));

        Toolbar toolbar = player.get().findViewById(R.id.toolbar);
        // The warning item reaches the toolbar menu later, so the test waits for it.
        MenuItem warning = until(() -> toolbar.getMenu().findItem(R.id.warning));
        assertTrue(warning.isVisible());
        // The click listener is on the item's action view, not the menu item itself.
        warning.getActionView().performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE); // go to settings
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next().getAction());

        // Exempted there: back on the player the warning is gone.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Resume checks the exemption again and hides the item.
        player.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toolbar.getMenu().findItem(R.id.warning).isVisible());
    }

    /** A cast that won't start: after 15 s the player asks; "no" gives tips, whose form mails both answers. */
    @Test
    public void stuckCastLeadsToTheChoiceFeedbackMail() throws Exception {
        services = StartApp.hostServices();
        // Not a new user, so no guide pulse keeps setup() below from finishing its idling.
        SharedPrefsProvider.get(app).edit().putBoolean("new_user", false).commit();
        PlayService.PlayerBinder binder = connectTv(services);
        // Gone from the phone: the app's server answers the TV with 404.
        binder.setCurrentMedia(MediaLibrary.createMediaItem(new File(app.getCacheDir(), "gone.mp4"), 0));
        Robolectric.buildActivity(ControlActivity.class, new Intent().putExtra("playing_type", 0)).setup();
        // Fifteen seconds of looper time is the wait after which the player asks whether to retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        dialogButton(DialogInterface.BUTTON_NEGATIVE); // no retry
        dialogButton(DialogInterface.BUTTON_NEUTRAL); // feedback
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) ((RadioGroup) form.findViewById(R.id.cast_group)).getChildAt(0)).setChecked(true);
        // Submit stays disabled until both questions have an answer.
        assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((RadioButton) ((RadioGroup) form.findViewById(R.id.device_group)).getChildAt(1)).setChecked(true);
        shadowOf(app).clearNextStartedActivities();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent mail = next();
        assertEquals("mailto:", mail.getDataString());
        // Each answer is sent as its 1-based position: child 0 of cast_group gives restart_app:1,
        // and child 1 of device_group gives reboot_device:2. The protocol, the page and the file's
        // extension follow.
        assertEquals("restart_app:1\nreboot_device:2\nprotocol:DLNA\npage:playing_page\nmedia_type:mp4\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
