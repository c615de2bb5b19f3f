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
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import mediareceiver.ReceiverHost;
import subtitleservice.SubtitleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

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
        String subtitles = System.getProperty("start.subtitles", "");
        if (!subtitles.isEmpty()) {
            // The stand-in subtitle service on this machine, answering from that folder; the app's setting points at it.
            SubtitleService service = new SubtitleService(0, new File(subtitles));
            service.start();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("subtitle_service", "http://127.0.0.1:" + service.getListeningPort()).commit();
        }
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
        List<String> taps = new java.util.ArrayList<>(Arrays.asList(System.getProperty("start.tap", "").split(";")));
        taps.remove("");
        java.util.Deque<Activity> stack = new java.util.ArrayDeque<>();
        for (int i = 0, shot = 0; i < screens && intent != null; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(launch(cls, intent).get());
            idle(waitMs);
            // Each tap in turn, on the screen in front while it shows what the tap names and starts no other.
            for (boolean tapped = true; tapped; ) {
                while (!stack.isEmpty() && stack.peek().isFinishing() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
                    // It closed and started none: the screen below, if any, is back in front.
                    System.out.println("finished: " + stack.pop().getClass().getName());
                }
                if (stack.isEmpty()) break;
                show(stack.peek(), shot++);
                tapped = !taps.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null && tap(front(stack.peek()), taps.get(0));
                if (tapped) {
                    System.out.println("tap: " + taps.remove(0));
                    idle(waitMs);
                }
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

    /**
     * Brings the activity up to resumed and visible as setup() does, without running the main
     * looper until it is empty: a view that reposts itself at once, as the new-user guide's pulse
     * does, never lets it be. idle runs it instead.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        Activity activity = controller.get();
        activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        return controller.topActivityResumed(true);
    }

    /**
     * Runs the main looper for ms of real time, its clock no faster than real time: each step the
     * clock advances by the real time gone by, then the tasks due run, at most 100 a step, so a task
     * that reposts itself at once (the new-user guide's pulse) can't hold the wait.
     */
    static void idle(long ms) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long start = System.nanoTime();
        for (long last = start, now = start; now - start < ms * 1000000L; ) {
            for (int task = 0; task < 100 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /**
     * A finger's tap on the middle of the view that shows the text, on the point x,y (px) for
     * "@x,y", or a swipe for "@x,y>x2,y2"; false when the window shows no such text.
     */
    static boolean tap(View root, String what) {
        if (what.startsWith("@")) {
            String[] points = what.substring(1).split(">");
            String[] from = points[0].split(","), to = points[points.length - 1].split(",");
            float x = Float.parseFloat(from[0]), y = Float.parseFloat(from[1]);
            float dx = Float.parseFloat(to[0]) - x, dy = Float.parseFloat(to[1]) - y;
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 10 && points.length > 1; step++) {
                root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
            }
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
            return true;
        }
        View target = find(root, what, false);
        int[] at = new int[2];
        if (target != null) target.getLocationInWindow(at);
        return target != null && tap(root, "@" + (at[0] + target.getWidth() / 2) + "," + (at[1] + target.getHeight() / 2));
    }

    /** The window in front: the dialog showing, else the activity's. */
    static View front(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /** The clickable view that shows the text (or holds a view that does), as a finger finds it. */
    static View find(View view, String text) {
        return find(view, text, true);
    }

    /** The view that shows the text or, with holder, the clickable view that holds it. */
    static View find(View view, String text, boolean holder) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (!holder || v.isClickable()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, holder);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static android.widget.Toast lastToast;

    /** Prints the screen's texts, its dialog's and a toast new since the last screen, and writes its screenshot. */
    static void show(Activity activity, int index) throws Exception {
        System.out.println("== screen " + index + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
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
