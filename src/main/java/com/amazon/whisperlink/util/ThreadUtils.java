package com.amazon.whisperlink.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility methods for handling threads and thread groups
 */
public class ThreadUtils {
    private static final String TAG = "ThreadUtils";
    /**
     * Real thread names only contain this string, because the factory adds a "WP_<n>_" prefix and
     * a count suffix. That is why buildThreadInfo matches it with indexOf.
     */
    private static final String MASTER_THREAD_NAME = "WhisperPlayMainThread";
    /**
     * Every thread made by TaggingThreadFactory joins this group, whichever pool it serves.
     * dumpThreads uses the group to split WP threads from all others.
     */
    private static final ThreadGroup mGroup = new ThreadGroup("WPThreadGroup");

    // Worker thread pool
    private static final ExecutorService mPool = newCachedThreadPool("WPWorker");

    private static volatile boolean mThreadDumpEnabled;

    // Handle of the scheduled thread dump, kept so that disabling can cancel it
    private static ScheduledFuture<?> mThreadDumpFuture;

    // Single-threaded scheduler backing the main WP thread
    private static final ScheduledExecutorService mWPThread = newScheduledThreadPool(
            MASTER_THREAD_NAME, 1);

    /**
     * Synchronized so that checking the flag, scheduling the dump and setting the flag happen as
     * one step. Enabling twice in a row schedules the dump only once.
     */
    public synchronized static void enableThreadDump(boolean inThreadDumpEnabled) {
        if (mThreadDumpEnabled == inThreadDumpEnabled) {
            return;
        } else {
            if (inThreadDumpEnabled) {
                // The dump runs on the single WP thread, first after 5 seconds and then every 2
                // seconds. It is queued between the other WP tasks.
                mThreadDumpFuture = mWPThread.scheduleAtFixedRate(mThreadDump, 5, 2, TimeUnit.SECONDS);
            } else if (mThreadDumpFuture != null) {
                mThreadDumpFuture.cancel(false);
                mThreadDumpFuture = null;
            }
            mThreadDumpEnabled = inThreadDumpEnabled;
        }
    }

    // Runnable for printing out threads in WP
    private static final Runnable mThreadDump = new Runnable() {
        @Override
        public void run() {
            Log.debug(TAG, "***** Thread Dump Start *****");
            dumpThreads();
            Log.debug(TAG, "***** Thread Dump End *****");
        }
    };

    /**
     * To add tag to thread name
     */
    static String setupDecoration(String tag) {
        // Returns the name from before tagging so cleanupDecoration can restore it. A null tag
        // leaves the name unchanged and logs nothing.
        String oldThreadName = Thread.currentThread().getName();
        if (tag != null) {
            Thread.currentThread().setName(oldThreadName + "(" + tag + ")");
            Log.debug(TAG, "Start " + Thread.currentThread().getName());
        }
        return oldThreadName;
    }

    /**
     * To remove tag from thread name
     */
    static void cleanupDecoration(String tag, String oldThreadName) {
        if (tag != null) {
            Log.debug(TAG, "End " + Thread.currentThread().getName());
        }
        // Restores the name even when tag is null, so a pooled thread never keeps a previous
        // task's tag.
        Thread.currentThread().setName(oldThreadName);
    }

    /**
     * To perform any operation on runnable (decorate) for adding/removing tag. It also tracks timers
     * for tagged output.
     * @param tag Tag to add against thread
     * @param command runnable to perform tagging
     */
    private static Runnable decorate(final String tag, final Runnable command, final String metricsTag, final long delayOffsetMS, final long periodOffsetMS) {

        // The wrapper is built when the task is posted, so mStartTime marks the post time. The
        // first metric is the wait from posting to running, minus the requested delay.
        return new Runnable() {
            long mStartTime = System.nanoTime() / 1000;
            long mOffset = delayOffsetMS;

            @Override
            public void run() {
                long runTime = System.nanoTime() / 1000;
                Log.metric(null, metricsTag, Log.LogHandler.Metrics.ADD_TIMER, runTime - mStartTime - mOffset * 1000);
                String oldThread = setupDecoration(tag);
                try {
                    command.run();
                } finally {
                    // Inside finally so the name is restored and the timer rearmed even when the
                    // command throws.
                    cleanupDecoration(tag, oldThread);
                    // For repeated runs the next metric counts from the end of this run, and the
                    // offset switches to the period. This matches the spacing of
                    // scheduleWithFixedDelay.
                    mStartTime = System.nanoTime() / 1000;
                    mOffset = periodOffsetMS;
                }
            }
        };

    }

