/*
 * Defines a closed set of five subscription result codes as singleton constants, each wrapping an
 * int from 0 to 4, with lookups by int value or by constant name. Because callers can compare the
 * constants by reference, `readResolve` swaps a deserialized copy for the matching constant.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import unnamed.IntValueEnum;

public class SubscriptionCode implements IntValueEnum, Serializable {
    /**
     * Any new constant must also be added to both `findByValue` and `findByName`, or lookups for
     * it return null.
     */
    public static final SubscriptionCode FAILURE_NO_CURRENT_SUBSCRIPTIONS = new SubscriptionCode(3);
    public static final SubscriptionCode FAILURE_NO_DEVICES_AUTHORIZED = new SubscriptionCode(4);
    public static final SubscriptionCode FAILURE_NO_DEVICES_AVAILABLE = new SubscriptionCode(1);
    public static final SubscriptionCode FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS = new SubscriptionCode(2);
    public static final SubscriptionCode SUCCESS = new SubscriptionCode(0);
    private final int value;

    private SubscriptionCode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Java serialization calls this after reading an object, replacing a copy with value 2 by
     * `FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS`; a value with no constant keeps the deserialized
     * object.
     */
    private Object readResolve() {
        SubscriptionCode code = findByValue(this.value);
        return code != null ? code : this;
    }

    /**
     * Any value outside 0–4 returns null; for example, `findByValue(5)` yields null, so callers
     * must check the result.
     */
    public static SubscriptionCode findByValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return FAILURE_NO_DEVICES_AVAILABLE;
            case 2:
                return FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS;
            case 3:
                return FAILURE_NO_CURRENT_SUBSCRIPTIONS;
            case 4:
                return FAILURE_NO_DEVICES_AUTHORIZED;
            default:
                return null;
        }
    }

    /**
     * Matches the exact, case-sensitive constant name; a null or unknown name returns null.
     */
    public static SubscriptionCode findByName(String name) {
        if ("SUCCESS".equals(name)) {
            return SUCCESS;
        }
        if ("FAILURE_NO_DEVICES_AVAILABLE".equals(name)) {
            return FAILURE_NO_DEVICES_AVAILABLE;
        }
        if ("FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS".equals(name)) {
            return FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS;
        }
        if ("FAILURE_NO_CURRENT_SUBSCRIPTIONS".equals(name)) {
            return FAILURE_NO_CURRENT_SUBSCRIPTIONS;
        }
        if ("FAILURE_NO_DEVICES_AUTHORIZED".equals(name)) {
            return FAILURE_NO_DEVICES_AUTHORIZED;
        }
        return null;
    }
}
