/*
 * Checks under Robolectric that RemoteConfig returns rate type 2 and isAltEnabled false while no
 * config is cached. It then checks that both getters follow a JSON config committed under the
 * remote_config key, giving rate type 1 and isAltEnabled true.
 */
package unnamed;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void rateTypeAndAltAdsFollowTheCachedConfig() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, RemoteConfig.getRateType(context));
        assertFalse(RemoteConfig.isAltEnabled(context));
        // commit() finishes the write before it returns, so the reads just below already see the
        // new JSON.
        SharedPrefsProvider.get(context).edit().putString("remote_config", "{\"rateType\":1,\"enableAlt\":true}").commit();
        assertEquals(1, RemoteConfig.getRateType(context));
        assertTrue(RemoteConfig.isAltEnabled(context));
    }
}
