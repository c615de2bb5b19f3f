package unnamed;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

public class CursorUtils {
    /**
     * In the order of Languages.languageNames.
     */
    private static final Locale[] LOCALES = {
            Locale.ENGLISH,
            Locale.GERMAN,
            new Locale("es"),
            Locale.FRENCH,
            new Locale("pt"),
            new Locale("ru"),
            Locale.JAPANESE,
            Locale.KOREAN,
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE,
            new Locale("in"),
            new Locale("tr"),
            new Locale("fil")
    };

    /**
     * Returns the locale for a stored language index; -1 (Auto) and any index outside the list
     * give the system's locale, so choosing Auto again brings the system language back.
     */
    public static Locale localeFor(Context context, int index) {
        return index >= 0 && index < LOCALES.length ? LOCALES[index]
                : Resources.getSystem().getConfiguration().locale;
    }
}
