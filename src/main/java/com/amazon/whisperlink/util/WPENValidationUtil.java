/*
 * Boolean checks for event-notification inputs: callbacks, devices, publisher descriptions,
 * properties and property subscription info. Each one returns false, rather than throwing, on a
 * null object or an empty identifier. The list variants return false for a null or empty list and
 * otherwise require every element to pass the single-item check.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;

import java.util.List;

public class WPENValidationUtil {
    /**
     * Valid only when the callback device's uuid is non-empty, callbackService is set, and the
     * device is reachable: it is the local device, or it carries routes, or the device found by
     * WhisperLinkUtil.getDevice for that uuid has routes.
     */
    public static boolean isCallbackValid(DeviceCallback deviceCallback) {
        String callbackDevUuid = null;
        if (!(deviceCallback == null || deviceCallback.device == null)) {
            callbackDevUuid = deviceCallback.device.uuid;
        }
        if (StringUtil.isEmpty(callbackDevUuid)) {
            return false;
        }
        // The lookup runs before callbackService is checked, so it happens even for callbacks that
        // then fail.
        Device currentDevice = WhisperLinkUtil.getDevice(callbackDevUuid);
        return deviceCallback.callbackService != null && (WhisperLinkUtil.isLocalDevice(deviceCallback.device) || (deviceCallback.device.routes != null && !deviceCallback.device.routes.isEmpty()) || (currentDevice != null && currentDevice.routes != null && !currentDevice.routes.isEmpty()));
    }

    public static boolean isDeviceValid(Device device) {
        return (device == null || StringUtil.isEmpty(device.getUuid())) ? false : true;
    }

    public static boolean isPublisherValid(Description description) {
        return (description == null || StringUtil.isEmpty(description.getSid())) ? false : true;
    }

    public static boolean isPropertyValid(Property property) {
        return (property == null || StringUtil.isEmpty(property.getKey())) ? false : true;
    }

    /**
     * Example: [valid, null] returns false at the null element, and an empty list is also false.
     */
    public static boolean arePropertiesValid(List<Property> properties) {
        if (properties == null || properties.size() == 0) {
            return false;
        }
        for (Property p : properties) {
            if (!isPropertyValid(p)) {
                return false;
            }
        }
        return true;
    }

    public static boolean arePropertiesInfoValid(List<PropertySubscriptionInfo> infos) {
        if (infos == null || infos.size() == 0) {
            return false;
        }
        for (PropertySubscriptionInfo p : infos) {
            if (!isPropertiesInfoValid(p)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPropertiesInfoValid(PropertySubscriptionInfo info) {
        return (info == null || StringUtil.isEmpty(info.key)) ? false : true;
    }
}
