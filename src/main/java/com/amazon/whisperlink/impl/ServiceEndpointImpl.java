/*
 * Holds a service endpoint's identity (service id, name, device uuid), its access-level, security
 * and flag bit fields, its version and a string map of extended info, and hands out clients that
 * connect to it. Instances are only made through the nested Builder. The Builder collects values
 * field by field or from a service Description and a Device, and build() passes the Builder to the
 * private constructor. createClient opens a new EndpointConnection for each call, and
 * releaseClientResources closes what it returned. equals and hashCode use the same seven scalar
 * and string fields and leave extended info out, so endpoints that differ only in extended info
 * are equal.
 */
package com.amazon.whisperlink.impl;

import android.text.TextUtils;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceEndpointImpl implements ServiceEndpoint {
    public static final String SEPARATOR = ",";
    private static final String TAG = "ServiceEndpointImpl";
    private static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
    private static final int TCOMM_CONNECTION_TIMEOUT = 20000;
    private final String serviceId;
    private final String serviceName;
    private final String uuid;
    /**
     * Filled at build time from the Builder's map through putAll, including entries whose value is
     * null.
     */
    private final ExtendedInfo extendedInfo;
    private final short version;
    private final int accessLevel;
    private final int security;
    private final int flags;

    private ServiceEndpointImpl(Builder builder) {
        this.serviceId = builder.serviceId;
        this.serviceName = builder.serviceName;
        this.uuid = builder.uuid;
        ExtendedInfoImpl extendedInfo = new ExtendedInfoImpl();
        extendedInfo.putAll(builder.extendedInfo);
        this.extendedInfo = extendedInfo;
        this.accessLevel = builder.accessLevel;
        this.security = builder.security;
        this.flags = builder.flags;
        this.version = builder.version;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    public int getSecurity() {
        return this.security;
    }

    public int getFlags() {
        return this.flags;
    }

    public short getVersion() {
        return this.version;
    }

    /**
     * Reads accessLevel as a bit field: any LOCAL or HIDDEN bit makes the endpoint not advertised,
     * and a level of 0 counts as advertised.
     */
    public boolean isAdvertised() {
        return !ThriftEnumBitFieldUtil.containsAny(accessLevel,
                new AccessLevel[]{AccessLevel.LOCAL, AccessLevel.HIDDEN});
    }

    public String getUuid() {
        return this.uuid;
    }

    public ExtendedInfo getExtendedInfo() {
        return this.extendedInfo;
    }

    /**
     * Picks the longer of the two timeouts only for the exact id "cloud"; a null or any other id
     * gets the default.
     */
    private int getConnectionTimeout(String connectionId) {
        return "cloud".equals(connectionId) ? TCOMM_CONNECTION_TIMEOUT : DEFAULT_CONNECTION_TIMEOUT;
    }

    public <T> T createClient(Class<T> type) {
        // Passes null options, so the two-argument overload decides how a connection behaves
        // without options.
        return this.createClient(type, null);
    }

    public <T> T createClient(Class<T> type, Map<String, String> options) {
        // A fresh EndpointConnection is built for each call, so no connection state is shared
        // between clients.
        EndpointConnection<T> connection = new EndpointConnection<>(this, type);
        return connection.connect(options);
    }

    /**
     * Only clients that implement Closeable are closed; anything else is ignored. A failure while
     * closing is logged and not rethrown, so callers never see it.
     */
    public <T> void releaseClientResources(T client) {
        try {
            if (client instanceof Closeable)
            {
                ((Closeable) client).close();
            }
        }
        catch (Exception e) {
            Log.error(TAG, "Exception closing a client: ", e);
        }
    }

    public boolean equals(Object obj) {
        boolean b = false;
        if (obj instanceof ServiceEndpointImpl) {
            ServiceEndpointImpl endpoint = (ServiceEndpointImpl) obj;
            // Compares the same fields that hashCode mixes in; extendedInfo is left out of both,
            // which keeps equal objects at equal hash codes.
            b = (getAccessLevel() == endpoint.getAccessLevel() &&
                    getFlags() == endpoint.getFlags() &&
                    getSecurity() == endpoint.getSecurity() &&
                    sameStringContent(getServiceId(), endpoint.getServiceId()) &&
                    sameStringContent(getServiceName(), endpoint.getServiceName()) &&
                    sameStringContent(getUuid(), endpoint.getUuid()) &&
                    getVersion() == endpoint.getVersion() );
        }

        return b;
    }

    public int hashCode() {
        // Folds each field in with multiplier 19 and counts a null string as 0. Example: with
        // accessLevel 1 the start value is 1 + 703 = 704, and flags 2 then gives 19 * 704 + 2 =
        // 13378.
        int retval = accessLevel + 19 * 37;
        retval = 19 * retval + flags;
        retval = 19 * retval + security;
        retval = 19 * retval + (null == serviceId ? 0 : serviceId.hashCode());
        retval = 19 * retval + (null == serviceName ? 0 : serviceName.hashCode());
        retval = 19 * retval + (null == uuid ? 0 : uuid.hashCode());
        retval = 19 * retval + (int)version;

        return retval;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("ServiceEndpointImpl(");
        sb.append("serviceId:").append(serviceId).append(", ");
        sb.append("serviceName:").append(serviceName).append(", ");
        sb.append("accessLevel:").append(accessLevel).append(", ");
        sb.append("flags:").append(flags).append(", ");
        sb.append("security:").append(security).append(", ");
        sb.append("version:").append(version).append(", ");
        sb.append("uuid:").append(uuid);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Null-tolerant string equality: two nulls match, one null never matches, otherwise
     * String.equals decides.
     */
    private static boolean sameStringContent(String str1, String str2) {
        boolean result = false;
        if (str1 == null && str2 == null) {
            result = true;
        }
        else if (str1 == null || str2 == null) {
            result = false;
        }
        else {
            result = str1.equals(str2);
        }
        return result;
    }

    /**
     * Treats null and an empty list as the same. Other pairs fall to List.equals, so order and
     * duplicates count.
     */
    private static boolean sameList(List<String> list1, List<String> list2) {
        boolean result = false;
        if (list1 == null && list2 == null) {
            result = true;
        }
        else if ((list1 == null && list2.isEmpty()) ||
                (list2 == null && list1.isEmpty())) {
            result = true;
        }
        else {
            result = list1.equals(list2);
        }
        return result;
    }

    /**
     * Joins with SEPARATOR and returns null, not "", for a null or empty list. ["a","b"] becomes
     * "a,b", and an element that contains a comma comes back as two elements from stringAsList.
     */
    public static String listAsString(final List<String> l) {
        return l != null && !l.isEmpty() ? TextUtils.join(SEPARATOR, l) : null;
    }

    public static List<String> stringAsList(final String s) {
        // Inverse of listAsString: null gives an immutable empty list, and "a,b" gives a
        // fixed-size ["a","b"]. TextUtils.split returns an empty array for "", so "" also gives an
        // empty list.
        return s == null ? Collections.<String> emptyList() : Arrays.asList(TextUtils.split(s, SEPARATOR));
    }

    public static class Builder {
        private String serviceId = null;
        private String serviceName = null;
        private String uuid = null;
        /**
         * Collects extended-info entries until build(). Later puts with the same key replace
         * earlier ones, and null values are kept.
         */
        private final Map<String, String> extendedInfo = new HashMap<>();

        private int accessLevel = 0;
        private int security = 0;
        private int flags = 0;
        private short version = 0;
        private List<String> channelIds = null;

        public ServiceEndpointImpl.Builder serviceId(final String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public ServiceEndpointImpl.Builder serviceName(final String name) {
            this.serviceName = name;
            return this;
        }

        public ServiceEndpointImpl.Builder uuid(final String uuid) {
            this.uuid = uuid;
            return this;
        }

        public ServiceEndpointImpl.Builder accessLevel(final int accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public ServiceEndpointImpl.Builder security(final int security) {
            this.security = security;
            return this;
        }

        public ServiceEndpointImpl.Builder flags(final int flags) {
            this.flags = flags;
            return this;
        }

        public ServiceEndpointImpl.Builder version(final short version) {
            this.version = version;
            return this;
        }

        public ServiceEndpointImpl.Builder extendedInfo(String key, final String value) {
            this.extendedInfo.put(key, value);
            return this;
        }

        /**
         * Stores the list in its joined form, so an empty or null list is stored as a null value
         * under the key.
         */
        public ServiceEndpointImpl.Builder extendedInfo(String key, final List<String> value) {
            this.extendedInfo.put(key, ServiceEndpointImpl.listAsString(value));
            return this;
        }

        /**
         * Copies the service-side fields and puts the description's app data under "appData", the
         * key that the serializer's appdata codec reads back.
         */
        public ServiceEndpointImpl.Builder fromDescription(final Description description) {
            this.serviceId(description.getSid());
            this.serviceName(description.getFriendlyName());
            this.accessLevel(description.getAccessLevel());
            this.security(description.getSecurity());
            this.flags(description.getFlags());
            this.version(description.getVersion());
            this.extendedInfo.put("appData", description.getAppData());
            return this;
        }

        /**
         * Copies the device uuid and device-derived extended info. The friendly name and device
         * type are put even when null, but the serial and login state are added only when present.
         */
        public ServiceEndpointImpl.Builder fromDevice(final Device device) {
            this.uuid(device.getUuid());
            this.extendedInfo.put("deviceFriendlyName", device.getFriendlyName());
            this.extendedInfo.put("deviceAmazonType", WhisperLinkUtil.getAmazonDeviceType(device));
            final String tcommDeviceSerial = WhisperLinkUtil.getTcommDeviceSerial(device);
            if (tcommDeviceSerial != null) {
                this.extendedInfo.put("tcommDeviceSerial", tcommDeviceSerial);
            }
            String hintedLoginState = null;
            final int hintedAuthLevel = WhisperLinkUtil.getHintedAuthLevel(device);
            // Maps the hinted auth level to a login-state label, for example 100 becomes "GUEST".
            // Any level outside the four cases leaves the label null, so no ACCOUNT_INFO entry is
            // written.
            switch (hintedAuthLevel) {
                case 0: {
                    hintedLoginState = "OTHER";
                    break;
                }
                case 100: {
                    hintedLoginState = "GUEST";
                    break;
                }
                case 1000: {
                    hintedLoginState = "HOUSEHOLD";
                    break;
                }
                case 1337: {
                    hintedLoginState = "ACCOUNT";
                    break;
                }
            }
            if (hintedLoginState != null) {
                this.extendedInfo.put("ACCOUNT_INFO", hintedLoginState);
            }
            return this;
        }

        /**
         * Can be called more than once; each call makes a new endpoint from the Builder's current
         * values.
         */
        public ServiceEndpoint build() {
            return new ServiceEndpointImpl(this);
        }
    }
}
