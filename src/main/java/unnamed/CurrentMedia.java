/*
 * Holds the path and title of one media item in static fields shared across the process; clear
 * resets both to null, which isPathEmpty then reports as empty.
 */
package unnamed;

import android.text.TextUtils;

public class CurrentMedia {
	private static String path;
	private static String title;

	public static String getPath() {
		return path;
	}

	public static void setPath(String p) {
		path = p;
	}

	public static void setTitle(String t) {
		title = t;
	}

	public static String getTitle() {
		return title;
	}
	public static boolean isPathEmpty() {
		return TextUtils.isEmpty(path);
	}
	public static void clear() {
		path = null;
		title = null;
	}
}
