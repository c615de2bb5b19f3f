/*
 * Holds the route and the two timeouts an external transport uses, copied once from a Builder and
 * fixed from then on. A Builder that is never set gives a null route and 0 timeouts, which the
 * getters document as waiting without limit.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

/** Where and how an external transport connects. Built with Builder. */
public class TransportOptions {
    private final Route connInfo;
    private final int connectTimeout;
    private final int readTimeout;

    private TransportOptions(Builder b) {
        connInfo = b.connInfo;
        connectTimeout = b.connectTimeout;
        readTimeout = b.readTimeout;
    }

    public Route getConnInfo() {
        return connInfo;
    }

    /** In milliseconds; 0 waits without limit. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** In milliseconds; 0 waits without limit. */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * The setters return the builder so calls can be chained, and they check nothing, so negative
     * timeouts pass through unchanged.
     */
    public static class Builder {
        private Route connInfo;
        private int connectTimeout;
        private int readTimeout;

        public Builder connInfo(Route route) {
            connInfo = route;
            return this;
        }

        public Builder connectTimeout(int ms) {
            connectTimeout = ms;
            return this;
        }

        public Builder readTimeout(int ms) {
            readTimeout = ms;
            return this;
        }

        /**
         * Takes a snapshot of the current values, so later changes to this builder leave objects
         * already built unchanged.
         */
        public TransportOptions build() {
            return new TransportOptions(this);
        }
    }
}
