package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.Map;

/** Supplies what a platform runs with: identity, channels and features. */
public interface PlatformInitializer<T extends WPPlatform<?>> {
    <F extends PlatformFeature> boolean supportsFeature(Class<F> feature);

    <F extends PlatformFeature> F getFeature(Class<F> feature);

    /** The local device: uuid, friendly name and type set; routes are added by the platform. */
    Device createLocalDevice();

    String getAppId();

    /** By channel id. */
    Map<String, TInternalCommunicationChannelFactory> createInternalChannels();

    /** By channel id. */
    Map<String, TExternalCommunicationChannelFactory> createExternalChannels();
}
