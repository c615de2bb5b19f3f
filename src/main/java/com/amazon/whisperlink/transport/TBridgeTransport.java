package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Device;

import unnamed.Transport;

/**
 * Client end of a bridge service (one that stands for another device, the target): an internal
 * transport whose bytes pass through unchanged.
 */
public class TBridgeTransport extends TLayeredTransport {
    public TBridgeTransport(Transport internal, Device target) {
        super(internal);
    }
}
