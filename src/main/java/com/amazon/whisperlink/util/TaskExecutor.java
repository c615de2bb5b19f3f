package com.amazon.whisperlink.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of at most N threads that hands each task straight to a thread; when all threads
 * are busy, execute throws RejectedExecutionException.
 */
public class TaskExecutor {
    private static final String TAG = "TaskExecutor";
    private static final long KEEP_ALIVE_MS = 60000;

    private final String name;
    private ThreadPoolExecutor pool;

    /**
     * A task that names its thread while it runs and can be interrupted.
     */
    public abstract static class Task implements Runnable {
        private final String name;
        private volatile Thread runner;

        public Task() {
            this(null);
        }

        public Task(String name) {
            this(name, null);
        }

        /** description only documents the task. */
        public Task(String name, String description) {
            this.name = name;
        }

        protected abstract void doRun();

        @Override
        public final void run() {
            Thread t = Thread.currentThread();
            String oldName = t.getName();
            if (name != null) {
                t.setName(name);
            }
            runner = t;
            try {
                doRun();
            } finally {
                runner = null;
                t.setName(oldName);
            }
        }

        /** Interrupts the thread running the task, if any. */
        public void interrupt() {
            Thread t = runner;
            if (t != null) {
                t.interrupt();
            }
        }
    }

    public TaskExecutor(String name) {
        this.name = name;
    }

    public void initialize(int maxThreads) {
        initialize(maxThreads, null, false);
    }

    /**
     * @param rejectedHandler what to do with a task when all threads are busy; null throws
     *        RejectedExecutionException
     * @param daemon whether the pool's threads are daemon threads
     */
    public synchronized void initialize(int maxThreads, RejectedExecutionHandler rejectedHandler, final boolean daemon) {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(daemon);
                return t;
            }
        };
        pool = new ThreadPoolExecutor(0, maxThreads, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS,
                new SynchronousQueue<Runnable>(), factory,
                rejectedHandler != null ? rejectedHandler : new ThreadPoolExecutor.AbortPolicy());
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    /** Runs task on a thread named after tag. */
    public void execute(final String tag, final Runnable task) {
        pool.execute(new Task(tag) {
            @Override
            protected void doRun() {
                task.run();
            }
        });
    }

    /**
     * Stops taking tasks and waits for the running ones; after forceAfterMs they are interrupted,
     * and after totalMs in all it returns anyway.
     */
    public synchronized void shutDown(long forceAfterMs, long totalMs) {
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(forceAfterMs, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(Math.max(0, totalMs - forceAfterMs), TimeUnit.MILLISECONDS)) {
                    Log.warning(TAG, name + ": tasks still running after shutdown");
                }
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