    /**
     * To perform any operation on callable (decorate) for adding/removing tag.  It also tracks timers
     * for tagged output.
     *
     * @param tag Tag to add against thread
     * @param command callable to perform tagging
     * @return T The return object of the Callable
     */
    private static <T> Callable<T> decorate(final String tag, final Callable<T> command, final String metricsTag, final long delayOffsetMS) {

        // Callables are run once, so there is no period offset and the timer is never rearmed.
        return new Callable<T>() {
            long mStartTime = System.nanoTime() / 1000;

            public T call() throws Exception {
                long runTime = System.nanoTime() / 1000;
                Log.metric(null, metricsTag, Log.LogHandler.Metrics.ADD_TIMER, runTime - mStartTime - delayOffsetMS);
                String oldThread = setupDecoration(tag);
                try {
                    return command.call();
                } finally {
                    cleanupDecoration(tag, oldThread);
                }
            }
        };
    }

    /**
     * To execute Runnable on worker thread (utilize worker thread pool)
     */
    public static void runInWorker(String tag, Runnable cmd) {
        // The worker pool is cached: an idle thread is reused, otherwise a new one is started.
        // Tasks here never queue behind each other.
        mPool.execute(decorate(tag, cmd, "WHISPERLINK_THREADPOOL_TASK_TIME_TO_RUN_", 0, 0));
    }

    /**
     * To execute Callable on worker thread (utilize worker thread pool). Passes back a Future
     * object on which the user can query for when the call is done executing.
     *
     * @return Future object which the user can use to query if call has executed and
     *    get the output objet.
     */
    public static <T> Future<T> submitToWorker(String tag, Callable<T> cmd) {
        return mPool.submit(decorate(tag, cmd, "WHISPERLINK_THREADPOOL_TASK_TIME_TO_RUN_", 0));
    }

    /**
     * To execute Runnable on critical WP-Lite thread.
     */
    public static void postToWPThread(Runnable cmd) {
        // Untagged posts skip decorate, so they record no metric and do not rename the thread.
        mWPThread.execute(cmd);
    }

    /**
     * To post delayed runnable on critical WP-Lite Thread.
     */
    public static void postDelayedToWPThread(Runnable cmd, long delayMS) {
        mWPThread.schedule(cmd, delayMS, TimeUnit.MILLISECONDS);
    }

    /**
     * To post delayed runnable on critical WP-Lite Thread.
     */
    public static void postDelayedToWPThread(Runnable cmd, long firstDelayMS, long delayMS) {
        // The delay counts from the end of one run to the start of the next. Since the WP
        // scheduler has one thread, a long task delays every later WP task.
        mWPThread.scheduleWithFixedDelay(cmd, firstDelayMS, delayMS, TimeUnit.MILLISECONDS);
    }

    /**
     * To post runnable on the critical WhisperPlay-Lite Thread with hooks to Metrics.
     */
    public static void postToWPThread(String tag, Runnable cmd) {
        mWPThread.execute(decorate(tag, cmd, "WHISPERLINK_MAIN_THREAD_TASK_TIME_TO_RUN_", 0, 0));
    }

    /**
     * To post delayed runnable on the critical WhisperPlay-Lite Thread with hooks to Metrics.
     */
    public static void postDelayedToWPThread(String tag, Runnable cmd, long delayMS) {
        mWPThread.schedule(decorate(tag, cmd, "WHISPERLINK_MAIN_THREAD_TASK_TIME_TO_RUN_", delayMS, 0), delayMS, TimeUnit.MILLISECONDS);
    }

    /**
     * To post delayed runnable on the critical WhisperPlay-Lite Thread with hooks to Metrics.
     *
     * @param periodMS long - the period in milliseconds between successive tasks.
     */
    public static void postDelayedToWPThread(String tag, Runnable cmd, long firstDelayMS, long periodMS) {
        mWPThread.scheduleWithFixedDelay(decorate(tag, cmd, "WHISPERLINK_MAIN_THREAD_TASK_TIME_TO_RUN_", firstDelayMS, periodMS), firstDelayMS, periodMS, TimeUnit.MILLISECONDS);
    }

    /**
     * To execute Runnable on worker thread (utilize worker thread pool)
     */
    public static void runInWorker(Runnable cmd) {
        runInWorker("TagUnset", cmd);
    }

