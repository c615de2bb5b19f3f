package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

/**
 * A hosted callback: WPServer registers it with the registrar, which names it (app id plus the
 * optional prefix) and hands back the DeviceCallback that other parties call it by.
 */
public abstract class WPCallback implements WPProcessor {
    private volatile DeviceCallback registeredCallback;

    /** Appended to the app id in the callback's name; null for none. */
    public String getCallbackPrefix() {
        return null;
    }

    public void handleCallbackRegistered(DeviceCallback callback) {
        registeredCallback = callback;
    }

    public DeviceCallback getRegisteredCallback() {
        return registeredCallback;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }

    @Override
    public boolean isDataProvider() {
        return false;
    }
}
