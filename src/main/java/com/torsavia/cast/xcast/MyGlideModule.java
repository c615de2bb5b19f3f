/*
 * Shrinks Glide's memory cache and bitmap pool to 70% of the sizes Glide computes for the device,
 * and registers no extra components. For example, a computed 20 MB memory cache becomes 14 MB,
 * cast back to an int.
 */
package com.torsavia.cast.xcast;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class MyGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        MemorySizeCalculator screenSize = new MemorySizeCalculator(context);
        int memoryCacheSize = (int) (screenSize.getMemoryCacheSize() * 0.7f);
        int bitmapPoolSize = (int) (screenSize.getBitmapPoolSize() * 0.7f);
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
        builder.setBitmapPool(new LruBitmapPool(bitmapPoolSize));
    }

    @Override
    public void registerComponents(Context context, Glide loader) {

    }
}
