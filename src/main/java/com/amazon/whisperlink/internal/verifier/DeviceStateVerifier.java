/*
 * Start, stop and queue-clearing operations shared by device state verifiers.
 */
package com.amazon.whisperlink.internal.verifier;

public interface DeviceStateVerifier {
    void start();

    void stop();

    void clear();

    void clear(String channel);
}
