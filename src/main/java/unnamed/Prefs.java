package unnamed;

import android.content.SharedPreferences;

import com.torsavia.cast.xcast.MyApplication;

/**
 * The app's default SharedPreferences, read and written through the application context.
 * MainActivity resets the same keys through PreferenceManager, so both must be one store.
 */
public class Prefs {
    private static SharedPreferences prefs() {
        return SharedPrefsProvider.get(MyApplication.getAppContext());
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
