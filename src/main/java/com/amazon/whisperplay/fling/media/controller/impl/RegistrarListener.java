package com.amazon.whisperplay.fling.media.controller.impl;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.WPCallback;

import unnamed.Processor;

/**
 * The registrar callback the adaptor hosts: the player service (by its id) found on a device or
 * lost from it is told to the adaptor as that device's player added or removed.
 */
class RegistrarListener extends WPCallback implements RegistrarCb.Iface {
    private final String serviceId;

    RegistrarListener(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public Description getDescription() {
        return new Description("RegistrarListener", null, AccessLevel.LOCAL.getValue(), 0, 0, (short) 1);
    }

    @Override
    public Processor createProcessor() {
        return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
    }

    @Override
    public void serviceAdded(Device device, Description service, String explorerId) {
        if (serviceId.equals(service.getSid())) {
            WhisperplayControllerAdaptor.deviceAdded(device);
        }
    }

    @Override
    public void serviceRemoved(Device device, Description service, String explorerId) {
        if (serviceId.equals(service.getSid())) {
            WhisperplayControllerAdaptor.deviceRemoved(device);
        }
    }

    @Override
    public void discoveryComplete(String explorerId) {
    }

    @Override
    public void searchComplete(String explorerId) {
    }
}
