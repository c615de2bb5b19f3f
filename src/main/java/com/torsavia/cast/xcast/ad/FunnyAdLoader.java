/*
 * Supplies AdLoader with FunnyAd instances; requestAd only stores the quite flag in
 * DummyActivity.funnyAdPending and sends no request itself.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;

/**
 * The full-screen ad MainActivity keeps ready for landscape.
 */
public class FunnyAdLoader extends AdLoader<FunnyAd> {
    private static FunnyAdLoader instance = new FunnyAdLoader();

    public static FunnyAdLoader getInstance() {
        return instance;
    }

    @Override
    protected FunnyAd createAd(Context context, AdListener<FunnyAd> listener) {
        return new FunnyAd(context, listener);
    }

    @Override
    protected void requestAd(boolean quite) {
        DummyActivity.funnyAdPending = quite;
    }
}
