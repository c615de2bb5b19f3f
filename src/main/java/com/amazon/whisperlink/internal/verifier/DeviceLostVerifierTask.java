/*
 * Implements a Delayed queue element whose ripe time is fixed at construction as now plus
 * multiplier times the minimum interval. getNextTask builds a follow-up for the same pair with the
 * multiplier doubled. With the cap of 4, a chain started at 1 yields at most three tasks, at 1x,
 * 2x and 4x the interval. For a one-minute interval that is 1 minute, then 2 minutes after the
 * first failure, then 4 minutes after the next. Ordering and delay use only the ripe time.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.util.StringUtil;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DeviceLostVerifierTask implements Delayed {
    /**
     * Largest multiplier allowed; doubling past it ends the chain.
     */
    private static final int MAX_MULTIPLIER = 4;
    private final long ripeTime;
    private final String uuid;
    private final String channel;
    private final int delayMultiplier;
    private final long minConfirmationInterval;

    public DeviceLostVerifierTask(long minConfirmationInterval, String uuid, String channel) {
        this(minConfirmationInterval, 1, uuid, channel);
    }

    /**
     * Package-private constructor that sets the multiplier directly; it rejects a negative
     * interval, a multiplier above 4, or an empty uuid or channel.
     */
    DeviceLostVerifierTask(long minConfirmationInterval, int delayMultiplier, String uuid, String channel) {
        if (minConfirmationInterval < 0) {
            throw new IllegalArgumentException("Invalid confirm interval, interval=" + minConfirmationInterval);
        }
        if (!isValidDelayMutiplier(delayMultiplier)) {
            throw new IllegalArgumentException("Input multiply factor exceeds maximum allowed multiple factor, factor=" + delayMultiplier);
        }
        if (StringUtil.isEmpty(uuid)) {
            throw new IllegalArgumentException("Invalid input uuid, uuid=" + uuid);
        }
        if (StringUtil.isEmpty(channel)) {
            throw new IllegalArgumentException("Invalid input channel, channel=" + channel);
        }

        // The multiplication is done in long arithmetic. For example, an interval of 60000 with
        // multiplier 2 ripens 120000 ms from now.
        this.ripeTime = System.currentTimeMillis() + delayMultiplier * minConfirmationInterval;
        this.delayMultiplier = delayMultiplier;
        this.minConfirmationInterval = minConfirmationInterval;
        this.uuid = uuid;
        this.channel = channel;
    }

    @Override
    public int compareTo(Delayed o) {
        // Only tasks of this type can be ordered, which holds because the verifier's queue
        // contains nothing else.
        if (!(o instanceof DeviceLostVerifierTask)) {
            throw new UnsupportedOperationException();
        }
        DeviceLostVerifierTask other = (DeviceLostVerifierTask) o;
        return Long.valueOf(ripeTime).compareTo(other.getRipeTime());
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // The delay becomes zero or negative once ripe, and only then does DelayQueue.take release
        // the task.
        return unit.convert(ripeTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public long getRipeTime() {
        return ripeTime;
    }

    public DeviceLostVerifierTask getNextTask() {
        // Starting from 4, this gives 8, which fails the check, so null is returned.
        int multiplier = delayMultiplier * 2;
        if (!isValidDelayMutiplier(multiplier)) {
            return null;
        }
        return new DeviceLostVerifierTask(minConfirmationInterval, multiplier, uuid, channel);
    }

    public int getDelayMultiplier() {
        return delayMultiplier;
    }

    public String getUuid() {
        return uuid;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isSameDevice(String uuid) {
        return this.uuid.equals(uuid);
    }

    /**
     * Both uuid and channel must match; this is what the verifier uses to find and remove
     * duplicates.
     */
    public boolean isSameTask(String uuid, String channel) {
        return this.uuid.equals(uuid) && this.channel.equals(channel);
    }

    private boolean isValidDelayMutiplier(int delayMultiplier) {
        return delayMultiplier <= MAX_MULTIPLIER;
    }
}
