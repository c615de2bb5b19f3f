package com.amazon.whisperlink.platform.feature;

import com.amazon.whisperlink.platform.PlatformFeature;

/** Lets an app state the account and device name the platform announces. */
public interface AccountSpecifier extends PlatformFeature {
    void setAccountFields(AccountFields fields);

    class AccountFields {
        public String account;
        public String deviceName;
    }
}
