package com.amazon.whisperlink.internal;

import unnamed.TransportException;

/** An installed service that is started on its first incoming connection. */
public interface LazyStartable {
    String getId();

    String getApplicationId();

    void startService() throws TransportException;
}
