/*
 * Stand-in for the TV-control library's discovery manager: one per process. start() runs each
 * registered discovery path; registerDefaultDeviceTypes() registers the stand-in TV's and the
 * WhisperLink media receivers' (ReceiverDiscovery). Devices a
 * path finds or loses are told to the listeners on the main thread, and a listener added later is
 * told the devices already found.
 */
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {

    public enum PairingLevel {
        ON
    }

    /** A way of finding devices; it reports them through deviceFound and deviceLost. */
    interface DiscoveryPath {
        void start(DiscoveryManager manager);

        void stop();
    }

    private static DiscoveryManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DiscoveryPath> paths = new ArrayList<>();
    private final DiscoveryPath standInTvs = new StandInTvDiscovery();
    private final DiscoveryPath receivers;
    private final List<ConnectableDevice> devices = new ArrayList<>();

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager(context);
        }
    }

    private DiscoveryManager(Context context) {
        receivers = new ReceiverDiscovery(context.getApplicationContext());
    }

    public static synchronized DiscoveryManager getInstance() {
        return instance;
    }

    public void addListener(final DiscoveryManagerListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        for (final ConnectableDevice device : new ArrayList<>(devices)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onDeviceAdded(DiscoveryManager.this, device);
                    }
                }
            });
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void registerDefaultDeviceTypes() {
        if (!paths.contains(standInTvs)) {
            paths.add(standInTvs);
            paths.add(receivers);
        }
    }

    /** The stand-in TV asks for no pairing, so every level is the same to it. */
    public void setPairingLevel(PairingLevel level) {
    }

    public void start() {
        for (DiscoveryPath path : paths) {
            path.start(this);
        }
    }

    public void stop() {
        for (DiscoveryPath path : paths) {
            path.stop();
        }
    }

    void deviceFound(final ConnectableDevice device) {
        main.post(new Runnable() {
            @Override
            public void run() {
                devices.add(device);
                for (DiscoveryManagerListener listener : listeners) {
                    listener.onDeviceAdded(DiscoveryManager.this, device);
                }
            }
        });
    }

    void deviceLost(final ConnectableDevice device) {
        main.post(new Runnable() {
            @Override
            public void run() {
                devices.remove(device);
                for (DiscoveryManagerListener listener : listeners) {
                    listener.onDeviceRemoved(DiscoveryManager.this, device);
                }
            }
        });
    }
}
