/*
 * Stand-in for the TV-control library's service of a media receiver the WhisperLink player
 * controller found: its media player, media control and volume are that device's player
 * (PlayerDeviceImpl), under the service name "FireTV" the app tells such receivers by. Commands
 * run in order on a thread of the service's own; their answers, and the play states the player
 * reports, come on the main thread, each state after the answer to the command it follows.
 */
package com.connectsdk.service;

import android.util.Log;

import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperplay.fling.media.controller.impl.PlayerDeviceImpl;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ReceiverService extends MainThreadService implements MediaPlayer, MediaControl, VolumeControl,
        PlayerDeviceImpl.StatusListener {

    private static final String TAG = "ReceiverService";

    private final PlayerDeviceImpl player;
    private final ExecutorService commands = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final List<PlayStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<MediaInfoListener> mediaListeners = new CopyOnWriteArrayList<>();
    private final List<VolumeListener> volumeListeners = new CopyOnWriteArrayList<>();
    private volatile MediaInfo media;
    private volatile LaunchSession session;

    /** A command to the player; it returns the answer's value. */
    private interface Command {
        Object run();
    }

    public ReceiverService(PlayerDeviceImpl player) {
        super("FireTV", new ServiceDescription(null, player),
                Arrays.asList("MediaPlayer.Play.Video", "MediaPlayer.Play.Audio", "MediaPlayer.Display.Image"));
        this.player = player;
    }

    /** The player answers its status, and its state changes are followed from then on. */
    @Override
    public boolean connect() {
        // Unlike Connect SDK, where DeviceService.connect() returns nothing and reports through
        // the service's listener, this stub's connect answers with a boolean.
        try {
            player.getStatus();
            player.addStatusListener(this);
            return true;
        } catch (RuntimeException e) {
            Log.i(TAG, "no answer from " + player.getName() + ": " + e);
            return false;
        }
    }

    @Override
    public void onStatusChange(final SimplePlayerStatus status, long positionMs) {
        commands.execute(new Runnable() {
            @Override
            public void run() {
                tell(stateListeners, state(status.state));
            }
        });
    }

    private static PlayStateStatus state(int state) {
        switch (state) {
            case SimplePlayerStatus.BUFFERING:
                return PlayStateStatus.Buffering;
            case SimplePlayerStatus.PLAYING:
                return PlayStateStatus.Playing;
            case SimplePlayerStatus.PAUSED:
                return PlayStateStatus.Paused;
            case SimplePlayerStatus.FINISHED:
                return PlayStateStatus.Finished;
            default:
                // IDLE, and ERROR: a failed load leaves nothing playing.
                return PlayStateStatus.Idle;
        }
    }

    // ---- MediaPlayer ----

    /** The player has no looping; the app asks for none. */
    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        load(mediaInfo, listener);
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        load(mediaInfo, listener);
    }

    private void load(final MediaInfo info, final LaunchListener listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                player.setMediaSource(info.getUrl(), "{\"type\":" + JSONObject.quote(info.getMimeType()) + "}", true);
                media = info;
                LaunchSession launched = new LaunchSession() {
                    @Override
                    public void close(ResponseListener<Object> closeListener) {
                        // Closing an older launch leaves what plays now alone.
                        if (session == this) {
                            session = null;
                            stop(closeListener);
                        } else {
                            reply(closeListener, null);
                        }
                    }
                };
                session = launched;
                return new MediaLaunchObject(launched, ReceiverService.this);
            }
        });
        // Told after the launch is answered.
        run(null, new Command() {
            @Override
            public Object run() {
                if (media == info) {
                    tell(mediaListeners, info);
                }
                return null;
            }
        });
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

    // ---- MediaControl ----

    @Override
    public void play(ResponseListener<Object> listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                player.play();
                return null;
            }
        });
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                player.pause();
                return null;
            }
        });
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                player.stop();
                return null;
            }
        });
    }

    @Override
    public void seek(final long position, ResponseListener<Object> listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                player.seek(position);
                return null;
            }
        });
    }

    @Override
    public void getPosition(PositionListener listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                return player.getPosition();
            }
        });
    }

    @Override
    public void getDuration(DurationListener listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                return player.getDuration();
            }
        });
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        return subscribe(stateListeners, listener);
    }

    // ---- VolumeControl ----

    @Override
    public void getVolume(VolumeListener listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                return (float) player.getVolume();
            }
        });
    }

    @Override
    public void setVolume(final float volume, ResponseListener<Object> listener) {
        run(listener, new Command() {
            @Override
            public Object run() {
                player.setVolume(volume);
                tell(volumeListeners, volume);
                return null;
            }
        });
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        return subscribe(volumeListeners, listener);
    }

    // ---- commands on the service's thread, answers on the main thread ----

    @SuppressWarnings("unchecked")
    private void run(final ResponseListener<?> listener, final Command command) {
        commands.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    reply((ResponseListener<Object>) listener, command.run());
                } catch (RuntimeException e) {
                    Log.i(TAG, "command failed on " + player.getName() + ": " + e);
                    fail(listener, e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        });
    }
}
