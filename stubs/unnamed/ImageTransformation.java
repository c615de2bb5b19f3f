/*
 * Stand-in for the image library's transformation: turns a loaded bitmap into the one shown,
 * drawing into a bitmap from the pool. key() tells transformations apart in the memory cache.
 */
package unnamed;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public interface ImageTransformation {

    Bitmap transform(BitmapPool pool, Bitmap source);

    String key();
}
