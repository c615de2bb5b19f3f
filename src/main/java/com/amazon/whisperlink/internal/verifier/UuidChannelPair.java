/*
 * Pairs a device uuid with one channel. Both are set once at construction and must not be empty.
 * Equality and hashing use both fields, so pairs can serve as hash keys.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.StringUtil;

@Concurrency.ThreadSafe
public class UuidChannelPair {
    private String uuid;
    private String channel;

    public UuidChannelPair(String uuid, String channel) {
        init(uuid, channel);
    }

    public UuidChannelPair(Device device) {
        // Exactly one route is required; a device with no routes is rejected as well.
        if (device.getRoutesSize() != 1) {
            throw new IllegalArgumentException("Input device have more than one route");
        }
        // The only route key becomes the channel.
        String channel = device.getRoutes().keySet().iterator().next();
        init(device.getUuid(), channel);
    }

    private void init(String uuid, String channel) {
        if (StringUtil.isEmpty(uuid)) {
            throw new IllegalArgumentException("Input uuid is null");
        }
        if (StringUtil.isEmpty(channel)) {
            throw new IllegalArgumentException("Input channel is null");
        }
        this.uuid = uuid;
        this.channel = channel;
    }

    public String getUuid() {
        return uuid;
    }

    public String getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UuidChannelPair)) {
            return false;
        }
        UuidChannelPair pair = (UuidChannelPair) o;
        // Neither field can be null after init, so calling equals on them here cannot fail.
        return this.uuid.equals(pair.getUuid()) && this.channel.equals(pair.getChannel());
    }

    @Override
    public int hashCode() {
        // Mixes both hashes, and int overflow simply wraps; equal pairs always produce equal
        // hashes.
        return uuid.hashCode() * 97 + channel.hashCode();
    }
}
