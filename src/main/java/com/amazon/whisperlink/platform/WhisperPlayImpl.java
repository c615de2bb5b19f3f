/*
 * Manages the WhisperPlay lifecycle as a singleton, counting registered LifecycleListener objects.
 * The first added listener starts WhisperPlay by binding to the WhisperLink platform. Removing the
 * last one schedules a delayed shutdown, which gives up if a listener is registered by the time it
 * runs. Platform connect callbacks start the ConnectionManager and discovery.
 * onServiceDiscoveryReady moves the state to STARTED and broadcasts onCreate (once per start) and
 * onReady. Most work is posted to the WP thread so add, remove, start and shutdown run in order.
 * Callbacks for a single listener that joins or leaves go to a dedicated single-thread executor
 * instead.
 */
package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.platform.feature.AccountSpecifier;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperplay.LifecycleListener;
import com.amazon.whisperplay.LifecycleManager;
import com.amazon.whisperplay.WPFatalException;
import com.amazon.whisperplay.WPNotReadyException;
import com.amazon.whisperplay.discovery.DiscoveryManager;
import com.amazon.whisperplay.hosting.HostingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Only one instance exists: the constructor is private and the instance comes from
 * SingletonHolder.
 */
public class WhisperPlayImpl implements LifecycleManager {

    private static final String TAG = "WhisperPlayImpl";

    /**
     * Default is 10 seconds, converted to 10000 milliseconds. setTearDownDelay replaces it, and it
     * is read when the last listener is removed.
     */
    private long DELAY_SHUT_DOWN_TIME = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    /**
     * Overwritten by every addListener call; StartWhisperPlayRunnable binds the platform with
     * whichever context was stored last.
     */
    private Context context;
    /**
     * Created on start and set back to null at shutdown, so each start builds a fresh discovery
     * manager.
     */
    private DiscoveryManagerImpl discovery;
    /**
     * Created on the first start and only shut down, never nulled, so later starts reuse the same
     * instance.
     */
    private HostingManagerImpl hosting;

    private Object stateLock = new Object();
    /**
     * Volatile so isReady and the platform runnables can read it without taking stateLock.
     */
    @Concurrency.GuardedBy("stateLock")
    private volatile State currentState = State.STOPPED;
    /**
     * One shared runnable is posted for every delayed shutdown; each run re-checks the listener
     * list at that moment.
     */
    private final Runnable delayedShutDownRunnable = new DelayShutDownRunnable();
    // WhisperPlayListener handling
    @Concurrency.GuardedBy("stateLock")
    private int refCount = 0;
    /**
     * Set when refCount goes from 0 to 1 and cleared after the onCreate broadcast, so all
     * listeners get onCreate once per start rather than on every onReady.
     */
    @Concurrency.GuardedBy("stateLock")
    private volatile boolean firstReady = false;
    /**
     * Copy-on-write list, so code iterating it on the WP thread sees a stable snapshot while
     * listeners are added or removed. addIfAbsent keeps entries distinct.
     */
    private CopyOnWriteArrayList<LifecycleListener> wpListenerList =
            new CopyOnWriteArrayList<LifecycleListener>();
    /**
     * Listeners that have been sent onReady. onNotReady goes only to these at shutdown or removal.
     * It is synchronized because both the WP thread and the lifecycle executor touch it.
     */
    private Set<LifecycleListener> onReadyListeners =
            Collections.synchronizedSet(new HashSet<LifecycleListener>());
    /**
     * A single thread runs tasks in submission order, so a late listener's onCreate comes before
     * its onReady, and a removal's onNotReady/onDestroy comes after them.
     */
    private ExecutorService mLifecycleCallbackThread =
            ThreadUtils.newSingleThreadExecutor("WPLifecycle");
    // WLPlatform
    private final WhisperLinkPlatformListener platformListener = new WhisperLinkPlatformListener() {

        @Override
        public void onConnected() {
            Log.info(TAG, "onConnected");
            onPlatformReady();
        }

        @Override
        public void onDisconnected() {
            Log.info(TAG, "onDisconnected");
            onPlatformNotReady();
        }

        @Override
        public void onConnectFailed(int errorCode) {
            Log.info(TAG, "onConnectFailed");
            // A failed connect forces a full shutdown, so every listener gets onDestroy carrying
            // the fatal exception.
            shutDown(true, new WPFatalException("Cannot start WhisperPlay"));
        }

        @Override
        public void onDisconnectFailed(int errorCode) {
            Log.info(TAG, "onDisconnectFailed");
            // A failed disconnect is handled exactly like a completed disconnect.
            onPlatformNotReady();
        }
    };

