/*
 * Wraps a service Description and answers three yes/no questions about it by testing bit flags
 * with ThriftEnumBitFieldUtil.contains.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;

/** What a service's description asks of its connections. */
public class ServiceInfo {
    private final Description description;

    public ServiceInfo(Description description) {
        this.description = description;
    }

    /**
     * Each method reads the stored description directly, so a null description throws
     * NullPointerException on every call.
     */
    public String getServiceId() {
        return description.getSid();
    }

    public boolean requireSymmetricDiscovery() {
        return ThriftEnumBitFieldUtil.contains(description.getFlags(), Flags.REQUIRE_SYMMETRIC_DISCOVERY);
    }

    public boolean isLocalAccessLevel() {
        return ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.LOCAL);
    }

    public boolean requireExternalEncryption() {
        return ThriftEnumBitFieldUtil.contains(description.getSecurity(), Security.EXTERNAL_ENCRYPTION);
    }
}
