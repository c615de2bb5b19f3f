/*
 * Stand-in for the TV-control library's subscription handle: ends a subscription made on a
 * device service.
 */
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {

    void unsubscribe();
}
