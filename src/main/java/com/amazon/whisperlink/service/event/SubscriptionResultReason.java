/*
 * Lists eight reason codes, 0 to 7, each a single instance created by the private constructor.
 * SubscriptionReply stores one as field 4, writing and hashing it by getValue and rebuilding it on
 * read through findByValue. Because the same instance comes back for the same code, identity
 * comparison in SubscriptionReply.equals holds for decoded replies, and an unknown integer maps to
 * null, which the reply treats as no reason.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;

import unnamed.IntValueEnum;

public class SubscriptionResultReason implements IntValueEnum, Serializable {
    public static final SubscriptionResultReason ALL_PROPERTIES_AVAILABLE = new SubscriptionResultReason(0);
    public static final SubscriptionResultReason PROPERTY_NOT_EXPOSED = new SubscriptionResultReason(1);
    public static final SubscriptionResultReason RENEWAL_SUCCESSFUL = new SubscriptionResultReason(2);
    public static final SubscriptionResultReason SUBSCRIPTION_ID_INVALID = new SubscriptionResultReason(3);
    public static final SubscriptionResultReason PUBLISHER_NOT_PRESENT = new SubscriptionResultReason(4);
    public static final SubscriptionResultReason INTERNAL_ERROR = new SubscriptionResultReason(5);
    public static final SubscriptionResultReason DEVICE_UNREACHABLE = new SubscriptionResultReason(6);
    public static final SubscriptionResultReason INVALID_PARAMS = new SubscriptionResultReason(7);
    private final int value;

    private SubscriptionResultReason(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Each code from 0 to 7 returns its own constant, for example 6 gives DEVICE_UNREACHABLE; 8 or
     * any negative value falls to the default and returns null.
     */
    public static SubscriptionResultReason findByValue(int value) {
        SubscriptionResultReason ret;
        switch (value) {
            case 0:
                ret = ALL_PROPERTIES_AVAILABLE;
                break;
            case 1:
                ret = PROPERTY_NOT_EXPOSED;
                break;
            case 2:
                ret = RENEWAL_SUCCESSFUL;
                break;
            case 3:
                ret = SUBSCRIPTION_ID_INVALID;
                break;
            case 4:
                ret = PUBLISHER_NOT_PRESENT;
                break;
            case 5:
                ret = INTERNAL_ERROR;
                break;
            case 6:
                ret = DEVICE_UNREACHABLE;
                break;
            case 7:
                ret = INVALID_PARAMS;
                break;
            default:
                ret = null;
        }

        return ret;
    }

    /**
     * Tests the names in declaration order with String.equals, so matching is exact and
     * case-sensitive; a null or misspelled name returns null rather than throwing.
     */
    public static SubscriptionResultReason findByName(String name) {
        return "ALL_PROPERTIES_AVAILABLE".equals(name) ? ALL_PROPERTIES_AVAILABLE : ("PROPERTY_NOT_EXPOSED".equals(name) ? PROPERTY_NOT_EXPOSED : ("RENEWAL_SUCCESSFUL".equals(name) ? RENEWAL_SUCCESSFUL : ("SUBSCRIPTION_ID_INVALID".equals(name) ? SUBSCRIPTION_ID_INVALID : ("PUBLISHER_NOT_PRESENT".equals(name) ? PUBLISHER_NOT_PRESENT : ("INTERNAL_ERROR".equals(name) ? INTERNAL_ERROR : ("DEVICE_UNREACHABLE".equals(name) ? DEVICE_UNREACHABLE : ("INVALID_PARAMS".equals(name) ? INVALID_PARAMS : null)))))));
    }
}
