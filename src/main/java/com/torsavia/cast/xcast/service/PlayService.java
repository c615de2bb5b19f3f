/*
 * Runs as a bound Android service that finds cast devices through the Connect SDK discovery
 * manager, sends media entries to the chosen device and keeps a local copy of the device's
 * playback state. Clients get a PlayerBinder, which holds most of the control logic. setDevice
 * connects capabilities, and setCurrentMedia followed by loadSubtitles or showImage picks what to
 * play. The seek, pause, resume, stop and volume calls go to the device's MediaControl and
 * VolumeControl. Device callbacks become numbered messages on a PlayerHandler, which drives the
 * local progress timer and informs registered PlayerControlListeners; when the timer completes,
 * the repeat mode picks the next, the same or a random queue entry, while a foreground
 * notification with broadcast buttons shows the current item.
 */
package com.torsavia.cast.xcast.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayerContract.PlayState;
import com.torsavia.cast.xcast.service.PlayerContract.PlayerControlListener;
import com.torsavia.cast.xcast.service.PlayerContract.RepeatMode;
import com.torsavia.cast.xcast.service.PlayerContract.ValueCallback;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import unnamed.AudioItem;
import unnamed.CurrentMedia;
import unnamed.ImageLoader;
import unnamed.MediaBus;
import unnamed.MediaEntry;
import unnamed.MediaLibrary;
import unnamed.PlayQueue;
import unnamed.NotificationTarget;
import unnamed.PlaylistManager;
import unnamed.ProgressListener;
import unnamed.ProgressStore;
import unnamed.SubtitleStore;
import unnamed.VideoItem;

public class PlayService extends Service {

    /**
     * Receivers of playback events, called by the notify methods that PlayerHandler runs; the
     * binder adds and removes them and ignores nulls.
     */
    private ArrayList<PlayerControlListener> playbackListeners = new ArrayList<>();

    /**
     * Devices reported by discovery, kept free of duplicates by handleDeviceAdded; every
     * device-list callback receives this same list object rather than a copy made here.
     */
    private ArrayList<ConnectableDevice> devices = new ArrayList<>();

    private ArrayList<DeviceListListener> deviceListeners = new ArrayList<>();

    /**
     * The device chosen through setDevice; it is null until then, and the play, image and
     * notification paths check it before use.
     */
    private ConnectableDevice device;

    /**
     * Session from the last successful launch; stopLoadedSession drops it before each new launch
     * and on stop.
     */
    private LaunchSession launchSession;

    /**
     * Control of the running media, taken from a launch result rather than from the device, so it
     * stays null until the first launch succeeds; the pause, resume, seek and position calls do
     * nothing while it is null.
     */
    private MediaControl mediaControl;

    /**
     * Path of the subtitle picked for the current item, or null; setCurrentMedia and loadSubtitles
     * set or clear it.
     */
    private String mediaPath;

    private VolumeControl volumeControl;

    /**
     * Last known device volume on a 0 to 1 scale, filled by the volume subscription and stepped by
     * increaseVolume and decreaseVolume.
     */
    private float volume;

    private PlaybackControlReceiver controlReceiver;

    /**
     * Local progress clock that the handler and binder pause, resume, reset and reposition; its
     * listeners include playbackCallback, added in onCreate.
     */
    private ProgressTimer playbackTimer = new ProgressTimer();

    private MediaServer server;

    /**
     * Created in onCreate without a looper argument, so it runs on the thread that created the
     * service; every state message and the image polling runnable run there.
     */
    private Handler handler;

    /**
     * One Notification object, created lazily and reused by both notification builders.
     */
    private Notification notification;

    private RemoteViews controlViews, imageViews;

    /**
     * Each subscription is kept so that it can be cancelled before a new one replaces it, leaving
     * only one active per kind.
     */
    private ServiceSubscription<MediaControl.PlayStateListener> playStateSubscription;

    private ServiceSubscription<VolumeControl.VolumeListener> volumeSubscription;

    private ServiceSubscription<MediaPlayer.MediaInfoListener> mediaInfoSubscription;

    /**
     * While true, onPlayStateChanged drops Paused reports from the device; stopPlayback sets it
     * and a successful media launch clears it.
     */
    private boolean ignorePaused;

    /**
     * Set by the playing, launch and resume paths and cleared by pause, buffering, finish and
     * stop; it decides whether seeks resume the timer and whether the notification button pauses
     * or resumes.
     */
    private boolean playing;

    /**
     * True while the image slideshow runnable should keep rescheduling itself.
     */
    private boolean polling;

    private MediaPlayer mediaPlayer;

    private MediaEntry currentMedia;

    /**
     * Entry that setCurrentMedia replaced; prepareSubtitles saves its progress from the timer
     * before starting the next item and then clears it.
     */
    private MediaEntry pendingMedia;

    /**
     * Created once in onBind and reused; it is null before the first bind, and the receiver and
     * repeat-mode helpers do nothing while it is null.
     */
    PlayerBinder binder;

    /**
     * Decides in onPlaybackEnded what follows a finished item; it starts as LOOP_ALL.
     */
    private RepeatMode loopMode = RepeatMode.LOOP_ALL;

    PlayState playState;

    /**
     * Told first whenever onPlaybackEnded runs, before the repeat mode acts.
     */
    private PlaybackEndListener playEndListener;

    /**
     * Binder handed to bound clients; its methods read and change the service's fields directly,
     * so clients and the handler share one state.
     */
    public class PlayerBinder extends Binder implements PlayerContract {

        @Override
        public void addDeviceListener(DeviceListListener deviceListListener) {
            if (deviceListListener != null) {
                deviceListeners.add(deviceListListener);
                notifyDevicesRemoved();
            }
        }

        @Override
        public void removeDeviceListener(DeviceListListener deviceListListener) {
            if (deviceListListener != null) {
                deviceListeners.remove(deviceListListener);
            }
        }

