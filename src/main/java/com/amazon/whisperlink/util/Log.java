package com.amazon.whisperlink.util;

/**
 * The SDK's logger: messages go to the Android log; performance marks and metrics are logged at
 * debug level.
 */
public final class Log {
    public static final String CLIENT_TWPOCTRANSPORT_ERROR = "CLIENT_TWPOCTRANSPORT_ERROR";

    /** Kinds of the performance marks and metric events the SDK reports. */
    public interface LogHandler {
        enum Metrics {
            COUNTER, START_TIMER, STOP_TIMER, REMOVE_TIMER, ADD_TIMER, RECORD
        }

        enum PerfIndicator {
            START, END
        }

        /** Groups the metric events of one operation. */
        class MetricEventHolder {
        }
    }

    private Log() {
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        android.util.Log.d(tag, message, t);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable t) {
        android.util.Log.i(tag, message, t);
    }

    public static void warning(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void warning(String tag, String message, Throwable t) {
        android.util.Log.w(tag, message, t);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }

    public static void perf(String tag, String name, String description, LogHandler.PerfIndicator indicator) {
        debug(tag, "perf " + name + " " + indicator + ": " + description);
    }

    public static LogHandler.MetricEventHolder createMetricEventHolder() {
        return new LogHandler.MetricEventHolder();
    }

    /** holder and name may be null (a RECORD without a name closes the holder's group). */
    public static void metric(LogHandler.MetricEventHolder holder, String name, LogHandler.Metrics metric, double value) {
        debug("Metric", metric + " " + name + " " + value);
    }
}
