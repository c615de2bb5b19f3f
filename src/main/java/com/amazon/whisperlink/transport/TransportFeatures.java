/*
 * Describes a channel by a priority and two data-channel flags. Sorting uses only the priority,
 * and satisfiesFilter checks the flags against what a filter demands.
 */
package com.amazon.whisperlink.transport;

/** What a channel offers; channels sort by priority, the lowest value first. */
public class TransportFeatures implements Comparable<TransportFeatures> {
    /**
     * The default Integer.MAX_VALUE sorts a channel with no priority set after every channel that
     * set one.
     */
    private int priority = Integer.MAX_VALUE;
    private boolean dataChannelSupport;
    private boolean dataChannelReliabilitySupport;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDataChannelSupport(boolean support) {
        this.dataChannelSupport = support;
    }

    public void setDataChannelReliabilitySupport(boolean support) {
        this.dataChannelReliabilitySupport = support;
    }

    @Override
    public int compareTo(TransportFeatures other) {
        // Explicit comparisons avoid the overflow a subtraction would hit, such as
        // Integer.MAX_VALUE minus -1.
        return priority < other.priority ? -1 : (priority == other.priority ? 0 : 1);
    }

    public boolean satisfiesFilter(TransportFeaturesFilter filter) {
        // A filter flag that is false asks for nothing. Example: filter (true, false) passes any
        // features with data channel support, whatever their reliability.
        return (!filter.dataChannel || dataChannelSupport)
                && (!filter.dataChannelReliability || dataChannelReliabilitySupport);
    }

    /** The features a data channel must have. */
    public static class TransportFeaturesFilter {
        private final boolean dataChannel;
        private final boolean dataChannelReliability;

        public TransportFeaturesFilter(boolean dataChannel, boolean dataChannelReliability) {
            this.dataChannel = dataChannel;
            this.dataChannelReliability = dataChannelReliability;
        }
    }
}
