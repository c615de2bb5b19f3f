/*
 * Platform feature giving access to an account hint provider, found through the platform's feature
 * lookup by class.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.PlatformFeature;

/** Account information the platform announces. */
public interface AuthenticationFeatures extends PlatformFeature {
    AccountInfoProvider getAccountInfoProvider();

    interface AccountInfoProvider {
        String getAccountHint();
    }
}