        @Override
        public void onFinish() {
            // Empties the device list without calling any device-list listener.
            clearDeviceList();
        }

        @Override
        public void addPlaybackListener(PlayerControlListener playerControlListener) {
            if (playerControlListener != null) {
                playbackListeners.add(playerControlListener);
            }
        }

        @Override
        public void removePlaybackListener(PlayerControlListener playerControlListener) {
            if (playerControlListener != null)
                playbackListeners.remove(playerControlListener);
        }

        @Override
        public void setDevice(ConnectableDevice connectableDevice) {
            // The device is stored before connecting; a null device is just stored, since
            // connectDevice returns at once for it.
            device = connectableDevice;
            connectDevice();
        }

        @Override
        public ConnectableDevice getDevice() {
            return device;
        }

        @Override
        public void setPlaybackEndListener(PlaybackEndListener listener) {
            playEndListener = listener;

        }

        @Override
        public void requestPosition(final ValueCallback callback) {
            if (mediaControl == null)
                return;
            // Asynchronous: the position arrives later through the listener, not as a return
            // value.
            mediaControl.getPosition(new MediaControl.PositionListener() {
                @Override
                public void onSuccess(Object object) {
                    handlePosition((Long) object);
                }

                private void handlePosition(final Long object) {
                    // Without a media control neither callback is called.
                    if (callback != null)
                        callback.onSuccess(object);

                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (callback != null)
                        callback.onError(error);
                }
            });
        }

        @Override
        public void setPendingMedia(MediaEntry mediaEntry) {
            pendingMedia = mediaEntry;
        }

        @Override
        public void setCurrentMedia(MediaEntry mediaEntry) {
            if (mediaEntry != null) {
                // images are not put into the play queue
                if (mediaEntry.getType() != 2) {
                    PlayQueue.getInstance().setCurrent(mediaEntry);
                }
            }

            // The outgoing entry becomes pending so the next prepareSubtitles saves its progress;
            // an earlier pending entry that has not been saved yet is overwritten.
            if (currentMedia != null) {
                setPendingMedia(currentMedia);
            }
            // The media path survives only when the new entry has the same file path as the old one,
            // compared ignoring case. A null on either side clears it.
            if (mediaEntry == null || currentMedia == null || !mediaEntry.getFilePath().equalsIgnoreCase(currentMedia.getFilePath())) {
                setMediaPath(null);
            }
            // The outgoing entry is marked checked; if it becomes current again, PlayerHandler
            // ignores Finished messages for it until a Playing message clears the mark.
            if (currentMedia != null) {
                currentMedia.setChecked(true);
            }
            currentMedia = mediaEntry;
        }

        /**
         * Prepares a newly chosen device: stops anything playing on it, subscribes to its media
         * info and volume, and leaves the mediaControl field to be filled by the next launch.
         */
        private void connectDevice() {
            if (device == null)
                return;
            // This local control only sends a stop with no reply handling; the mediaControl field
            // is not changed here.
            MediaControl mediaControl = device.getCapability(MediaControl.class);
            if (mediaControl != null)
                mediaControl.stop(null);
            mediaPlayer = device.getCapability(MediaPlayer.class);
            if (mediaPlayer != null) {
                // The old subscription is cancelled first so that only one media info subscription
                // stays active.
                if (mediaInfoSubscription != null) {
                    mediaInfoSubscription.unsubscribe();
                }
                mediaInfoSubscription = mediaPlayer.subscribeMediaInfo(mediaInfoListener);
                // One immediate query on top of the subscription; the listener only logs the
                // reported URL.
                mediaPlayer.getMediaInfo(mediaInfoListener);
            }
            setVolumeControl(device.getCapability(VolumeControl.class));

        }

        @Override
        public void setMediaPath(String path) {
            mediaPath = path;
        }

        @Override
        public String getMediaPath() {
            return mediaPath;
        }

        private void setLaunchSession(LaunchSession launchSession) {
            PlayService.this.launchSession = launchSession;
        }

        /**
         * A null control is stored but the old play-state subscription stays in place; a non-null
         * one replaces the subscription.
         */
        private void setMediaControl(MediaControl mediaControl) {
            PlayService.this.mediaControl = mediaControl;
            if (PlayService.this.mediaControl != null) {
                if (playStateSubscription != null)
                    playStateSubscription.unsubscribe();

                playStateSubscription = PlayService.this.mediaControl.subscribePlayState(playStateListener);
            }
        }

        @Override
        public MediaControl getMediaControl() {
            return mediaControl;
        }

        /**
         * Besides subscribing, it asks for the current volume once so the volume field is filled
         * before the first device push.
         */
        private void setVolumeControl(VolumeControl volumeControl) {
            PlayService.this.volumeControl = volumeControl;
            if (PlayService.this.volumeControl != null) {
                if (volumeSubscription != null)
                    volumeSubscription.unsubscribe();
                volumeSubscription = PlayService.this.volumeControl.subscribeVolume(volumeListener);
                PlayService.this.volumeControl.getVolume(volumeListener);
            }
        }


        /**
         * Only logs the media URL; errors are ignored.
         */
        private MediaPlayer.MediaInfoListener mediaInfoListener = new MediaPlayer.MediaInfoListener() {
            @Override
            public void onSuccess(Object object) {
                logInfo((MediaInfo) object);
            }

            private void logInfo(MediaInfo object) {
                Log.i("mediainfos---", object.getUrl() + "");
            }

            @Override
            public void onError(ServiceCommandError error) {

            }
        };

        /**
         * Keeps the volume field in step with both subscription pushes and the one-off getVolume
         * reply; errors leave it unchanged.
         */
        private VolumeControl.VolumeListener volumeListener = new VolumeControl.VolumeListener() {
            @Override
            public void onSuccess(Object object) {
                updateVolume((Float) object);
            }

            private void updateVolume(Float object) {
                if (volume != object.floatValue()) {
                    volume = object;
                }
            }

            @Override
            public void onError(ServiceCommandError error) {

            }
        };

