/*
 * Stand-in TV: the device the app casts to is not rebuilt; this is a plain renderer that lives on
 * this machine. It answers a connect when its address is one of this machine's. playMedia and
 * displayImage fetch the media URL (and the subtitle track) over HTTP, as a TV does, and fail
 * through onError when that fetch fails. It keeps the play state, a position that moves while
 * playing (set by seek), and the volume, and tells the subscriptions. A stream's duration can't
 * be read here, so audio and video last stubtv.duration ms (setting, default 60000); images have
 * none. Every answer and event comes on the main thread.
 */
package com.connectsdk.service;

import android.os.SystemClock;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StandInTvService extends MainThreadService implements MediaPlayer, MediaControl, VolumeControl {

    private static final String TAG = "StandInTv";
    /** A renderer buffers the start of a stream before it plays; this is how much is read. */
    private static final int BUFFER_BYTES = 1 << 20;

    private final List<PlayStateListener> stateListeners = new ArrayList<>();
    private final List<MediaInfoListener> mediaListeners = new ArrayList<>();
    private final List<VolumeListener> volumeListeners = new ArrayList<>();

    private MediaInfo media;
    private LaunchSession session;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private boolean looping;
    private long duration;
    private long position;
    private long playingSince;
    private float volume = 0.5f;
    private int loads;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            position = looping ? 0 : duration;
            setState(looping ? PlayStateStatus.Playing : PlayStateStatus.Finished);
        }
    };

    public StandInTvService(String serviceName, ServiceDescription description, List<String> capabilities) {
        super(serviceName, description, capabilities);
    }

    /**
     * Connecting answers at once with a boolean and checks only that the address is loopback or
     * belongs to one of this machine's interfaces. The library's connect() returns void and
     * reports the outcome through the device's listeners.
     */
    @Override
    public boolean connect() {
        try {
            InetAddress address = InetAddress.getByName(getServiceDescription().getIpAddress());
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- MediaPlayer ----

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        load(mediaInfo, false, shouldLoop, listener);
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        load(mediaInfo, true, false, listener);
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        if (media == null) {
            fail(listener, "nothing loaded");
        } else {
            reply(listener, media);
        }
    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        return subscribe(mediaListeners, listener);
    }

    private void load(final MediaInfo info, final boolean image, final boolean loop, final LaunchListener listener) {
        final int load = ++loads;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = fetch(info.getUrl());
                if (error == null && info.getSubtitleInfo() != null) {
                    // Like a TV, it plays on without subtitles when the track can't be had.
                    String subtitleError = fetch(info.getSubtitleInfo().getUrl());
                    Log.i(TAG, subtitleError == null ? "subtitle track received" : "no subtitles: " + subtitleError);
                }
                final String result = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        loaded(info, image, loop, listener, load == loads ? result : "replaced by a later load");
                    }
                });
            }
        }, TAG + " fetch").start();
    }

    private void loaded(MediaInfo info, boolean image, boolean loop, LaunchListener listener, String error) {
        if (error != null) {
            Log.i(TAG, "can't play " + info + ": " + error);
            fail(listener, error);
            return;
        }
        Log.i(TAG, "playing " + info);
        main.removeCallbacks(finish);
        media = info;
        looping = loop;
        duration = image ? 0 : Long.getLong("stubtv.duration", 60000L);
        position = 0;
        final LaunchSession launched = new LaunchSession() {
            @Override
            public void close(ResponseListener<Object> closeListener) {
                // Closing an older launch leaves what plays now alone.
                if (session == this) {
                    unload();
                }
                reply(closeListener, null);
            }
        };
        session = launched;
        // The launch is answered first, so a subscription made in that answer hears what follows.
        reply(listener, new MediaLaunchObject(launched, this));
        tell(mediaListeners, info);
        setState(PlayStateStatus.Playing);
    }

    public static String fetch(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                return "HTTP " + code + " for " + address;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while (total < BUFFER_BYTES && (read = in.read(buffer)) > 0) {
                total += read;
            }
            in.close();
            return total > 0 ? null : "empty response for " + address;
        } catch (IOException | RuntimeException e) {
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ---- MediaControl ----

    @Override
    public void play(ResponseListener<Object> listener) {
        if (media == null) {
            fail(listener, "nothing loaded");
            return;
        }
        if (state == PlayStateStatus.Finished && position == duration) {
            position = 0;
        }
        if (state != PlayStateStatus.Playing) {
            setState(PlayStateStatus.Playing);
        }
        reply(listener, null);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        if (media == null) {
            fail(listener, "nothing loaded");
            return;
        }
        if (state == PlayStateStatus.Playing) {
            position = currentPosition();
            setState(PlayStateStatus.Paused);
        }
        reply(listener, null);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        if (media != null) {
            unload();
        }
        reply(listener, null);
    }

    @Override
    public void seek(long target, ResponseListener<Object> listener) {
        if (media == null || duration == 0) {
            fail(listener, "nothing to seek");
            return;
        }
        if (target < 0 || target > duration) {
            fail(listener, "position " + target + " outside 0.." + duration);
            return;
        }
        position = target;
        if (state == PlayStateStatus.Playing) {
            startClock();
        }
        reply(listener, null);
    }

    @Override
    public void getPosition(PositionListener listener) {
        if (media == null) {
            fail(listener, "nothing loaded");
        } else {
            reply(listener, currentPosition());
        }
    }

    @Override
    public void getDuration(DurationListener listener) {
        if (media == null) {
            fail(listener, "nothing loaded");
        } else {
            reply(listener, duration);
        }
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        return subscribe(stateListeners, listener);
    }

    private void unload() {
        media = null;
        session = null;
        position = 0;
        setState(PlayStateStatus.Idle);
    }

    private long currentPosition() {
        if (state != PlayStateStatus.Playing || duration == 0) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
    }

    private void startClock() {
        playingSince = SystemClock.uptimeMillis();
        main.removeCallbacks(finish);
        if (duration > 0) {
            main.postDelayed(finish, duration - position);
        }
    }

    private void setState(PlayStateStatus newState) {
        state = newState;
        if (newState == PlayStateStatus.Playing) {
            startClock();
        } else {
            main.removeCallbacks(finish);
        }
        tell(stateListeners, newState);
    }

    // ---- VolumeControl ----

    @Override
    public void getVolume(VolumeListener listener) {
        reply(listener, volume);
    }

    @Override
    public void setVolume(float newVolume, ResponseListener<Object> listener) {
        if (newVolume < 0 || newVolume > 1) {
            fail(listener, "volume " + newVolume + " outside 0..1");
            return;
        }
        volume = newVolume;
        tell(volumeListeners, volume);
        reply(listener, null);
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        return subscribe(volumeListeners, listener);
    }
}