    private WhisperPlayImpl() {
        currentState = State.STOPPED;
    }

    public static WhisperPlayImpl getInstance() {
        // The holder class is initialised on the first call, and JVM class initialisation makes
        // that creation happen exactly once.
        return SingletonHolder.getInstance();
    }

    @Override
    public void addListener(@NotNull Context context, @NotNull LifecycleListener listener) {
        // The arguments are checked and the context stored on the caller's thread. Registration
        // itself is posted to the WP thread so it is ordered with start and shutdown work.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("LifecycleListener cannot be null");
        }
        this.context = context;
        ThreadUtils.postToWPThread("WhisperPlayImpl_addLsn", new AddListenerRunnable(listener));
    }

    @Override
    public void removeListener(@NotNull LifecycleListener listener) {
        // No null check here; a listener that was never added only produces a warning when the
        // posted task runs.
        ThreadUtils.postToWPThread("WhisperPlayImpl_remLsn", new RemoveListenerRunnable(listener));
    }

    @Override
    public void setTearDownDelay(long delay) {
        // Zero is allowed and schedules the shutdown with no wait. A new value affects only
        // shutdowns scheduled afterwards.
        if (delay < 0) {
            throw new IllegalArgumentException("Tear down delay value should be 0 or larger");
        }
        DELAY_SHUT_DOWN_TIME = delay;
        Log.debug(TAG, String.format("new tear down delay set to %d", delay));
    }

    @Override
    public void shutDown() {
        // A forced shutdown proceeds even while listeners are registered, and they get onDestroy
        // with a null exception.
        shutDown(true, null);
    }

    /**
     * With forceStop false, the shutdown backs off if any listener is still registered; the
     * delayed path uses this.
     */
    void shutDown(boolean forceStop, Exception destroyException) {
        ThreadUtils.postToWPThread("WhisperPlayImpl_shutDn",
                new ShutDownWhisperPlayRunnable(forceStop, destroyException));
    }

    /**
     * A listener added during the delay makes the queued run skip the shutdown, because that run
     * is not forced.
     */
    private void scheduleShutDown(long delay) {
        ThreadUtils.postDelayedToWPThread("WhisperPlayImpldelayShutDn", delayedShutDownRunnable,
                delay);
        Log.debug(TAG, String.format("scheduled shut down with delay %d", delay));
    }

    /**
     * Null before the first start and after any shutdown, because shutdown clears the discovery
     * field.
     */
    public DiscoveryManager discovery() {
        return discovery;
    }

    public HostingManager hosting() {
        return hosting;
    }

    public void setProperties(@NotNull Map<String, String> properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Properties map cannot be null");
        }
        // Acts only if at least one key is present; a missing key becomes null. For example,
        // {"ACCOUNT":"a"} sends account "a" with a null deviceName.
        if (properties.containsKey("ACCOUNT")
                || properties.containsKey("DEVICE_NAME")) {
            AccountSpecifier component = getComponent(AccountSpecifier.class);
            // Without platform support for AccountSpecifier, the properties are silently dropped.
            if (component != null) {
                AccountSpecifier.AccountFields fields = new AccountSpecifier.AccountFields();
                fields.account = properties.get("ACCOUNT");
                fields.deviceName = properties.get("DEVICE_NAME");
                component.setAccountFields(fields);
            }
        }
    }

    private <T extends PlatformFeature> T getComponent(@NotNull Class<T> componentClass) {
        // Returns null instead of throwing when the platform lacks the feature, so callers must
        // check.
        return PlatformManager.getPlatformManager().isFeatureSupported(componentClass)
                ? PlatformManager.getPlatformManager().getFeature(componentClass) : null;
    }

    /** Check whether WP is ready, or throw exception */
    public void checkWPReady() throws WPNotReadyException {
        // Ready means exactly the STARTED state; STARTING, STOPPED and UNRECOVERABLE_ERROR all
        // throw.
        if (!isReady()) {
            throw new WPNotReadyException();
        }
    }

    private void onPlatformReady() {
        Log.debug(TAG, "onPlatformReady");
        // Hands the work to the WP thread so it is ordered with start and shutdown runnables.
        ThreadUtils.postToWPThread("WhisperPlayImpl_rdy", new PlatformReadyRunnable());
    }

    private void onPlatformNotReady() {
        Log.debug(TAG, "onPlatformNotReady");
        ThreadUtils.postToWPThread("WhisperPlayImpl_notRdy", new PlatformNotReadyRunnable());
    }

    public boolean isReady() {
        return currentState == State.STARTED;
    }

    public void onServiceDiscoveryReady() {
        Log.debug(TAG, "onServiceDiscoveryReady");
        // The listener calls below are only posted while the lock is held; they run later on the
        // WP thread. For example, two listeners added before readiness each receive onCreate and
        // then onReady. A third added after STARTED gets its own pair from AddListenerRunnable.
        synchronized (stateLock) {
            // Readiness reported after a shutdown must not revive the state.
            if (currentState == State.STOPPED) {
                Log.warning(TAG, "Platform ready after WP shut down. Ignoring...");
                return;
            }
            currentState = State.STARTED;
            if (firstReady) {
                invokeListeners(wpListenerList, CallbackFunction.onCreate, null);
                firstReady = false;
            }
            invokeListeners(wpListenerList, CallbackFunction.onReady, null);
        }
    }

    private void invokeListeners(
            final Collection<LifecycleListener> listeners,
            final CallbackFunction callbackFunction,
            final Exception exception) {
        // Make sure all callback events for a single LifecycleListener are received in order.
        // Post all listeners of the collection to WPThread.

        ThreadUtils.postToWPThread(
                "WhisperPlayImpl_invkLsn",
                new Runnable() {
                    @Override
                    public void run() {
                        Log.debug(
                                TAG,
                                String.format(
                                        "invokeListeners: callback function: %s, Listeners: %s",
                                        callbackFunction, listeners));
                        for (LifecycleListener listener : listeners) {
                            invokeListener(listener, callbackFunction, exception);
                        }
                    }
                });
    }

    private void invokeListenerAsync(
            final LifecycleListener wpListener,
            final CallbackFunction callbackFunction,
            final Exception exception) {
        // Always executed on the separate lifecycle callback thread.
        mLifecycleCallbackThread.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        invokeListener(wpListener, callbackFunction, exception);
                    }
                });
    }

    private void invokeListener(
            LifecycleListener listener, CallbackFunction function, Exception exception) {
        Log.debug(
                TAG,
                String.format(
                        "invokeListener: callback function: %s, Listener: %s", function, listener));
        // Each callback's exception is caught and logged, so one failing listener does not stop
        // delivery to the rest of a broadcast.
        try {
            switch (function) {
                case onCreate:
                    listener.onCreate();
                    break;
                case onReady:
                    // Recorded before the call, so a listener whose onReady throws still receives
                    // onNotReady later.
                    onReadyListeners.add(listener);
                    listener.onReady();
                    break;
                case onNotReady:
                    listener.onNotReady();
                    break;
                case onDestroy:
                    listener.onDestroy(exception);
                    break;
            }
        } catch (Exception e) {
            Log.error(TAG, "LifecycleListener error", e);
        }
    }

    private enum CallbackFunction {
        onCreate,
        onReady,
        onNotReady,
        onDestroy
    }

    enum State {
        STOPPED("STOPPED"),
        STARTING("STARTING"),
        STARTED("STARTED"),
        UNRECOVERABLE_ERROR("UNRECOVERABLE_ERROR");

        private final String name;

        State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Returns the constant's name string given to the constructor.
            return name;
        }
    }

    private static class SingletonHolder {

        private static final WhisperPlayImpl INSTANCE = new WhisperPlayImpl();

        public static WhisperPlayImpl getInstance() {
            return INSTANCE;
        }
    }

    // WLPlatform
    private class PlatformNotReadyRunnable implements Runnable {

        @Override
        public void run() {
            // A disconnect moves back to STARTING, not STOPPED, so isReady is false. A later
            // onConnected then runs PlatformReadyRunnable, and readiness returns through
            // onServiceDiscoveryReady.
            currentState = State.STARTING;
            if (discovery != null) {
                discovery.onPlatformNotReady();
            }
            if (hosting != null) {
                hosting.onPlatformNotReady();
            }
            invokeListeners(wpListenerList, CallbackFunction.onNotReady, null);
        }
    }

    private class PlatformReadyRunnable implements Runnable {

        @Override
        public void run() {
            // Stops a connect callback that arrives after shutdown from restarting the
            // ConnectionManager.
            if (currentState == State.STOPPED) {
                Log.warning(TAG, "Platform ready after WP shut down. Ignoring...");
                return;
            }
            // The connection manager is started before discovery is told the platform is ready.
            ConnectionManager.getInstance().start();
            if (discovery != null) {
                Log.debug(TAG, "invoking Discovery onPlatformReady");
                discovery.onPlatformReady();
            }
        }
    }

    // Lifecycle
    class StartWhisperPlayRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (stateLock) {
                // Starting is idempotent: a second request while starting or started does nothing.
                if (currentState == State.STARTED || currentState == State.STARTING) {
                    Log.debug(TAG, "WhisperPlay already started");
                    return;
                }
                // Only UNRECOVERABLE_ERROR reaches here. It blocks restarts until a shutdown
                // resets the state to STOPPED.
                if (currentState != State.STOPPED) {
                    Log.warning(TAG, "WhisperPlay is not stopped. Cannot start WhisperPlay.");
                    return;
                }
                if (discovery == null) {
                    discovery = new DiscoveryManagerImpl(WhisperPlayImpl.this);
                }
                if (hosting == null) {
                    hosting = new HostingManagerImpl();
                }

                Log.debug(
                        TAG,
                        "start with platformListener:"
                                + platformListener
                                + ";"
                                + StartWhisperPlayRunnable.this);
                // The bind result decides the next state. On failure, listeners get onDestroy with
                // a fatal exception but stay registered, and the state stays UNRECOVERABLE_ERROR.
                if (WhisperLinkPlatform.bind(context, platformListener)) {
                    currentState = State.STARTING;
                } else {
                    currentState = State.UNRECOVERABLE_ERROR;
                    invokeListeners(
                            wpListenerList,
                            CallbackFunction.onDestroy,
                            new WPFatalException("Cannot start WhisperPlay"));
                }
            }
        }
    }

    private class ShutDownWhisperPlayRunnable implements Runnable {

        private final boolean forceStop;
        private final Exception destroyException;

        ShutDownWhisperPlayRunnable(boolean forceStop, Exception destroyException) {
            this.forceStop = forceStop;
            this.destroyException = destroyException;
        }

        @Override
        public void run() {
            synchronized (stateLock) {
                // Makes repeated shutdowns harmless.
                if (currentState == State.STOPPED) {
                    Log.debug(TAG, "WhisperPlay already stopped");
                    return;
                }
                // Only the delayed, non-forced path yields to registered listeners.
                if (!forceStop && !wpListenerList.isEmpty()) {
                    Log.debug(TAG, "There is LifecycleListener, skip shut down");
                    return;
                }
                Log.debug(TAG, "shutDown");

                // Reset because every listener is dropped below, keeping the count equal to the
                // list size.
                refCount = 0;

                // A copy is needed because onReadyListeners is cleared on the next line, before
                // the posted task iterates.
                invokeListeners(
                        new HashSet<LifecycleListener>(onReadyListeners),
                        CallbackFunction.onNotReady,
                        null);
                onReadyListeners.clear();

                // Copy a new list for sending shut down notifications
                invokeListeners(
                        new ArrayList<LifecycleListener>(wpListenerList),
                        CallbackFunction.onDestroy,
                        destroyException);
                wpListenerList.clear();

                // Discovery is discarded so the next start creates a new one; hosting is kept and
                // reused.
                if (discovery != null) {
                    discovery.shutDown();
                    discovery = null;
                }
                if (hosting != null) {
                    hosting.shutDown();
                }
                ConnectionManager.getInstance().shutDown();
                Log.debug(
                        TAG,
                        "shutDown with platformListener:"
                                + platformListener
                                + ";"
                                + ShutDownWhisperPlayRunnable.this);
                // Unbinding comes before the state becomes STOPPED. After that, the STOPPED checks
                // ignore any late platform callbacks.
                WhisperLinkPlatform.unbind(platformListener);

                currentState = State.STOPPED;
            }
        }
    }

    // WhisperPlayListener Handling
    private class RemoveListenerRunnable implements Runnable {

        private final LifecycleListener whisperPlayListener;

        RemoveListenerRunnable(LifecycleListener whisperPlayListener) {
            this.whisperPlayListener = whisperPlayListener;
        }

        @Override
        public void run() {
            // remove returns false for an unknown listener, and refCount changes only on a real
            // removal. This keeps it in step with the list.
            if (!wpListenerList.remove(whisperPlayListener)) {
                Log.warning(TAG, "Listener has never been added.");
            } else {
                // onNotReady is sent only to a listener that had received onReady.
                // The check runs on the lifecycle callback thread, after any pending async onReady.
                mLifecycleCallbackThread.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (onReadyListeners.remove(whisperPlayListener)) {
                                    invokeListener(
                                            whisperPlayListener, CallbackFunction.onNotReady, null);
                                }
                                invokeListener(
                                        whisperPlayListener, CallbackFunction.onDestroy, null);
                            }
                        });
                synchronized (stateLock) {
                    // For example, with two listeners, removing one leaves 1 and nothing is
                    // scheduled. Removing the second reaches 0 and schedules a shutdown
                    // DELAY_SHUT_DOWN_TIME later.
                    refCount--;
                    Log.debug(TAG, String.format("removeListener, refCount:%d", refCount));
                    if (refCount == 0) {
                        scheduleShutDown(DELAY_SHUT_DOWN_TIME);
                    }
                }
            }
        }
    }

    private class AddListenerRunnable implements Runnable {

        private final LifecycleListener whisperPlayListener;

        AddListenerRunnable(LifecycleListener whisperPlayListener) {
            this.whisperPlayListener = whisperPlayListener;
        }

        @Override
        public void run() {
            // Duplicate adds are rejected so refCount counts distinct listeners.
            if (!wpListenerList.addIfAbsent(whisperPlayListener)) {
                Log.warning(TAG, "Listener is already added.");
            } else {
                synchronized (stateLock) {
                    refCount++;
                    Log.debug(TAG, "addListener, refCount:" + refCount);
                    // Only the 0 to 1 transition starts WhisperPlay. The start is posted, so it
                    // runs after this task finishes.
                    if (refCount == 1) {
                        firstReady = true;
                        ThreadUtils.postToWPThread(
                                "WhisperPlayImpl_start", new StartWhisperPlayRunnable());
                    }
                    // A listener joining after STARTED has missed the broadcast, so it gets its
                    // own onCreate then onReady. While STARTING, it receives them from
                    // onServiceDiscoveryReady as a member of wpListenerList.
                    if (currentState == State.STARTED) {
                        invokeListenerAsync(whisperPlayListener, CallbackFunction.onCreate, null);
                        invokeListenerAsync(whisperPlayListener, CallbackFunction.onReady, null);
                    }
                }
            }
        }
    }

    private class DelayShutDownRunnable implements Runnable {

        @Override
        public void run() {
            Log.debug(TAG, "running delayed shut down...");
            // Not forced, so the shutdown is skipped if a listener was added during the delay.
            shutDown(false, null);
        }
    }
}
