package com.amazon.whisperplay.fling.media.controller.impl;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.thrift.ServiceCall;
import com.amazon.whisperlink.util.Connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media player of one device. Each command is a SimplePlayer call on a connection the
 * adaptor opens to the device, made on the caller's thread; a failure is thrown to the caller.
 * Status changes the device sends to the adaptor's ProxyStatusCallback reach the status
 * listeners.
 */
public class PlayerDeviceImpl {

    /** Told of each status change of the player, with its position in ms. */
    public interface StatusListener {
        void onStatusChange(SimplePlayerStatus status, long positionMs);
    }

    private final Device device;
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
    private boolean registered;

    public PlayerDeviceImpl(Device device) {
        this.device = device;
    }

    /** The device's uuid. */
    public String getUniqueIdentifier() {
        return device.getUuid();
    }

    public String getName() {
        return device.getFriendlyName();
    }

    public void setMediaSource(String source, String metadata, boolean autoPlay) {
        call("setMediaSource", source, metadata, autoPlay);
    }

    public void play() {
        call("play");
    }

    public void pause() {
        call("pause");
    }

    public void stop() {
        call("stop");
    }

    public void seek(long positionMs) {
        call("seek", positionMs);
    }

    public long getPosition() {
        return (Long) call("getPosition");
    }

    public long getDuration() {
        return (Long) call("getDuration");
    }

    public SimplePlayerStatus getStatus() {
        return (SimplePlayerStatus) call("getStatus");
    }

    /** From 0 to 1. */
    public void setVolume(double volume) {
        call("setVolume", volume);
    }

    public double getVolume() {
        return (Double) call("getVolume");
    }

    /**
     * The first listener for which the adaptor has a callback registers the adaptor's status
     * callback with the device, which can wait until the adaptor's callback server runs; from then
     * on the adaptor hands this player the device's status changes.
     */
    public synchronized void addStatusListener(StatusListener listener) {
        if (!registered) {
            DeviceCallback callback = WhisperplayControllerAdaptor.registerHandlerForDevice(device);
            if (callback != null) {
                call("addStatusCallback", callback);
                WhisperplayControllerAdaptor.getListenerMap().put(device.getUuid(), this);
                registered = true;
            }
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Called by the adaptor with each status the device sends. */
    void statusChange(SimplePlayerStatus status, long positionMs) {
        for (StatusListener listener : listeners) {
            listener.onStatusChange(status, positionMs);
        }
    }

    private Object call(String method, Object... args) {
        Connection<SimplePlayer.Iface, SimplePlayer.Client> connection = WhisperplayControllerAdaptor.getConnection(device);
        try {
            return ServiceCall.invoke((SimplePlayer.Client) connection.connect(), SimplePlayer.Iface.class, method, args);
        } finally {
            connection.close();
        }
    }
}
