/*
 * Stand-in for the TV-control library's launch session: what a device started for one launch;
 * closing it ends that launch on the device.
 */
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface LaunchSession {

    void close(ResponseListener<Object> listener);
}
