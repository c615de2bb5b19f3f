/*
 * Holds two public static tables: thirteen language display names and a separate array of four
 * integer ids.
 */
package unnamed;

public class Languages {
    public static final String[] languageNames = {
            "English",
            "Deutsch",
            "España",
            "Français",
            "Português",
            "Русский язык",
            "日本語",
            "한국어",
            "简体中文",
            "繁體中文",
            "Indonesia",
            "Türkçe",
            "Filipino"
    };
    public static final int[] languageIds = {
            0, 1, 2, 3
    };
}
