/*
 * Stand-in for the TV-control library's command error (com.connectsdk.*): the reason a command
 * sent to a device failed. It extends Error because the app hands it on as one.
 */
package com.connectsdk.service.command;

public class ServiceCommandError extends Error {

    public ServiceCommandError(String message) {
        super(message);
    }
}
