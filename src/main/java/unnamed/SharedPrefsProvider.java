package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives the default SharedPreferences for any Context, including the bare base context that
 * MyApplication.attachBaseContext passes before the application context exists.
 */
public class SharedPrefsProvider {
    private static final String KEY_LANGUAGE = "language_index";

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The chosen language as an index into Languages.languageNames; -1 (the default) is Auto.
     */
    public static int getStoredInt(Context context) {
        return get(context).getInt(KEY_LANGUAGE, -1);
    }

    public static void setLanguageIndex(Context context, int index) {
        get(context).edit().putInt(KEY_LANGUAGE, index).apply();
    }
}
