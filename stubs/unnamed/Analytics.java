/*
 * Stand-in for the analytics service (not rebuilt): every event, screen and issue it is given is
 * written to the log. An event counts as recorded (true) once init has been called.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";
    private static AnalyticsConfig config;

    public static void init(Context context, AnalyticsConfig analyticsConfig) {
        config = analyticsConfig;
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static boolean logEvent(String event) {
        return record("event " + event);
    }

    public static boolean logEvent(String category, String action) {
        return record("event " + category + " / " + action);
    }

    public static boolean logEvent(String category, String action, String label) {
        return record("event " + category + " / " + action + " / " + label);
    }

    public static boolean logEventWithLabel(String category, String action, String label) {
        return logEvent(category, action, label);
    }

    public static void logScreen(String screen) {
        record("screen " + screen);
    }

    public static void trackScreen(String screen) {
        logScreen(screen);
    }

    public static void trackPage(String page) {
        record("page " + page);
    }

    public static void trackPlay(String type) {
        record("play " + type);
    }

    public static void logTimeout() {
        record("timeout");
    }

    public static void logIssue(String issue, String detail, boolean fatal) {
        record((fatal ? "fatal issue " : "issue ") + issue + ": " + detail);
    }

    private static boolean record(String what) {
        Log.i(TAG, what);
        // Nothing is sent to the service. The flag only says whether init was given a non-null
        // config, so init(context, null) makes every call return false.
        return config != null;
    }
}
