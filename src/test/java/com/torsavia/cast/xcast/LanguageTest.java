package com.torsavia.cast.xcast;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import unnamed.Languages;
import unnamed.SharedPrefsProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** The settings dialog stores the index into Languages.languageNames, -1 for Auto. */
    private static Locale apply(MyApplication app, int index) {
        SharedPrefsProvider.setLanguageIndex(app, index);
        app.updateLocale(app);
        return app.getResources().getConfiguration().locale;
    }

    @Test
    public void chosenLanguageIsTheLocaleTheAppApplies() {
        MyApplication app = MyApplication.getInstance();
        assertEquals("Deutsch", Languages.languageNames[1]);
        assertEquals(Locale.GERMAN, apply(app, 1));
        assertEquals("繁體中文", Languages.languageNames[9]);
        assertEquals(Locale.TRADITIONAL_CHINESE, apply(app, 9));
        // Auto goes back to the system's language.
        assertEquals(Resources.getSystem().getConfiguration().locale, apply(app, -1));
    }
}
