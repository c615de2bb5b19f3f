/*
 * Merges freshly discovered device data into an existing Device record field by field, reports
 * whether anything changed, and offers lookup and capability helpers. updateDeviceInfo compares
 * top-level fields and then calls updateDeviceExtendedInfo, which in turn calls
 * updateDeviceCapabilities; each level combines its own change flag with the nested one. Routes
 * are merged separately, one route key at a time, through updateDeviceRoutes and updateRoute. The
 * other helpers search device lists by hardware address or cds id, read the token-exchange
 * capability, and test whether two MAC strings differ by exactly one bit.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Route;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WPDeviceUtil {
    /**
     * Capability key that requireTokenExchange reads from the device's capabilities dictionary.
     */
    public static final String REQUIRE_TOKEN_EXCHANGE = "requireTokenExchange";
    private static final String TAG = "WPDeviceUtil";

    /**
     * Mutates currentDevice in place, copying each differing field from updatedDevice, and returns
     * true if any top-level field, extended-info field or capability changed; if either argument
     * is null it changes nothing and returns false.
     */
    public static boolean updateDeviceInfo(Device currentDevice, Device updatedDevice) {
        boolean hasUpdated = false;
        if (currentDevice == null || updatedDevice == null) {
            return false;
        }
        // Unlike extended info and routes, these top-level fields are overwritten whenever the two
        // values are not the same.
        if (!StringUtil.sameString(currentDevice.getFriendlyName(), updatedDevice.getFriendlyName())) {
            currentDevice.setFriendlyName(updatedDevice.getFriendlyName());
            hasUpdated = true;
            Log.debug(TAG, "friendly name different");
        }
        if (!StringUtil.sameString(currentDevice.getAccountHint(), updatedDevice.getAccountHint())) {
            currentDevice.setAccountHint(updatedDevice.getAccountHint());
            hasUpdated = true;
            Log.debug(TAG, "account hint different");
        }
        if (!StringUtil.sameString(currentDevice.getFamilyHint(), updatedDevice.getFamilyHint())) {
            currentDevice.setFamilyHint(updatedDevice.getFamilyHint());
            hasUpdated = true;
            Log.debug(TAG, "family hint different");
        }
        if (currentDevice.getDeviceType() != updatedDevice.getDeviceType()) {
            currentDevice.setDeviceType(updatedDevice.getDeviceType());
            hasUpdated = true;
            Log.debug(TAG, "device type different");
        }
        // The nested merge is written first, so extended info is always merged no matter what the
        // earlier checks found.
        return updateDeviceExtendedInfo(currentDevice, updatedDevice) | hasUpdated;
    }

    /**
     * Handles three cases: a null new ExtendedInfo leaves the old one untouched, a null old one is
     * replaced wholesale by the new object, and otherwise each field is compared and copied on its
     * own.
     */
    private static boolean updateDeviceExtendedInfo(Device currentDevice, Device updatedDevice) {
        boolean hasUpdated = false;
        if (updatedDevice.getExInfo() == null) {
            Log.debug(TAG, "updateDeviceExtendedInfo: new ExInfo is null, keeping old.");
        } else if (currentDevice.getExInfo() == null) {
            Log.debug(TAG, "updateDeviceExtendedInfo: old ExInfo is null, replacing with new.");
            currentDevice.setExInfo(updatedDevice.getExInfo());
            hasUpdated = true;
        } else {
            ExtendedInfo currentExInfo = currentDevice.getExInfo();
            ExtendedInfo updatedExInfo = updatedDevice.getExInfo();
            if (!StringUtil.sameString(currentExInfo.getDeviceClassMajor(), updatedExInfo.getDeviceClassMajor())) {
                currentExInfo.setDeviceClassMajor(updatedExInfo.getDeviceClassMajor());
                hasUpdated = true;
                Log.debug(TAG, "device class major different");
            }
            if (!StringUtil.sameString(currentExInfo.getDeviceClassMinor(), updatedExInfo.getDeviceClassMinor())) {
                currentExInfo.setDeviceClassMinor(updatedExInfo.getDeviceClassMinor());
                hasUpdated = true;
                Log.debug(TAG, "device class minor different");
            }
            if (!StringUtil.sameString(currentExInfo.getManufacturer(), updatedExInfo.getManufacturer())) {
                currentExInfo.setManufacturer(updatedExInfo.getManufacturer());
                hasUpdated = true;
                Log.debug(TAG, "device manufacturer different");
            }
            if (!StringUtil.sameString(currentExInfo.getModel(), updatedExInfo.getModel())) {
                currentExInfo.setModel(updatedExInfo.getModel());
                hasUpdated = true;
                Log.debug(TAG, "device model different");
            }
            if (!StringUtil.sameString(currentExInfo.getOSMajor(), updatedExInfo.getOSMajor())) {
                currentExInfo.setOSMajor(updatedExInfo.getOSMajor());
                hasUpdated = true;
                Log.debug(TAG, "device os major different");
            }
            if (!StringUtil.sameString(currentExInfo.getOSMinor(), updatedExInfo.getOSMinor())) {
                currentExInfo.setOSMinor(updatedExInfo.getOSMinor());
                hasUpdated = true;
                Log.debug(TAG, "device os minor different");
            }
            // Capabilities are merged only in this branch, where both devices already carry
            // extended info.
            hasUpdated = updateDeviceCapabilities(currentExInfo, updatedExInfo) | hasUpdated;
        }
        return hasUpdated;
    }

    /**
     * Only adds or overwrites the keys present in the update and never removes a key, so
     * capabilities can grow but not shrink here. A missing or empty update keeps the old
     * dictionary, and a missing or empty old one is replaced by the update's Dictionary object.
     */
    private static boolean updateDeviceCapabilities(ExtendedInfo currentExInfo, ExtendedInfo updatedExInfo) {
        Map<String, String> updatedDevCap = null;
        boolean updatedStatus = false;
        Dictionary updatedCapabilities = updatedExInfo.getCapabilities();
        if (updatedCapabilities != null) {
            updatedDevCap = updatedCapabilities.getEntries();
        }
        if (updatedDevCap == null || updatedDevCap.isEmpty()) {
            Log.debug(TAG, "updateDeviceExtendedInfoCapabilities: new dictionary is empty, keeping old.");
        } else {
            Map<String, String> currentDevCap = null;
            Dictionary currentCapabilities = currentExInfo.getCapabilities();
            if (currentCapabilities != null) {
                currentDevCap = currentCapabilities.getEntries();
            }
            if (currentDevCap == null || currentDevCap.isEmpty()) {
                Log.debug(TAG, "updateDeviceExtendedInfoCapabilities: old dictionary is empty, replacing with new.");
                currentExInfo.setCapabilities(updatedCapabilities);
                updatedStatus = true;
            } else {
                // Example: current {a=1, b=2} and updated {b=3, c=4} give {a=1, b=3, c=4}, and the
                // method returns true.
                for (String key : updatedDevCap.keySet()) {
                    String updatedValue = updatedDevCap.get(key);
                    String currentValue = currentDevCap.get(key);
                    if (!StringUtil.sameString(currentValue, updatedValue)) {
                        // currentCapabilities cannot be null here, because the else branch is
                        // reached only when its entries map was non-empty.
                        currentCapabilities.putToEntries(key, updatedValue);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("updateDeviceExtendedInfoCapabilities: updating value for key=");
                        stringBuilder.append(key);
                        stringBuilder.append(" from=");
                        stringBuilder.append(currentValue);
                        stringBuilder.append(" to=");
                        stringBuilder.append(updatedValue);
                        Log.debug(TAG, stringBuilder.toString());
                        updatedStatus = true;
                    }
                }
            }
        }
        return updatedStatus;
    }

    /**
     * Returns true unless nothing was done. A missing routeKey is added as a copy only when
     * isFound is true and updatedDevice has that route. An existing routeKey is removed when
     * isFound is false, and that removal counts as an update. Otherwise the two routes are merged
     * by updateRoute. When isFound is true, updatedDevice.routes must be non-null, because it is
     * read without a check.
     */
    public static boolean updateDeviceRoutes(Device currentDevice, Device updatedDevice, String routeKey, boolean isFound) {
        boolean hasUpdated = true;
        if (currentDevice.getRoutes() == null || !currentDevice.getRoutes().containsKey(routeKey)) {
            if (isFound) {
                Route route = updatedDevice.routes.get(routeKey);
                if (route != null) {
                    // Stores a deepCopy, not the updated device's own Route object.
                    currentDevice.putToRoutes(routeKey, route.deepCopy());
                } else {
                    hasUpdated = false;
                }
            } else {
                hasUpdated = false;
            }
        } else if (!isFound) {
            currentDevice.routes.remove(routeKey);
        } else {
            hasUpdated = updateRoute(currentDevice.routes.get(routeKey), updatedDevice.routes.get(routeKey));
        }
        return hasUpdated;
    }

    /**
     * Address fields are copied only when the update has a non-null value that differs, so a null
     * address never clears a known one. Ports are copied on any difference. Example: current ipv4
     * "x", updated ipv4 null, secure port 1 versus 2 gives ipv4 kept, port 2, and true.
     */
    public static boolean updateRoute(Route currentRoute, Route updatedRoute) {
        boolean hasUpdated = false;
        if (updatedRoute == null || currentRoute == null) {
            Log.debug(TAG, "Routes are not complete.");
        } else {
            if (updatedRoute.ipv4 != null && !updatedRoute.ipv4.equals(currentRoute.ipv4)) {
                currentRoute.ipv4 = updatedRoute.ipv4;
                hasUpdated = true;
            }
            if (updatedRoute.ipv6 != null && !updatedRoute.ipv6.equals(currentRoute.ipv6)) {
                currentRoute.ipv6 = updatedRoute.ipv6;
                hasUpdated = true;
            }
            if (updatedRoute.hardwareAddr != null && !updatedRoute.hardwareAddr.equals(currentRoute.hardwareAddr)) {
                currentRoute.hardwareAddr = updatedRoute.hardwareAddr;
                hasUpdated = true;
            }
            if (updatedRoute.getUnsecurePort() != currentRoute.getUnsecurePort()) {
                currentRoute.setUnsecurePort(updatedRoute.getUnsecurePort());
                hasUpdated = true;
            }
            if (updatedRoute.getSecurePort() != currentRoute.getSecurePort()) {
                currentRoute.setSecurePort(updatedRoute.getSecurePort());
                hasUpdated = true;
            }
            // A null or empty URI in the update never clears the current URI.
            if (!(StringUtil.isEmpty(updatedRoute.getUri()) || updatedRoute.getUri().equals(currentRoute.getUri()))) {
                currentRoute.setUri(updatedRoute.getUri());
                hasUpdated = true;
            }
        }
        return hasUpdated;
    }

    /**
     * Returns the first device in list order that has any route whose hardwareAddr matches,
     * ignoring case; returns null for an empty address, an empty list or no match. devices must be
     * non-null.
     */
    public static Device findDeviceByMacAddr(List<Device> devices, String macAddress) {
        if (StringUtil.isEmpty(macAddress) || devices.size() == 0) {
            return null;
        }
        for (Device dev : devices) {
            if (dev.routes != null && !dev.routes.isEmpty()) {
                for (Route tempRoute : dev.routes.values()) {
                    if (tempRoute != null && macAddress.equalsIgnoreCase(tempRoute.hardwareAddr)) {
                        return dev;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first device whose non-empty cds id matches, ignoring case, or null; devices
     * must be non-null.
     */
    public static Device findDeviceByCdsId(List<Device> devices, String cdsId) {
        if (StringUtil.isEmpty(cdsId) || devices.size() == 0) {
            return null;
        }
        for (Device d : devices) {
            String cdsIdInDevice = d.getCdsId();
            if (!StringUtil.isEmpty(cdsIdInDevice) && cdsId.equalsIgnoreCase(cdsIdInDevice)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Found CdsId in list:");
                stringBuilder.append(WhisperLinkUtil.printDeviceUuid(d));
                Log.debug(TAG, stringBuilder.toString());
                return d;
            }
        }
        return null;
    }

    /**
     * Defaults to true when the capability data or the value is missing or empty. Otherwise
     * Boolean.valueOf gives true only for "true" in any case, so a value such as "yes" or "1"
     * yields false.
     */
    public static boolean requireTokenExchange(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("Device object cannot be null.");
        }
        if (!device.isSetExInfo() || !device.getExInfo().isSetCapabilities() || device.getExInfo().getCapabilities().getEntries() == null) {
            Log.debug(TAG, "requireTokenExchange: no device capabilities, returning true for :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
            return true;
        }
        String value = device.getExInfo().getCapabilities().getEntries().get(REQUIRE_TOKEN_EXCHANGE);
        if (StringUtil.isEmpty(value)) {
            Log.debug(TAG, "requireTokenExchange: empty value for require token exchange capabilities, returning true for :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
            return true;
        } else {
            Log.debug(TAG, "requireTokenExchange returning:" + WhisperLinkUtil.getFormattedDeviceUuid(device) + ":" + value);
            return Boolean.valueOf(value).booleanValue();
        }
    }

    /**
     * Delegates directly, so both names give the same result.
     */
    public static boolean diffByOneBit(String firstMacAddress, String secondMacAddress) {
        return compareP2pDeviceAndIfaceAddress(firstMacAddress, secondMacAddress);
    }

    /**
     * The second string must be at least as long as the first, or charAt throws; extra trailing
     * characters in the second are never compared. The single differing character must be a hex
     * digit, or Byte.parseByte throws NumberFormatException. Example: "aa:b0" and "aa:b2" differ
     * only at index 4, and 0 XOR 2 = 2 has one bit set, so the result is true. 'a' versus 'A'
     * counts as a difference, but both parse to 10, so the result is false.
     */
    public static boolean compareP2pDeviceAndIfaceAddress(String firstMacAddress, String secondMacAddress) {
        boolean isDifferentByOneBit = false;
        if (StringUtil.isEmpty(firstMacAddress) || StringUtil.isEmpty(secondMacAddress)) {
            return false;
        }
        // The addresses must differ in exactly one hex digit, and that digit by exactly one bit.
        int diffIndex = 0;
        int count = 0;
        int index = 0;
        while (index < firstMacAddress.length()) {
            if (firstMacAddress.charAt(index) != secondMacAddress.charAt(index)) {
                count++;
                if (count > 1) {
                    return false;
                }
                diffIndex = index;
            }
            index++;
        }
        if (count != 1) {
            return false;
        }
        if (diffByOneBit(Byte.parseByte(String.valueOf(firstMacAddress.charAt(diffIndex)), 16), Byte.parseByte(String.valueOf(secondMacAddress.charAt(diffIndex)), 16))) {
            isDifferentByOneBit = true;
        }
        return isDifferentByOneBit;
    }

    /**
     * Counts the set bits of x XOR y across the low 8 bits. Example: 5 and 4 give XOR 1, one bit
     * set, so true; 1 and 2 give XOR 3, two bits set, so false.
     */
    public static boolean diffByOneBit(byte x, byte y) {
        boolean isDifferentByOneBit = false;
        if (x == y) {
            return false;
        }
        byte intVal = (byte) (x ^ y);
        int bitCount = 0;
        for (int count = 0; count < 8; count++) {
            if ((1 << count & intVal) != 0) {
                bitCount++;
            }
        }
        if (bitCount == 1) {
            isDifferentByOneBit = true;
        }
        return isDifferentByOneBit;
    }

    /**
     * A null value removes the key and returns its previous value, or null if any container is
     * missing. A non-null value creates any missing ExtendedInfo, Dictionary or entries map, then
     * puts the value and returns the value it replaced. device must be non-null.
     */
    public static String putCapabilitiesValue(Device device, String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        } else if (value == null) {
            ExtendedInfo exInfo = device.getExInfo();
            if (exInfo != null) {
                Dictionary capabilities = exInfo.getCapabilities();
                if (capabilities != null) {
                    Map<String, String> entries = capabilities.getEntries();
                    if (entries != null) {
                        return entries.remove(key);
                    }
                }
            }
            return null;
        } else {
            ExtendedInfo exInfo2 = device.getExInfo();
            if (exInfo2 == null) {
                exInfo2 = new ExtendedInfo();
                device.setExInfo(exInfo2);
            }
            Dictionary capabilities2 = exInfo2.getCapabilities();
            if (capabilities2 == null) {
                capabilities2 = new Dictionary();
                exInfo2.setCapabilities(capabilities2);
            }
            Map<String, String> entries2 = capabilities2.getEntries();
            if (entries2 == null) {
                entries2 = new HashMap<>();
                capabilities2.setEntries(entries2);
            }
            return entries2.put(key, value);
        }
    }

    /**
     * Returns null when the ExtendedInfo, the dictionary or its entries are missing, rather than
     * throwing; only a null key throws.
     */
    public static String getCapabilitiesValue(Device device, String key) {
        if (key != null) {
            ExtendedInfo exInfo = device.getExInfo();
            if (exInfo != null) {
                Dictionary capabilities = exInfo.getCapabilities();
                if (capabilities != null) {
                    Map<String, String> entries = capabilities.getEntries();
                    if (entries != null) {
                        return entries.get(key);
                    }
                }
            }
            return null;
        }
        throw new IllegalArgumentException("key is null");
    }
}
