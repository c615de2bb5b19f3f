/*
 * Stand-in for the TV-control library's connectable device: a found device with its services.
 * connect() asks the services to answer (off the main thread) and reports the device ready on the
 * main thread when one does; a device that doesn't answer reports nothing. Its capabilities are
 * its services'.
 */
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.connectsdk.service.DeviceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final String id;
    private final String friendlyName;
    private final List<DeviceService> services;
    private volatile boolean connected;

    public ConnectableDevice(String id, String friendlyName, List<DeviceService> services) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.services = services;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Collection<DeviceService> getServices() {
        return services;
    }

    public String getConnectedServiceNames() {
        List<String> names = new ArrayList<>();
        for (DeviceService service : services) {
            names.add(service.getServiceName());
        }
        return TextUtils.join(", ", names);
    }

    public <T> T getCapability(Class<T> capability) {
        for (DeviceService service : services) {
            if (capability.isInstance(service)) {
                return capability.cast(service);
            }
        }
        return null;
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : services) {
            if (service.hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    /** The stand-in TV never asks for pairing, so there is nothing to set. */
    public void setPairingType(DeviceService.PairingType pairingType) {
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Only the first service that answers is used, and onConnectionFailed is never called here;
     * Connect SDK's device connects each of its services and reports a failed connection through
     * onConnectionFailed.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DeviceService service : services) {
                    if (service.connect()) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                connected = true;
                                for (ConnectableDeviceListener listener : listeners) {
                                    listener.onDeviceReady(ConnectableDevice.this);
                                }
                            }
                        });
                        return;
                    }
                }
            }
        }, "connect " + friendlyName).start();
    }

    public void disconnect() {
        connected = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onDeviceDisconnected(ConnectableDevice.this);
                }
            }
        });
    }
}
