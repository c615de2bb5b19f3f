/*
 * Holds the settings for opening a Connection, copied once from a Builder and fixed from then on.
 * Anything left unset reads as 0, false or null. The only derived value is the data-channel
 * filter, which is rebuilt from the dataChannel flag on every call.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TransportFeatures;

/**
 * How a Connection is made: timeouts, which channels, data channel, direct connection. Built
 * with Builder.
 */
public class ConnectionOptions {
    private final int readTimeout;
    private final int idleTimeout;
    private final boolean dataChannel;
    private final boolean directAppConnection;
    private final String communicationChannels;
    private final Route directConnectionRoute;

    /**
     * Private, so every instance comes from Builder.build() and has all six fields fixed at that
     * moment.
     */
    private ConnectionOptions(Builder b) {
        readTimeout = b.readTimeout;
        idleTimeout = b.idleTimeout;
        dataChannel = b.dataChannel;
        directAppConnection = b.directAppConnection;
        communicationChannels = b.communicationChannels;
        directConnectionRoute = b.directConnectionRoute;
    }

    /** In milliseconds; 0 waits without limit. */
    public int getReadTimeout() {
        return readTimeout;
    }

    /** In milliseconds; 0 keeps an idle connection open. */
    public int getIdleTimeout() {
        return idleTimeout;
    }

    public boolean isDataChannelRequested() {
        return dataChannel;
    }

    /** The features a requested data channel must have: a reliable data channel; null if none requested. */
    public TransportFeatures.TransportFeaturesFilter getDataChannelFilter() {
        // Each call returns a new filter, or null when dataChannel is false, so a caller must
        // check for null before using the result.
        return dataChannel ? new TransportFeatures.TransportFeaturesFilter(true, true) : null;
    }

    public boolean isDirectAppConnectionRequested() {
        return directAppConnection;
    }

    /** "FILTERED_CHANNELS" tries only the connection's own channel list, one after another. */
    public String getCommunicationChannels() {
        return communicationChannels;
    }

    public Route getDirectConnectionRoute() {
        return directConnectionRoute;
    }

    /**
     * Defaults are 0 for both timeouts, which per the getters means no read limit and an idle
     * connection that stays open. Both flags default to false, and the channel string and route
     * default to null. The setters check nothing, so any int or string passes through.
     */
    public static class Builder {
        private int readTimeout;
        private int idleTimeout;
        private boolean dataChannel;
        private boolean directAppConnection;
        private String communicationChannels;
        private Route directConnectionRoute;

        public Builder readTimeout(int ms) {
            readTimeout = ms;
            return this;
        }

        public Builder idleTimeout(int ms) {
            idleTimeout = ms;
            return this;
        }

        public Builder dataChannel(boolean requested) {
            dataChannel = requested;
            return this;
        }

        public Builder directAppConnection(boolean requested) {
            directAppConnection = requested;
            return this;
        }

        public Builder communicationChannels(String channels) {
            communicationChannels = channels;
            return this;
        }

        public Builder directConnectionRoute(Route route) {
            directConnectionRoute = route;
            return this;
        }

        /**
         * The same builder can be changed and built again, and instances built earlier keep their
         * own copied values.
         */
        public ConnectionOptions build() {
            return new ConnectionOptions(this);
        }
    }
}
