/*
 * Simulates playback progress locally. While the timer is not paused, a Handler runnable adds 1000
 * to position every 1000 ms and reports the new position to the registered listeners. When
 * position reaches duration, it resets to zero and reports completion instead. resume starts the
 * ticks and pause stops them, while setPosition and setDuration can realign the count at any time.
 */
package com.torsavia.cast.xcast.service;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ProgressListener;

class ProgressTimer {

    /**
     * Created with the no-argument constructor, so the ticker runs on the Looper of the thread
     * that builds this object.
     */
    private Handler handler = new Handler();

    private ArrayList<ProgressListener> listeners = new ArrayList<>();

    public void addListener(ProgressListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProgressListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void notifyProgress(long progress) {
        Iterator<ProgressListener> itr = listeners.iterator();
        while (itr.hasNext()) {
            ProgressListener listener = itr.next();
            listener.onProgress(progress);
        }
    }

    private void notifyFinished() {
        Iterator<ProgressListener> itr = listeners.iterator();
        while (itr.hasNext()) {
            ProgressListener listener = itr.next();
            listener.onComplete();
        }
    }

    private long duration;
    private long position;
    private boolean paused = true;

    /**
     * Removing pending posts before rescheduling keeps a single tick queued. Example: with
     * duration 3000 and position 0, it reports 1000, then 2000; the third tick reaches 3000, wraps
     * to 0, calls onComplete and keeps ticking.
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (paused) {
                handler.removeCallbacks(this);
                return;
            }

            handler.removeCallbacks(this);

            position += 1 * 1000;
            if (position >= duration) {
                position = 0;
                notifyFinished();
            } else {
                notifyProgress(position);
            }

            handler.postDelayed(this, 1000);
        }
    };

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void resume() {
        // Returning early while already running avoids a second post that would double the tick
        // rate.
        if (!paused) {
            return;
        }

        paused = false;
        handler.post(ticker);
    }

    public void pause() {
        paused = true;
        if (handler != null && ticker != null) {
            handler.removeCallbacks(ticker);
        }
    }

    public void reset() {
        pause();
        duration = 0;
        position = 0;
    }
}
