package unnamed;

import android.content.Context;

/**
 * The cached remote configuration, a JSON object (keys "enableAlt", "rateType"), kept in the app's
 * preferences under "remote_config". Nothing set means the defaults RemoteConfig applies.
 */
public class ConfigStore {
    public static String getConfigJson(Context context) {
        return SharedPrefsProvider.get(context).getString("remote_config", null);
    }
}
