/*
 * Stand-in for the image library's builder (obfuscated name kept from MyGlideModule): a module
 * sets the memory cache and the bitmap pool here; what it leaves unset is sized by cj.
 */
package unnamed;

import android.content.Context;

public class ad {

    private ch memoryCache;
    private bx bitmapPool;

    public ad a(ch memoryCache) {
        this.memoryCache = memoryCache;
        return this;
    }

    public ad a(bx bitmapPool) {
        this.bitmapPool = bitmapPool;
        return this;
    }

    ac build(Context context) {
        cj sizes = new cj(context);
        return new ac(memoryCache != null ? memoryCache : new ch(sizes.a()),
                bitmapPool != null ? bitmapPool : new bx(sizes.b()));
    }
}
