package com.torsavia.cast.xcast;

import android.content.Context;

import unnamed.ac;
import unnamed.ad;
import unnamed.bx;
import unnamed.ch;
import unnamed.cj;
import unnamed.fn;

public class MyGlideModule implements fn {
    @Override
    public void a(Context context, ad builder) {
        cj screenSize = new cj(context);
        // 70% of each value, truncated to int: 1000 gives 700.
        int memoryCacheSize = (int) (screenSize.a() * 0.7f);
        int diskCacheSize = (int) (screenSize.b() * 0.7f);
        builder.a(new ch(memoryCacheSize));
        builder.a(new bx(diskCacheSize));
    }

    @Override
    public void a(Context context, ac loader) {

    }
}
