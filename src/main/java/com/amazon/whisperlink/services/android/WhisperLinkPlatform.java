package com.amazon.whisperlink.services.android;

import android.content.Context;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.port.platform.PlatformInitializerAndroid;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * An app's handle on the WhisperLink platform, which runs in the app's process. The first bind
 * initializes the platform and every bind starts it (if it isn't running) on a worker thread, then
 * tells the listener; the last unbind stops it. An unbind is no disconnection: the listener is
 * not told of it.
 */
public class WhisperLinkPlatform {
    private static final String TAG = "WhisperLinkPlatform";
    /** onConnectFailed code: the platform could not be started. */
    public static final int PLATFORM_START_FAILED = 1;
    private static final Set<WhisperLinkPlatformListener> listeners = new HashSet<WhisperLinkPlatformListener>();

    /** Returns false when nothing can be bound (no context or listener). */
    public static synchronized boolean bind(Context context, final WhisperLinkPlatformListener listener) {
        if (context == null || listener == null) {
            return false;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        listeners.add(listener);
        ThreadUtils.runInWorker("WhisperLinkPlatform_bind", new Runnable() {
            @Override
            public void run() {
                try {
                    start(appContext);
                } catch (RuntimeException e) {
                    Log.error(TAG, "Platform failed to start", e);
                    listener.onConnectFailed(PLATFORM_START_FAILED);
                    return;
                }
                listener.onConnected();
            }
        });
        return true;
    }

    public static synchronized void unbind(final WhisperLinkPlatformListener listener) {
        if (!listeners.remove(listener)) {
            return;
        }
        final boolean last = listeners.isEmpty();
        ThreadUtils.runInWorker("WhisperLinkPlatform_unbind", new Runnable() {
            @Override
            public void run() {
                synchronized (WhisperLinkPlatform.class) {
                    if (last && listeners.isEmpty() && PlatformCoreManager.getPlatformManager() != null) {
                        PlatformCoreManager.getPlatformManager().stop();
                    }
                }
            }
        });
    }

    private static synchronized void start(Context context) {
        PlatformCoreManager platform = PlatformCoreManager.getPlatformManager();
        if (platform == null) {
            PlatformInitializerAndroid initializer = new PlatformInitializerAndroid(context);
            platform = PlatformCoreManager.initialize(initializer);
            initializer.bootstrapLocalSettings(context);
        }
        platform.start();
    }
}