        /**
         * Reports are dropped while the current entry is an image, so image display never changes
         * the playing flag or timer through this path.
         */
        private MediaControl.PlayStateListener playStateListener = new MediaControl.PlayStateListener() {
            @Override
            public void onSuccess(Object object) {

                handleStatus((MediaControl.PlayStateStatus) object);
            }

            private void handleStatus(MediaControl.PlayStateStatus object) {
                if (!MediaLibrary.isImageItem(currentMedia))
                    onPlayStateChanged(object);
            }

            @Override
            public void onError(ServiceCommandError error) {

            }
        };

        /**
         * Maps device states onto the playing flag, playState and handler messages; only Playing
         * and Paused refresh the notification.
         */
        private void onPlayStateChanged(MediaControl.PlayStateStatus status) {
            Log.i("playstatelistener---", status.toString());
            if (status == MediaControl.PlayStateStatus.Playing) {
                markPlaying();
                updateNotification();
                return;
            }
            if (status == MediaControl.PlayStateStatus.Buffering) {
                // FireTV reports buffering while it is already playing
                if (device != null && device.getConnectedServiceNames() != null && device.getConnectedServiceNames().contains("FireTV")) {
                    markPlaying();
                } else {
                    // On other devices, buffering clears the flag and message 6 pauses the timer
                    // without a reset, so the position is kept for resuming.
                    playing = false;
                    handler.sendEmptyMessage(6);
                    setPlayState(PlayState.BUFFERING);
                }
                return;
            }
            if (status == MediaControl.PlayStateStatus.Paused) {
                // Paused reports that arrive while ignorePaused is set, as after stopPlayback,
                // change nothing.
                if (!ignorePaused) {
                    playing = false;
                    handler.sendEmptyMessage(2);
                    setPlayState(PlayState.PAUSED);
                    updateNotification();
                }

                return;
            }
            if (status == MediaControl.PlayStateStatus.Finished) {
                // Only queues message 9; the flag and state change there, unless the current entry
                // is checked.
                handler.sendEmptyMessage(9);
                return;
            }
            // Unknown counts as playing only on FireTV; on other devices it changes nothing.
            if (status == MediaControl.PlayStateStatus.Unknown) {
                if (device != null && device.getConnectedServiceNames() != null && device.getConnectedServiceNames().contains("FireTV")) {
                    markPlaying();
                }

            }

        }

        @Override
        public void playNextItem() {
            // When the queue returns null, nothing changes and nothing is played.
            MediaEntry mediaEntry = PlayQueue.getInstance().next();
            if (mediaEntry != null) {
                setCurrentMedia(mediaEntry);
                loadSubtitles();
            }
        }

        @Override
        public void handlePlaybackEnd() {
            onPlaybackEnded();
        }

        @Override
        public MediaEntry getCurrentMedia() {
            return currentMedia;
        }

        @Override
        public void playPreviousItem() {
            // Unlike playNextItem this has no null check: a null from the queue clears the current
            // entry, and loadSubtitles then does nothing because prepareSubtitles returns on a
            // null entry, before it saves pending progress.
            setCurrentMedia(PlayQueue.getInstance().previous());
            loadSubtitles();
        }

        /**
         * Chromecast sessions are dropped without being closed, and so are sessions when no device
         * or no service names are known; the field is always cleared once a session was set.
         */
        public void stopLoadedSession() {
            if (launchSession == null)
                return;
            if (device != null && device.getConnectedServiceNames() != null && !device.getConnectedServiceNames().contains("Chromecast")) {
                launchSession.close(null);
            }
            launchSession = null;
        }

        /**
         * Looks up the stored subtitle for the current file; it is used only when its path is
         * non-null and the stored flag equals 1. For a pair of a path and 0, the media path is
         * left as it was and playback starts with no subtitle file; a missing pair clears the
         * path. With no current entry, prepareSubtitles(null) returns at once.
         */
        public void loadSubtitles() {
            if (currentMedia != null) {
                SubtitleStore subtitleStore = new SubtitleStore();
                Pair<String, Integer> pair = subtitleStore.getSubtitle(currentMedia.getFilePath());
                String subtitle;
                if (pair != null) {
                    subtitle = pair.first;
                    if (subtitle != null && pair.second == 1) {
                        setMediaPath(subtitle);
                        prepareSubtitles(new File(subtitle));
                        return;
                    }
                } else {
                    subtitle = null;
                }
                if (subtitle == null) {
                    setMediaPath(null);
                }
            }

            prepareSubtitles((File) null);
        }