    /**
     * To put the thread in sleep (without exception handling)
     */
    public static void sleepQuitely(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * To build information of thread (Thread name, isDaemon or not, status and queue size)
     */
    private static String buildThreadInfo(Thread t) {
        StringBuilder sb = new StringBuilder("Thread:");
        sb.append(t.getName()).append(" ");
        if (t.isDaemon()) {
            sb.append("Daemon").append(" ");
        }
        sb.append("Status:").append(t.getState().name());

        // The size comes from the single WP scheduler's queue and includes delayed and periodic
        // tasks waiting there.
        if (t.getName().indexOf(MASTER_THREAD_NAME) != -1
                && mWPThread instanceof ScheduledThreadPoolExecutor) {
            sb.append(" Queue Size:").append(
                    ((ScheduledThreadPoolExecutor) mWPThread).getQueue().size());
        }
        return sb.toString();
    }

    /**
     * print details of all the threads running in WP including the tag
     */
    public static void dumpThreads() {
        int count = mGroup.activeCount();
        ThreadGroup rootGroup = mGroup.getParent();
        int rootGroupCount = rootGroup.activeCount();
        // enumerate copies at most all.length threads, so threads started after the count was
        // taken are left out. The recursive call also covers subgroups of the parent.
        Thread[] all = new Thread[rootGroupCount];
        List<String> wpThreads = new ArrayList<String>(count);
        List<String> nonWPThreads = new ArrayList<String>(rootGroupCount - count);
        rootGroup.enumerate(all, true);
        int clingThreadCount = 0;
        for (Thread t : all) {
            if (t == null) {
                continue;
            }
            ThreadGroup tg = t.getThreadGroup();
            // A thread counts as WP if it is in mGroup, in a group below it, or in a group named
            // "WPThreads".
            if (mGroup.equals(tg) || mGroup.parentOf(tg) || (tg != null && "WPThreads".equals(tg.getName()))) {
                wpThreads.add(buildThreadInfo(t));
            } else {
                nonWPThreads.add(buildThreadInfo(t));
                // Threads with the factory's "WP_" prefix found outside mGroup also get their
                // group name logged.
                if (t.getName().startsWith("WP_")) {
                    ThreadGroup codeWPThreadGroup = t.getThreadGroup();
                    nonWPThreads.add("  Above thread group:"
                            + (codeWPThreadGroup != null ? codeWPThreadGroup.getName() : "noGroup"));
                }
            }
            if (t.getName().contains("cling")) {
                clingThreadCount++;
            }
        }

        Log.debug(TAG, "Thread dump of " + count + " threads for " + mGroup.getName()
                + " and " + clingThreadCount + " cling threads out of total:" + rootGroupCount);
        // Only the WP list is sorted. Each entry starts with "Thread:" and the thread name, so the
        // order follows the names.
        Collections.sort(wpThreads);
        for (String info : wpThreads) {
            Log.debug(TAG, info);
        }
        Log.debug(TAG, "=======================");
        for (String info : nonWPThreads) {
            Log.debug(TAG, info);
        }
    }

    /**
     * creates a fixed thread pool
     * 
     * @param namePrefix
     *            thread name prefix
     * @param nThreads
     *            thread pool size
     * @return new fixed thread pool
     */
    public static ExecutorService newFixedThreadPool(String namePrefix, int nThreads) {
        return Executors.newFixedThreadPool(nThreads, new TaggingThreadFactory(namePrefix));
    }

    /**
     * creates a scheduled thread pool
     * 
     * @param namePrefix
     *            thread name prefix
     * @param nThreads
     *            thread pool size
     * @return new scheduled thread pool
     */
    public static ScheduledExecutorService newScheduledThreadPool(String namePrefix, int nThreads) {
        return Executors
                .newScheduledThreadPool(nThreads, new TaggingThreadFactory(namePrefix));
    }

    /**
     * creates a cached thread pool
     * 
     * @param namePrefix
     *            thread name prefix
     * @return new cached thread pool
     */
    public static ExecutorService newCachedThreadPool(String namePrefix) {
        return Executors.newCachedThreadPool(new TaggingThreadFactory(namePrefix));
    }

    /**
     * creates a new single threaded executor
     * 
     * @param namePrefix
     *            thread name prefix
     * @return new single thread executor
     */
    public static ExecutorService newSingleThreadExecutor(String namePrefix) {
        return Executors.newSingleThreadExecutor(new TaggingThreadFactory(namePrefix));
    }

    /**
     * @return new thread with runnable object
     */
    public static Thread newThread(String name, Runnable r) {
        return new TaggingThreadFactory(name).newThread(r);
    }

    /**
     * @return new thread
     */
    public static Thread newThread(String name) {
        // With a null runnable the thread does nothing when started.
        return newThread(name, null);
    }

    /**
     * @return the mGroup
     */
    public static ThreadGroup getWPGroup() {
        return mGroup;
    }

    /**
     * Names threads "WP_<factory number>_<prefix>_<thread count>". For example, the third factory
     * made, with prefix "Net", names its first two threads WP_3_Net_0 and WP_3_Net_1. Factory
     * numbers are shared by all factories in the process.
     */
    public static class TaggingThreadFactory implements ThreadFactory {

        private static final String SDK_NAME = "WP";
        private final String mThreadName;
        private static final String SEPARATOR = "_";
        public static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);
        public final AtomicInteger mCount = new AtomicInteger(0);

        public TaggingThreadFactory(String namePrefix) {
            mThreadName = SDK_NAME + SEPARATOR + INSTANCE_COUNTER.incrementAndGet() + SEPARATOR
                    + namePrefix + SEPARATOR;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Appending a running count to mThreadName for the thread name
            return new Thread(mGroup, r, mThreadName + mCount.getAndIncrement());
        }

    }

}
