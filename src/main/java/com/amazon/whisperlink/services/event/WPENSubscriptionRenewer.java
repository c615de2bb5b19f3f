/*
 * Keeps one subscription alive with a daemon java.util.Timer. Each scheduled task calls
 * PropertySubscriberUtil.renewSubscription one margin before the known expiry, and a RENEWED reply
 * moves the expiry and schedules the next task. The timer field also serves as the running flag,
 * guarded by the object's monitor, so start and stop can be called from any thread.
 */
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/** Renews a subscription shortly before it expires, again after each renewal, until stopped or refused. */
public class WPENSubscriptionRenewer {
    private static final String TAG = "WPEN.WPENSubscriptionRenewer";
    /** Renewal is asked for this long before the expiry. */
    static final long RENEW_MARGIN_MS = 60 * 1000;
    private final String subscriptionId;
    private final Device publisherDevice;
    private Timer timer;
    private long expirationTimeInMillis;

    public WPENSubscriptionRenewer(String subscriptionId, long expirationTimeInMillis, Device publisherDevice, boolean start) {
        this.subscriptionId = subscriptionId;
        this.expirationTimeInMillis = expirationTimeInMillis;
        this.publisherDevice = publisherDevice;
        if (start) {
            start();
        }
    }

    public synchronized void start() {
        if (timer == null) {
            // A daemon thread, so a pending renewal does not keep the JVM alive.
            timer = new Timer(TAG, true);
            schedule();
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void schedule() {
        // Clamped at 0, so an expiry less than a minute away, or already past, renews at once: an
        // expiry 30 s away gives 30000 − 60000 < 0, so the delay is 0.
        long delay = Math.max(0, expirationTimeInMillis - RENEW_MARGIN_MS - System.currentTimeMillis());
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                renew();
            }
        }, delay);
    }

    void renew() {
        // The remote call runs outside the lock, so a slow renewal does not block stop.
        SubscriptionReply reply = PropertySubscriberUtil.renewSubscription(publisherDevice, subscriptionId);
        synchronized (this) {
            // A stop during the call takes precedence: the reply is discarded and nothing is
            // rescheduled.
            if (timer == null) {
                return;
            }
            if (reply != null && SubscriptionResult.RENEWED.equals(reply.result)) {
                expirationTimeInMillis = reply.expirationTimeInMillis;
                schedule();
            } else {
                Log.warning(TAG, "Renewal of " + subscriptionId + " refused; stopping");
                timer.cancel();
                timer = null;
            }
        }
    }
}
