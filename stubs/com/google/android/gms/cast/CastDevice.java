/*
 * Stand-in for the cast library's device description (com.google.android.gms.cast). The app only
 * asks m(), whether such a device can be used; no discovery path here finds one.
 */
package com.google.android.gms.cast;

public class CastDevice {

    private final boolean usable;

    public CastDevice(boolean usable) {
        this.usable = usable;
    }

    public boolean m() {
        return usable;
    }
}