        @Override
        public void prepareSubtitles(File file) {
            // All three must be set; a call before the server exists or before a device player is
            // known does nothing, not even saving pending progress.
            if (currentMedia == null)
                return;
            if (server == null)
                return;
            if (mediaPlayer == null)
                return;
            // Any running image slideshow stops before a new item starts.
            stopProgressPolling();
            // The previous item's progress is read from the timer before pauseTimer(true)
            // below resets it. Swapping these steps would save the reset value.
            if (pendingMedia != null) {
                ProgressStore store = new ProgressStore();
                store.saveProgress(pendingMedia.getFilePath(), getTimerPosition());
                pendingMedia = null;
            }
            // The session is closed and the timer reset before the connection check, so even when
            // the device is disconnected the timer ends up reset.
            stopLoadedSession();
            pauseTimer(true);
            if (device == null || !device.isConnected()) {
                return;
            }
            try {
                // The format follows the device's capabilities: an SRT file is sent as is,
                // otherwise it is converted to WebVTT, otherwise it is sent with no mime type; a
                // null file passes through every branch as null.
                if (device != null && device.hasCapability("MediaPlayer.Subtitle.SRT")) {
                    playMedia(MediaLibrary.createSubtitleInfo(file, server, "text/srt"));
                } else if (device != null && device.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
                    String vttPath = MediaLibrary.convertSubtitleToVtt(file != null ? file.getPath() : null);
                    playMedia(MediaLibrary.createSubtitleInfo(vttPath != null ? new File(vttPath) : null, server, "text/vtt"));
                } else {
                    playMedia(MediaLibrary.createSubtitleInfo(file, server, null));
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Message 5 clears the current entry's checked mark, tells listeners and resumes the
         * timer.
         */
        public void markPlaying() {
            playing = true;
            handler.sendEmptyMessage(5);
            setPlayState(PlayState.PLAYING);
        }

        /**
         * Resuming happens only through startTimer.
         */
        @Override
        public void pauseTimer(boolean reset) {
            pausePlaybackTimer(reset);
        }

        /**
         * Only resumes; the timer position is set elsewhere, through setTimerPosition or message
         * 1.
         */
        public void startTimer() {
            if (currentMedia != null) {
                // no progress timer for images
                if (currentMedia.getType() != 2)
                    playbackTimer.resume();
            }
        }

        @Override
        public void addCallback(ProgressListener callback) {
            addPlaybackCallback(callback);
        }

        @Override
        public void removeCallback(ProgressListener callback) {
            removePlaybackCallback(callback);
        }

        @Override
        public void setTimerPosition(long timerPosition) {
            playbackTimer.setPosition(timerPosition);
        }

        @Override
        public long getTimerPosition() {
            return playbackTimer.getPosition();
        }

        @Override
        public void setIgnorePaused(boolean ignore) {
            ignorePaused = ignore;
        }

        /**
         * Called only from prepareSubtitles after its null checks, so currentMedia and mediaPlayer
         * are set. The entry's duration, which is 0 when unknown, goes into the timer before the
         * launch request.
         */
        private void playMedia(SubtitleInfo info) {
            setDuration(getDuration());
            MediaInfo mediaInfo = null;
            try {
                // Paths starting with "http", which also covers https, are launched straight from
                // the URL with the entry's mime type and without subtitles; other paths go through
                // the server with the subtitle info. A MalformedURLException is only printed and
                // nothing is launched.
                if (currentMedia.getFilePath().startsWith("http")) {
                    mediaInfo = MediaLibrary.buildMediaInfoForUrl(currentMedia.getFilePath(), currentMedia.getMimeType());
                } else {
                    mediaInfo = MediaLibrary.createMediaInfo(currentMedia, server, info);
                }
                mediaPlayer.playMedia(mediaInfo, false, launchListener);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public long getDuration() {
            return getCurrentDuration();
        }

        @Override
        public void setDuration(long duration) {
            // Ignored while there is no current entry.
            if (currentMedia != null) {
                playbackTimer.setDuration(duration);
            }
        }

        /**
         * Result of playMedia; on success the service marks playing before any device report
         * arrives and takes the media control from the launch.
         */
        private MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(Object o) {
                handleLaunch((MediaPlayer.MediaLaunchObject) o);
            }

            private void handleLaunch(MediaPlayer.MediaLaunchObject object) {
                MediaBus.getBus().post(new MediaBus.MediaItemHolder(currentMedia));
                setPlayState(PlayState.PLAYING);
                playing = true;
                ignorePaused = false;
                handler.sendEmptyMessage(10);
                updateNotification();
                // The control comes from the launch, and setting it resubscribes to play state; a
                // launch without a control keeps the earlier subscription.
                setMediaControl(object.mediaControl);
                setLaunchSession(object.launchSession);

                // The shared CurrentMedia record is cleared after a successful launch, but only
                // when its path is set.
                if (!CurrentMedia.isPathEmpty()) {
                    CurrentMedia.clear();
                }
            }

            @Override
            public void onError(ServiceCommandError serviceCommandError) {
                // Errors are only logged; the state stays as it was, and the timer stays reset
                // from prepareSubtitles.
                Log.i("errormsg", serviceCommandError.getMessage() == null ? serviceCommandError.toString() : serviceCommandError.getMessage());
            }
        };

        /**
         * The local flag, state, timer and notification change only after the device confirms; on
         * failure they keep the old state.
         */
        @Override
        public void pausePlayback() {
            if (mediaControl != null) {
                mediaControl.pause(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        playing = false;
                        setPlayState(PlayState.PAUSED);
                        handler.sendEmptyMessage(2);
                        updateNotification();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }

        /**
         * Same pattern as pausePlayback: nothing changes locally until the device confirms the
         * play command.
         */
        @Override
        public void resumePlayback() {
            if (mediaControl != null) {
                mediaControl.play(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        playing = true;
                        setPlayState(PlayState.PLAYING);
                        handler.sendEmptyMessage(5);
                        updateNotification();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }


        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void setPlayState(PlayState playState) {
            PlayService.this.playState = playState;
        }

        @Override
        public PlayState getPlayState() {
            return playState;
        }

        /**
         * Reads the device position first, then seeks to position plus offset; a position of 60000
         * with offset 10000 gives 70000. A reported 0 counts as no position: no seek is sent, and
         * the timer is resumed if playing, otherwise paused and reset.
         */
        @Override
        public void seekRelative(final int offset) {
            if (mediaControl != null) {
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(Object object) {
                        handlePosition((Long) object);
                    }

                    private void handlePosition(final Long object) {
                        if (object == 0) {
                            if (playing) {
                                startTimer();
                            } else {
                                pauseTimer(true);
                            }
                        } else {
                            seekAbsolute(offset + object.intValue());
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }

        /**
         * Seeks to the device position minus offset; 60000 with offset 10000 gives 50000, and a
         * negative result is refused by seekTo.
         */
        @Override
        public void seekOffset(final int offset) {
            if (mediaControl != null) {
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(Object object) {
                        handlePosition((Long) object);
                    }

                    private void handlePosition(Long object) {
                        seekAbsolute(object.intValue() - offset);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }

        /**
         * Message 1 is sent only after the device accepts the seek and carries the target; the
         * handler then moves the timer and informs listeners. A seek that seekTo refuses never
         * reaches this listener.
         */
        @Override
        public void seekAbsolute(final int position) {
            seekTo(position, new ResponseListener() {
                @Override
                public void onSuccess(Object o) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });
        }

        @Override
        public void seekTo(int position, ResponseListener responseListener) {
            // A seek is sent only when the target is non-negative and either the duration is
            // unknown (0) or the target lies before it. With a duration of 300000, a target of
            // 310000 is never sent; the local timer is resumed if playing, otherwise paused and
            // reset.
            if (position >= 0 && mediaControl != null && currentMedia != null && (getDuration() == 0 || position < getDuration())) {
                mediaControl.seek(position, responseListener);
            } else {
                if (playing) {
                    startTimer();
                } else {
                    pauseTimer(true);
                }
            }
        }

        /**
         * Uses PlaylistManager, which is a separate queue from PlayQueue; a null from it clears
         * the current entry, and displayImage then has nothing to show.
         */
        @Override
        public void replayFromQueue() {
            setCurrentMedia(PlaylistManager.getInstance().next());
            showImage();
        }

        /**
         * Closes the previous session and sends the current entry as an image through the local
         * server; the result updates the session and, on request, the notification.
         */
        @Override
        public void displayImage(final boolean update) {
            stopLoadedSession();
            if (mediaPlayer == null) return;
            try {
                if (currentMedia != null) {
                    MediaInfo mediaInfo = MediaLibrary.createMediaInfo(currentMedia, server, null);
                    mediaPlayer.displayImage(mediaInfo, new MediaPlayer.LaunchListener() {
                        @Override
                        public void onSuccess(Object o) {
                            handleLaunch((MediaPlayer.MediaLaunchObject) o);
                        }

                        private void handleLaunch(MediaPlayer.MediaLaunchObject object) {
                            MediaBus.getBus().post(new MediaBus.MediaItemHolder(currentMedia));
                            setLaunchSession(object.launchSession);
                            // An existing media control is kept; an image launch supplies one only
                            // when none is set yet.
                            if (mediaControl == null) {
                                setMediaControl(object.mediaControl);
                            }
                            // With update false the image is shown silently: no notification
                            // refresh and no Playing message.
                            if (update) {
                                updateNotification();
                                handler.sendEmptyMessage(5);
                            }

                        }

                        @Override
                        public void onError(ServiceCommandError serviceCommandError) {

                        }
                    });
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void showImage() {
            displayImage(true);
        }

        @Override
        public boolean isPolling() {
            return polling;
        }

        // shows the next playlist image every 5 seconds while polling is on
        private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Removing this runnable before posting it again keeps a single pending copy on
                // the handler.
                if (polling) {
                    handler.removeCallbacks(this);
                    replayFromQueue();
                    handler.postDelayed(this, 5000);
                }

            }
        };

        /**
         * The runnable is only queued here; it checks polling when it runs, so the flag set right
         * after is already true by then when this is called on the handler's thread.
         */
        @Override
        public void startProgressPolling() {
            handler.post(progressRunnable);
            polling = true;
        }

        @Override
        public void stopProgressPolling() {
            polling = false;
            if (progressRunnable != null) {
                handler.removeCallbacks(progressRunnable);
            }

        }

        /**
         * Ends playback on the device, resets local state, clears both queues and saves the
         * current item's progress.
         */
        @Override
        public void stopPlayback() {
            // Paused reports that arrive while the device stops are then dropped by
            // onPlayStateChanged.
            if (PlayService.this.playState != PlayState.FINISHED) {
                setIgnorePaused(true);
            }

            // With a control, the stop command is sent and its reply is ignored; the local steps
            // below run whatever the reply is.
            if (mediaControl != null) {
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {

                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            } else {
                setPlayState(PlayState.FINISHED);
                handler.sendEmptyMessage(4);
                stopLoadedSession();
            }

            playing = false;
            handler.sendEmptyMessage(4);
            setPlayState(PlayState.FINISHED);
            stopLoadedSession();
            stopForegroundNotification();
            // Both queues are emptied, so the repeat modes find nothing to play after a stop.
            PlaylistManager.getInstance().clear();
            PlayQueue.getInstance().clear();
            polling = false;
            // Progress is saved only when the timer is above 0; message 4 resets the timer only
            // when the handler processes it.
            long position = getTimerPosition();
            if (position > 0 && currentMedia != null) {
                ProgressStore progressStore = new ProgressStore();
                progressStore.saveProgress(currentMedia.getFilePath(), position);
            }
        }

        @Override
        public void increaseVolume(final ValueCallback<Float, Error> valueCallback) {
            if (volumeControl == null)
                return;
            // Steps of 0.01, clamped to 1: 0.995 becomes 1.005 and is stored as 1. The callback
            // reports the volume field at reply time.
            volume = volume + 0.01f;
            if (volume >= 1) {
                volume = 1;
            }
            volumeControl.setVolume(volume, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (valueCallback != null)
                        valueCallback.onSuccess(volume);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (valueCallback != null)
                        valueCallback.onError(error);
                }
            });
        }

        @Override
        public void decreaseVolume(final ValueCallback<Float, Error> valueCallback) {
            if (volumeControl == null)
                return;
            // Clamped at 0: 0.005 becomes -0.005 and is stored as 0.
            volume = volume - 0.01f;
            if (volume <= 0) {
                volume = 0;
            }
            volumeControl.setVolume(volume, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (valueCallback != null)
                        valueCallback.onSuccess(volume);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (valueCallback != null)
                        valueCallback.onError(error);
                }
            });
        }

        @Override
        public void setLoopMode(RepeatMode mode) {
            loopMode = mode;
        }

        @Override
        public RepeatMode getLoopMode() {
            return loopMode;
        }

        /**
         * Image entries get the image layout; everything else goes to the audio builder, which
         * shows nothing for entries that are neither audio nor video.
         */
        public void updateNotification() {
            if (MediaLibrary.isImageItem(currentMedia)) {
                showImageNotification(currentMedia);
            } else {
                showAudioNotification(currentMedia);
            }
        }

        private void showAudioNotification(MediaEntry entry) {
            if (entry == null) {
                return;
            }
            // The views are built once and then reused, so each call only rebinds intents, icon
            // and text.
            if (controlViews == null) {
                controlViews = new RemoteViews(getPackageName(), R.layout.media_notification_control);
            }

            Intent intent = new Intent(PlayService.this, ControlActivity.class);
            intent.putExtra("key_refresh", 1);

            // The activity learns the item kind from playing_type: 1 audio, 0 video; any other
            // entry returns before a notification is shown.
            if (MediaLibrary.isAudioItem(entry)) {
                intent.putExtra("playing_type", 1);
            } else if (MediaLibrary.isVideoItem(entry)) {
                intent.putExtra("playing_type", 0);
            } else {
                return;
            }

            // All intents share request code 0x33, but an activity intent and broadcasts with
            // different actions stay separate PendingIntents; FLAG_UPDATE_CURRENT refreshes their
            // extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(PlayService.this, 0x33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            controlViews.setOnClickPendingIntent(R.id.remote_controller, pendingIntent);

            // These actions match the filter set up in registerControlReceiver, so the buttons
            // reach PlaybackControlReceiver.
            Intent stopIntent = new Intent("remote_stop");
            PendingIntent pendingIntentClear = PendingIntent.getBroadcast(PlayService.this, 0x33, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            controlViews.setOnClickPendingIntent(R.id.stop, pendingIntentClear);

            Intent playIntent = new Intent("remote_play_pause");
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(PlayService.this, 0x33, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            controlViews.setOnClickPendingIntent(R.id.play_pause, pendingIntentPlay);

            if (notification == null) {
                notification = new Notification();
            }

            int defaultId = MediaLibrary.isAudioItem(entry) ? R.drawable.icon_audio : R.drawable.icon_video;

            // The target gets the views, the notification and the id 0x22 that startForeground
            // uses, so the loaded bitmap lands in the same notification.
            NotificationTarget notificationTarget = new NotificationTarget(PlayService.this, controlViews, R.id.notification_icon, notification, 0x22, defaultId);
            // Audio uses album art looked up by media id; video uses its own file; the placeholder
            // shows until loading finishes.
            Uri uri = MediaLibrary.isAudioItem(entry) ? Uri.parse(MediaLibrary.getAlbumArtUri(entry.getMediaId())) : Uri.fromFile(new File(entry.getFilePath()));
            ImageLoader.with(PlayService.this).load(uri).asBitmap().
                    placeholder(defaultId).into(notificationTarget);
            // The button icon follows the playing flag at build time.
            if (isPlaying()) {
                controlViews.setImageViewResource(R.id.play_pause, R.drawable.ic_pause_png);
            } else {
                controlViews.setImageViewResource(R.id.play_pause, R.drawable.play_png);
            }

            // An empty file name falls back to the generic media label.
            String name = entry.getFileName();
            if (TextUtils.isEmpty(name)) {
                controlViews.setTextViewText(R.id.title, MyApplication.getAppContext().getString(R.string.media));
            } else {
                controlViews.setTextViewText(R.id.title, name);
            }

            // With no device the friendly name is an empty string.
            String subtitle = MyApplication.getAppContext().getString(R.string.casting_to, device == null ? "" : device.getFriendlyName());
            controlViews.setTextViewText(R.id.subtitle, subtitle);

            notification.contentView = controlViews;
            notification.icon = R.drawable.icon_notification;
            notification.flags = Notification.FLAG_NO_CLEAR;
            // Both builders use id 0x22, so an audio or video notification and an image
            // notification replace each other.
            startForeground(0x22, notification);
        }

        /**
         * Image notifications carry only a stop button, with its own action, and playing_type 2.
         */
        private void showImageNotification(MediaEntry entry) {
            if (entry == null) {
                return;
            }
            if (imageViews == null) {
                imageViews = new RemoteViews(getPackageName(), R.layout.image_notification_control);
            }

            Intent intent = new Intent(PlayService.this, ControlActivity.class);
            intent.putExtra("key_refresh", 1);

            intent.putExtra("playing_type", 2);

            PendingIntent pendingIntent = PendingIntent.getActivity(PlayService.this, 0x33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            imageViews.setOnClickPendingIntent(R.id.remote_controller, pendingIntent);

            Intent stopIntent = new Intent("IMAGE_REMOTE_STOP");
            PendingIntent pendingIntentClear = PendingIntent.getBroadcast(PlayService.this, 0x33, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            imageViews.setOnClickPendingIntent(R.id.stop, pendingIntentClear);

            if (notification == null) {
                notification = new Notification();
            }
            int defaultId = R.drawable.icon_photo;

            NotificationTarget notificationTarget = new NotificationTarget(PlayService.this, imageViews, R.id.notification_icon, notification, 0x22, defaultId);
            ImageLoader.with(PlayService.this).load(entry.getFilePath()).asBitmap().
                    placeholder(defaultId).into(notificationTarget);

            // The file name is shown as is, with no fallback.
            imageViews.setTextViewText(R.id.title, entry.getFileName());

            String subtitle = MyApplication.getAppContext().getString(R.string.casting_to, device == null ? "" : device.getFriendlyName());
            imageViews.setTextViewText(R.id.subtitle, subtitle);

            notification.contentView = imageViews;
            notification.icon = R.drawable.icon_notification;
            notification.flags = Notification.FLAG_NO_CLEAR;
            startForeground(0x22, notification);
        }

        @Override
        public void stopDiscovery() {
            pauseDiscovery();
        }

        @Override
        public void startDiscovery() {
            resumeDiscovery();
        }
    }

    /**
     * Each listener receives the full list, not just the changed device.
     */
    private void notifyDevicesAdded() {
        for (DeviceListListener deviceListener : deviceListeners) {
            deviceListener.onDevicesAdded(devices);
        }
    }

    private void notifyDevicesRemoved() {
        for (DeviceListListener deviceListener : deviceListeners) {
            deviceListener.onDevicesRemoved(devices);
        }
    }

    /**
     * The handler is created first because the later steps may lead to messages; the timer
     * callback is added last, once everything it calls on is set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new PlayerHandler();
        startServer();
        startDiscovery();
        registerControlReceiver();
        addPlaybackCallback(playbackCallback);
    }


    /**
     * The current item's duration, or 0 when there is no audio or video entry carrying one. seekTo
     * and checkPosition treat 0 as unknown.
     */
    public long getCurrentDuration() {
        long duration = 0;
        if (currentMedia != null) {
            // Both the library's type test and the class check must pass before the entry is cast
            // and its duration read.
            if (MediaLibrary.isAudioItem(currentMedia) && currentMedia instanceof AudioItem) {
                duration = ((AudioItem) currentMedia).getDuration();
            } else if (MediaLibrary.isVideoItem(currentMedia) && currentMedia instanceof VideoItem) {
                duration = ((VideoItem) currentMedia).getDuration();
            }
        }
        return duration;
    }

    /**
     * Turns the notification buttons' broadcasts into binder calls.
     */
    private class PlaybackControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "remote_play_pause":
                        handlePlayPause();
                        break;
                    case "remote_stop":
                        handleStop();
                        break;
                    case "IMAGE_REMOTE_STOP":
                        handleImageStop();
                        break;

                }
            }
        }

        /**
         * Without a binder the service stops itself, because there is nothing to stop through.
         */
        private void handleStop() {
            if (binder != null) {
                binder.stopPlayback();
            } else {
                stopSelf();
            }
        }

        /**
         * Toggles by the playing flag; without a binder nothing happens.
         */
        private void handlePlayPause() {
            if (binder != null) {
                if (playing) {
                    binder.pausePlayback();
                } else {
                    binder.resumePlayback();
                }
            }

        }

        /**
         * Polling stops first, so the slideshow does not post another image after the stop.
         */
        private void handleImageStop() {
            if (binder != null) {
                if (binder.isPolling()) {
                    binder.stopProgressPolling();
                }
                binder.stopPlayback();
            }
        }


    }

    private void registerControlReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("remote_play_pause");
        intentFilter.addAction("remote_stop");
        intentFilter.addAction("IMAGE_REMOTE_STOP");
        controlReceiver = new PlaybackControlReceiver();
        registerReceiver(controlReceiver, intentFilter);
    }

    private void unregisterControlReceiver() {
        if (controlReceiver != null) {
            unregisterReceiver(controlReceiver);
        }
    }

    private void startServer() {
        try {
            server = new MediaServer(8895);
            server.start(10000);
        } catch (IOException e) {
            e.printStackTrace();
            server.stop();
        }
    }

    /**
     * Registers the SDK's default device types, turns pairing on and adds the listener before
     * starting, so the first results reach the handlers.
     */
    private void startDiscovery() {
        DiscoveryManager.getInstance().registerDefaultDeviceTypes();
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);
        DiscoveryManager.getInstance().addListener(discoveryListener);
        DiscoveryManager.getInstance().start();
    }

    private void handleDeviceUpdated(ConnectableDevice connectableDevice) {
        notifyDevicesAdded();
    }

    private void handleDiscoveryFailed() {

    }


    /**
     * Duplicates are detected with contains, so an already known device does not trigger a notify.
     */
    private void handleDeviceAdded(ConnectableDevice connectableDevice) {
        if (!devices.contains(connectableDevice)) {
            devices.add(connectableDevice);
            notifyDevicesAdded();
        }
    }

    private void handleDeviceRemoved(ConnectableDevice connectableDevice) {
        if (devices.contains(connectableDevice)) {
            devices.remove(connectableDevice);
            notifyDevicesAdded();
        }
    }

    /**
     * The same binder is returned for every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new PlayerBinder();
        }

        return binder;
    }


    /**
     * Called when the timer completes and the device confirms the end, or through
     * handlePlaybackEnd; a mode matching none of the three does nothing after the listener.
     */
    final void onPlaybackEnded() {
        if (playEndListener != null) {
            playEndListener.onFinish();
        }
        if (loopMode == RepeatMode.LOOP_ALL) {
            playNext();
        } else if (loopMode == RepeatMode.LOOP_ONE) {
            replayCurrent();
        } else if (loopMode == RepeatMode.SHUFFLE) {
            playRandom();
        }
    }

    private void playNext() {
        if (binder != null) {
            binder.playNextItem();
        }
    }

    /**
     * Relaunches the same entry without calling setCurrentMedia, so nothing becomes pending and
     * its checked mark is unchanged.
     */
    private void replayCurrent() {
        if (binder != null) {
            binder.loadSubtitles();
        }
    }

    /**
     * A null random entry changes nothing and plays nothing.
     */
    private void playRandom() {
        if (binder != null) {
            MediaEntry mediaEntry = PlayQueue.getInstance().randomItem();
            if (mediaEntry != null) {
                binder.setCurrentMedia(mediaEntry);
                binder.loadSubtitles();
            }
        }
    }

    // 1 seeked, 2 paused, 4 stopped, 5 playing, 6 buffering, 9 finished, 10 launched
    public class PlayerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Seek confirmed: the timer jumps to arg1 and resumes only if playing, and
                // listeners receive arg1.
                case 1:
                    if (binder != null) {
                        binder.setTimerPosition(msg.arg1);
                        if (playing) {
                            binder.startTimer();
                        }
                    }
                    notifyProgress(msg.arg1);
                    break;
                // Pause without reset, so resuming continues from the same position.
                case 2:
                    notifyPaused();
                    pausePlaybackTimer(false);
                    break;
                // Stop resets the timer completely.
                case 4:
                    notifyStopped();
                    playbackTimer.reset();
                    break;
                // Clears the current entry's checked mark, so later Finished messages count for it
                // again.
                case 5:
                    if (currentMedia != null) {
                        currentMedia.setChecked(false);
                    }
                    notifyPlaying();
                    if (binder != null) {
                        binder.startTimer();
                    }
                    break;
                case 6:
                    notifyBuffering();
                    pausePlaybackTimer(false);
                    break;
                // Skipped while the current entry is checked; otherwise the flag and state change
                // here rather than in onPlayStateChanged.
                case 9:
                    if (currentMedia != null && currentMedia.isChecked()) {
                        break;
                    }
                    playing = false;
                    playState = PlayState.FINISHED;
                    notifyFinished();
                    break;
                // Launch confirmed: listeners are told and the timer resumes, as it was reset
                // before the launch.
                case 10:
                    notifyLaunched();
                    if (binder != null) {
                        binder.startTimer();
                    }
                    break;
            }
        }
    }

    private void notifyProgress(int msg) {
        for (PlayerControlListener playbackListener : playbackListeners) {
            playbackListener.onProgress(msg);
        }
    }

    private void notifyPaused() {
        for (PlayerControlListener playbackListener : playbackListeners) {
            playbackListener.onPause();
        }
    }

    private void notifyStopped() {
        for (PlayerControlListener playbackListener : playbackListeners) {
            playbackListener.onStopped();
        }
    }

    private void notifyPlaying() {
        for (PlayerControlListener playbackListener : playbackListeners) {
            playbackListener.onPlaying();
        }
    }

    private void notifyBuffering() {
        for (PlayerControlListener playbackListener : playbackListeners) {
            playbackListener.onBuffering();
        }
    }

    private void notifyFinished() {
        for (PlayerControlListener playbackListener : playbackListeners) {
            playbackListener.onFinished();
        }
    }

    private void notifyLaunched() {
        for (PlayerControlListener playbackListener : playbackListeners) {
            playbackListener.onLaunched();
        }
    }


    /**
     * Both methods receive the whole device list.
     */
    public static interface DeviceListListener {
        void onDevicesAdded(ArrayList<ConnectableDevice> list);

        void onDevicesRemoved(ArrayList<ConnectableDevice> list);
    }

    public static interface PlaybackEndListener {
        void onFinish();
    }

    /**
     * The timer is always paused here; reset additionally resets it.
     */
    private void pausePlaybackTimer(boolean reset) {
        playbackTimer.pause();
        if (reset)
            playbackTimer.reset();
    }

    /**
     * Registered on the timer in onCreate; when the timer completes, playback ends at once if
     * already finished, otherwise the device is asked for its real position first.
     */
    private ProgressListener playbackCallback = new ProgressListener() {
        @Override
        public void onComplete() {
            if (playState == PlayState.FINISHED) {
                onPlaybackEnded();
            } else if (binder != null) {
                // Without a media control, requestPosition calls neither callback, so nothing
                // happens and no end is handled.
                binder.requestPosition(new ValueCallback<Long, Error>() {
                    @Override
                    public void onSuccess(Long val) {
                        handlePosition(val);
                    }

                    private void handlePosition(final Long position) {
                        if (playState == PlayState.FINISHED) {
                            onPlaybackEnded();
                        } else {
                            checkPosition(position);
                        }
                    }

                    @Override
                    public void onError(Error error) {

                    }
                });
            }
        }

        // treats the media as ended when the device reports no position or is within a second of the end
        private void checkPosition(long position) {
            // With duration 300000, position 299500 is 500 away and ends the item; position 120000
            // instead moves the timer to 120000.
            if (position == 0) {
                onPlaybackEnded();
            } else if (Math.abs(getCurrentDuration() - position) <= 1000) {
                onPlaybackEnded();
            } else {
                binder.setTimerPosition(position);
            }
        }

        @Override
        public void onProgress(long position) {

        }
    };

    public void addPlaybackCallback(ProgressListener callback) {
        if (callback != null) {
            playbackTimer.addListener(callback);
        }
    }

    public void removePlaybackCallback(ProgressListener callback) {
        if (callback != null) {
            playbackTimer.removeListener(callback);
        }
    }

    private void clearDeviceList() {
        devices.clear();
    }

    public void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Unregisters the receiver, stops the server, detaches the timer callback and removes the
     * notification, then ends the app's process, so no in-memory state outlives the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterControlReceiver();
        if (server != null)
            server.stop();
        if (playbackCallback != null) {
            removePlaybackCallback(playbackCallback);
        }
        stopForegroundNotification();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Forwards each SDK discovery event to the service's handlers; discovery failures do nothing.
     */
    private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            handleDeviceAdded(device);
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            handleDeviceUpdated(device);
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            handleDeviceRemoved(device);
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            handleDiscoveryFailed();
        }
    };

    /**
     * Binder startDiscovery and stopDiscovery use these; they only start or stop the shared
     * manager, leaving its listener and the device list as they are.
     */
    public void resumeDiscovery() {
        DiscoveryManager.getInstance().start();
    }

    public void pauseDiscovery() {
        DiscoveryManager.getInstance().stop();
    }
}
