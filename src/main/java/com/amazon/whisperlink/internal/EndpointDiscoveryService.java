/*
 * A system service with sid amzn.endpoint at version 1. Its processor hands incoming calls to
 * ServiceCall.process with the empty Iface and this object as the implementation. serviceAdded,
 * serviceRemoved and searchComplete are called directly as plain methods, not through the
 * processor. Each of them only writes a debug log line naming the sid or the explorer id.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.thrift.ServiceCall;
import com.amazon.whisperlink.util.Log;

import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * System service behind the WhisperPlay endpoint discovery. The registrar tells it of each
 * service found or lost; its callback service (ServiceDiscoveryCb) defines no calls, so it only
 * logs them.
 */
public class EndpointDiscoveryService extends DefaultSystemService {
    private static final String TAG = "EndpointDiscoveryService";
    /**
     * Null name, security 0 and flags 0, with the LOCAL access level value.
     */
    private static final Description DESCRIPTION = new Description("amzn.endpoint", null,
            AccessLevel.LOCAL.getValue(), 0, 0, (short) 1);

    /** The service's calls: none are defined. */
    public interface Iface {
    }

    public EndpointDiscoveryService(RegistrarService registrar, CallbackConnectionCache callbacks) {
    }

    @Override
    public Description getSystemServiceDescription() {
        return DESCRIPTION;
    }

    @Override
    public ServiceProcessor createProcessor() {
        return new ServiceProcessor() {
            @Override
            public boolean process(Protocol in, Protocol out) {
                // Dispatch is driven by Iface, which declares no methods, so no incoming call
                // matches any of this class's public methods.
                return ServiceCall.process(Iface.class, EndpointDiscoveryService.this, in, out);
            }
        };
    }

    @Override
    public Object getProcessorImpl() {
        // Calls are dispatched to this service object itself.
        return this;
    }

    public void serviceAdded(Device device, Description service, String explorerId) {
        Log.debug(TAG, "service added: " + service.getSid() + " on " + explorerId);
    }

    public void serviceRemoved(Device device, Description service, String explorerId) {
        Log.debug(TAG, "service removed: " + service.getSid() + " on " + explorerId);
    }

    public void searchComplete(String explorerId) {
        Log.debug(TAG, "search complete on " + explorerId);
    }
}
