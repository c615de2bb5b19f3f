package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;

/**
 * Ready-made description filters.
 */
public final class SimpleFilter {
    private SimpleFilter() {
    }

    /** Services with the given id on any device; a null id selects every service. */
    public static class ServiceIdFilter extends DescriptionFilter {
        public ServiceIdFilter(String sid) {
            super(sid, null);
        }
    }

    /** The service with the given id on the given device. */
    public static class ServiceIdDeviceFilter extends DescriptionFilter {
        public ServiceIdDeviceFilter(String sid, Device device) {
            super(sid, device);
        }
    }
}
