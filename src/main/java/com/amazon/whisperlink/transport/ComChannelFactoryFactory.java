package com.amazon.whisperlink.transport;

/** Plug-in factory of communication channels. */
public interface ComChannelFactoryFactory {
    TCommunicationChannelFactory[] createFactories();
}
