package com.amazon.whisperplay.fling.media.controller.impl;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCb;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPCallback;

import unnamed.Processor;

/**
 * The status callback the adaptor hosts and registers with each player (see PlayerDeviceImpl):
 * every status a player sends goes to the adaptor, which hands it to that device's player.
 */
class ProxyStatusCallback extends WPCallback implements SimplePlayerCb.Iface {

    @Override
    public Description getDescription() {
        // Players on other devices call it, so every device may.
        return new Description("ProxyStatusCallback", null, AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }

    @Override
    public Processor createProcessor() {
        return new SimplePlayerCb.Processor<SimplePlayerCb.Iface>(this);
    }

    @Override
    public void statusChange(String deviceUuid, SimplePlayerStatus status, long positionMs) {
        WhisperplayControllerAdaptor.statusChange(deviceUuid, status, positionMs);
    }
}
