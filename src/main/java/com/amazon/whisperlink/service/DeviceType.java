/*
 * Six shared DeviceType constants, each wrapping the int that getValue returns for IntValueEnum
 * users. The private constructor stops other code from making new values. equals is not
 * overridden, so two instances match only when they are the same object.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.IntValueEnum;

/**
 * Kinds of device, as Device.deviceType carries them.
 */
public class DeviceType implements IntValueEnum, Serializable {
    public static final DeviceType UNKNOWN = new DeviceType(0);
    public static final DeviceType WHISPERCAST_DISPLAY = new DeviceType(1);
    public static final DeviceType KINDLE_TABLET = new DeviceType(2);
    public static final DeviceType PHONE = new DeviceType(3);
    public static final DeviceType STREAMING_STICK = new DeviceType(4);
    public static final DeviceType SET_TOP_BOX = new DeviceType(5);
    private final int value;

    private DeviceType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
