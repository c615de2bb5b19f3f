/*
 * Stand-in for the cross-promotion SDK (not rebuilt): init takes the tracking ids and starts
 * nothing, since there is no promotion service to reach.
 */
package com.cc.promote;

import android.util.Log;

public class PromoteSdk {

    public static void init(Builder builder) {
        Log.i("PromoteSdk", "init with ids " + builder.firstId + ", " + builder.secondId);
    }

    public static class Builder {
        private String firstId;
        private String secondId;

        public Builder setIds(String firstId, String secondId) {
            this.firstId = firstId;
            this.secondId = secondId;
            return this;
        }
    }
}
