/*
 * Stand-in for the image library's memory cache (obfuscated name kept from MyGlideModule): the
 * most recently used decoded images, up to a size in bytes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ch extends LruCache<String, Bitmap> {

    public ch(int maxBytes) {
        super(Math.max(1, maxBytes));
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
