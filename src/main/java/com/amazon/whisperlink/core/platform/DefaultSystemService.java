/*
 * Base class for platform system services. Subclasses supply the system description, the processor
 * and the processor implementation, and every other WPService hook gets a default here.
 * getDescription reports the system description, and register publishes it to the registrar on the
 * given channels. All transports are allowed, the connection timeout is 0 and the service is not a
 * data provider. The listener and callback hooks do nothing unless a subclass overrides them.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Connection;

import java.util.List;

import unnamed.Client;
import unnamed.ClientFactory;
import unnamed.ServiceProcessor;

/**
 * A service of the platform itself (registrar, device manager, ...), hosted by the
 * DefaultSystemServiceServer on every internal channel.
 */
public abstract class DefaultSystemService implements WPService {
    public abstract Description getSystemServiceDescription();

    @Override
    public abstract ServiceProcessor createProcessor();

    @Override
    public abstract Object getProcessorImpl();

    /**
     * Delegates to getSystemServiceDescription, so the subclass's description is the one that
     * servers and register see.
     */
    @Override
    public Description getDescription() {
        return getSystemServiceDescription();
    }

    /** The callback services whose listeners this service keeps; null for none. */
    protected Class<?>[] getCallbackInterfaces() {
        return null;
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
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.ALLOW;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }

    @Override
    public boolean isDataProvider() {
        return false;
    }

    @Override
    public void register(Registrar.Iface registrar, List<String> channels) {
        // Publishes whatever getDescription returns, so overriding either description method
        // changes what the registrar records.
        registrar.registerService(getDescription(), channels);
    }

    protected void addListener(Class<?> callbackService, DeviceCallback callback) {
    }

    protected void removeListener(Class<?> callbackService, DeviceCallback callback) {
    }

    protected void removeListeners(String appId) {
    }

    protected <N, T extends Client> void invokeCallback(Class<?> callbackService,
            ClientFactory<T> clientFactory, Connection.ConnectCompleteHandler<N> handler) {
    }
}
