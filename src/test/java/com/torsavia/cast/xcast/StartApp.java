package com.torsavia.cast.xcast;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import mediareceiver.ReceiverHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (not a test; README runs it with -Dtest=StartApp). Robolectric plays
 * Android: the Application is created, then the manifest's MAIN/LAUNCHER activity is launched
 * (or the activity that takes -Dstart.action/-Dstart.data/-Dstart.type), and every activity it
 * starts in turn, as the system would, with the manifest's services running. Each screen's visible
 * texts are printed and a screenshot PNG is written; its path is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        hostServices();
        // This phone has the app exempt from battery optimisation (a system setting), so the player
        // shows no battery warning and no new-user guide, whose pulse reposts itself at once and
        // would keep Robolectric's looper busy for ever.
        shadowOf((PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        String media = System.getProperty("start.media", "");
        if (!media.isEmpty()) {
            // The phone's media files (or folders), indexed for the folder screens; storage access granted.
            MediaIndex.index(Arrays.stream(media.split(",")).map(File::new).toArray(File[]::new));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String receiver = System.getProperty("start.receiver", "");
        Process tv = receiver.isEmpty() ? null : startReceiver(receiver);
        String action = System.getProperty("start.action", "");
        Intent intent;
        if (action.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            intent = new Intent(action);
            String data = System.getProperty("start.data", "");
            String type = System.getProperty("start.type", null);
            Uri uri = data.isEmpty() ? null : Uri.parse(data);
            if (Intent.ACTION_SEND.equals(action)) {
                intent.setType(type).putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setDataAndType(uri, type);
            }
            intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(app.getPackageName());
        }
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("no activity takes " + intent);
        intent.setClassName(app, found.get(0).activityInfo.name);
        long waitMs = Long.getLong("start.wait", 3000);
        int screens = Integer.getInteger("start.screens", 4);
        String tap = System.getProperty("start.tap", "");
        for (int i = 0; i < screens && intent != null; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle(waitMs);
            show(activity, i);
            View target = tap.isEmpty() ? null : find(activity.getWindow().getDecorView(), tap);
            if (target != null) {
                System.out.println("tap: " + tap);
                target.performClick();
                tap = "";
                idle(waitMs);
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                System.out.println("started outside the app: " + intent);
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        if (tv != null) {
            tv.getOutputStream().close(); // the receiver shuts down
            tv.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /**
     * Starts the stand-in media receiver called name (a TV in a process of its own) and tells it
     * this phone's WhisperLink address, once the platform the app started has one. This phone's
     * Wi-Fi address, which the media URLs the app hands out name, is loopback.
     */
    static Process startReceiver(String name) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Route inet = null;
        for (int i = 0; i < 600 && inet == null; i++) {
            Device phone = WhisperLinkUtil.getLocalDevice(false);
            inet = phone == null ? null : phone.getRoutes().get("inet");
            if (inet == null) Thread.sleep(50);
        }
        return ReceiverHost.spawn(name, "127.0.0.1:" + inet.getUnsecurePort());
    }

    /**
     * Runs each service of the manifest, as Android would on the first bind: created once, and
     * every bindService of its component is handed its binder.
     */
    static List<Service> hostServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new java.util.ArrayList<>();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ComponentName component = new ComponentName(app, info.name);
            Intent intent = new Intent().setComponent(component);
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            services.add(service);
        }
        return services;
    }

    static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The clickable view that shows the text (or holds a view that does), as a finger finds it. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void show(Activity activity, int index) throws Exception {
        System.out.println("== screen " + index + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
