/*
 * Reads values from a JSON config string that ConfigStore supplies. It returns the default when
 * the string or key is empty, the key is absent, or parsing fails. The typed getters build on
 * getConfigString and keep their fallback when the stored text does not parse.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class RemoteConfig {
    public static String getConfigString(Context context, String key, String def) {
        String json = ConfigStore.getConfigJson(context);
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(key)) {
            return def;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(key)) {
                // getString coerces non-string values, so a stored number or boolean comes back as
                // text for the typed getters to parse.
                return jsonObject.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static boolean isAltEnabled(Context context) {
        String enableAlt = getConfigString(context, "enableAlt", null);
        boolean ret = false;
        if (enableAlt != null) {
            try {
                // parseBoolean never throws: any text other than "true" (ignoring case) gives
                // false.
                ret = Boolean.parseBoolean(enableAlt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getRateType(Context context) {
        String configString = getConfigString(context, "rateType", null);
        // 2 is kept when the key is missing or its value is not an integer, for example "x" or
        // "2.5".
        int ret = 2;
        if (configString != null) {
            try {
                ret = Integer.parseInt(configString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getConfigInt(Context context, String key, int def) {
        String configString = getConfigString(context, key, null);
        if (configString != null) {
            try {
                def = Integer.parseInt(configString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return def;
    }
}
