/*
 * Stand-in for the image library's memory-size calculator (obfuscated name kept from
 * MyGlideModule): a() is the memory cache's size and b() the bitmap pool's, in bytes. The cache
 * holds two screens of pixels and the pool four, each at most a sixth of the app's heap.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

public class cj {

    private final int screenBytes;
    private final int limit;

    public cj(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenBytes = metrics.widthPixels * metrics.heightPixels * 4;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        limit = manager.getMemoryClass() * 1024 * 1024 / 6;
    }

    public int a() {
        return Math.min(2 * screenBytes, limit);
    }

    public int b() {
        return Math.min(4 * screenBytes, limit);
    }
}
