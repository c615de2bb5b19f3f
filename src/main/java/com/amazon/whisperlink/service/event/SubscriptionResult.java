/*
 * Lists five subscription outcomes, each a single shared instance tied to a code from 0 to 4.
 * SubscriptionReply stores one as field 3, writing and hashing it by getValue and decoding it
 * through findByValue, so a code outside 0 to 4 leaves the reply's result unset.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;

import unnamed.IntValueEnum;

public class SubscriptionResult implements IntValueEnum, Serializable {
    public static final SubscriptionResult ALL_PROPERTIES_SUBSCRIBED = new SubscriptionResult(0);
    public static final SubscriptionResult NO_PROPERTIES_SUBSCRIBED = new SubscriptionResult(1);
    public static final SubscriptionResult FEW_PROPERTIES_SUBSCRIBED = new SubscriptionResult(2);
    public static final SubscriptionResult RENEWED = new SubscriptionResult(3);
    public static final SubscriptionResult RENEWAL_FAILURE = new SubscriptionResult(4);
    private final int value;

    private SubscriptionResult(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * For example, 3 returns RENEWED; any value outside 0 to 4 reaches the default branch and
     * returns null.
     */
    public static SubscriptionResult findByValue(int value) {
        SubscriptionResult ret;
        switch (value) {
            case 0:
                ret = ALL_PROPERTIES_SUBSCRIBED;
                break;
            case 1:
                ret = NO_PROPERTIES_SUBSCRIBED;
                break;
            case 2:
                ret = FEW_PROPERTIES_SUBSCRIBED;
                break;
            case 3:
                ret = RENEWED;
                break;
            case 4:
                ret = RENEWAL_FAILURE;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * Compares the name with each constant's exact spelling in turn; no match, a different case or
     * a null name all return null.
     */
    public static SubscriptionResult findByName(String name) {
        return "ALL_PROPERTIES_SUBSCRIBED".equals(name) ? ALL_PROPERTIES_SUBSCRIBED : ("NO_PROPERTIES_SUBSCRIBED".equals(name) ? NO_PROPERTIES_SUBSCRIBED : ("FEW_PROPERTIES_SUBSCRIBED".equals(name) ? FEW_PROPERTIES_SUBSCRIBED : ("RENEWED".equals(name) ? RENEWED : ("RENEWAL_FAILURE".equals(name) ? RENEWAL_FAILURE : null))));
    }
}
