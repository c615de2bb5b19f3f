package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Device;

import unnamed.Transport;

/**
 * Client end of a bridge service (one that stands for another device): an internal transport that
 * names the device it is for. Bytes pass through unchanged.
 */
public class TBridgeTransport extends TLayeredTransport {
    private final Device target;

    public TBridgeTransport(Transport internal, Device target) {
        super(internal);
        this.target = target;
    }

    public Device getTargetDevice() {
        return target;
    }
}
