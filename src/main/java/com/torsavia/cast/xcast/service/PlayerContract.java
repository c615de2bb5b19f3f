/*
 * Declares the operations a player binder offers its clients: device discovery and selection, the
 * current and pending media entries and moving through them, play, pause, stop, seek and volume
 * commands, a local progress timer with its listeners, and polling of progress. Results that
 * arrive later come back through listener interfaces and ValueCallback. Playback status is
 * exchanged as a PlayState value, and the loop mode as a RepeatMode value.
 */
package com.torsavia.cast.xcast.service;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.io.File;

import unnamed.MediaEntry;
import unnamed.ProgressListener;

/**
 * What the player binder does.
 */
public interface PlayerContract {
    void addDeviceListener(PlayService.DeviceListListener deviceListListener);
    void removeDeviceListener(PlayService.DeviceListListener deviceListListener);
    void onFinish();
    void addPlaybackListener(PlayerControlListener playerControlListener);
    void removePlaybackListener(PlayerControlListener playerControlListener);
    void setDevice(ConnectableDevice connectableDevice);
    ConnectableDevice getDevice();
    void setPlaybackEndListener(PlayService.PlaybackEndListener listener);
    /**
     * Takes ValueCallback without type arguments, so the result and error types go unchecked at
     * the call site.
     */
    void requestPosition(ValueCallback callback);
    void setPendingMedia(MediaEntry mediaEntry);
    void setCurrentMedia(MediaEntry mediaEntry);
    void setMediaPath(String path);
    String getMediaPath();
    MediaControl getMediaControl();
    void playNextItem();
    void handlePlaybackEnd();
    MediaEntry getCurrentMedia();
    void playPreviousItem();
    void prepareSubtitles(File file);
    void pauseTimer(boolean reset);
    void addCallback(ProgressListener callback);
    void removeCallback(ProgressListener callback);
    void setTimerPosition(long timerPosition);
    long getTimerPosition();
    void setIgnorePaused(boolean ignore);
    long getDuration();
    void setDuration(long duration);
    void pausePlayback();
    void resumePlayback();
    boolean isPlaying();
    void setPlayState(PlayState playState);
    PlayState getPlayState();
    void seekRelative(int offset);
    void seekOffset(int offset);
    void seekAbsolute(int position);
    void seekTo(int position, ResponseListener responseListener);
    void replayFromQueue();
    void displayImage(boolean update);
    void showImage();
    boolean isPolling();
    void startProgressPolling();
    void stopProgressPolling();
    void stopPlayback();
    /**
     * A volume change reports a Float on success and a java.lang.Error on failure through the two
     * callback methods.
     */
    void increaseVolume(ValueCallback<Float, Error> valueCallback);
    void decreaseVolume(ValueCallback<Float, Error> valueCallback);
    void setLoopMode(RepeatMode mode);
    RepeatMode getLoopMode();
    void stopDiscovery();
    void startDiscovery();

    /**
     * Receives playback state changes; onProgress carries an int position, unlike the long values
     * used by the timer methods.
     */
    interface PlayerControlListener {
        void onStopped();

        void onProgress(int msec);

        void onPause();

        void onLaunched();

        void onPlaying();

        void onBuffering();

        void onFinished();
    }

    /**
     * Delivers either a result of type T or an error of type V, each through its own callback.
     */
    interface ValueCallback<T, V> {
        void onError(V error);

        void onSuccess(T result);
    }

    /**
     * Values passed to setLoopMode and returned by getLoopMode.
     */
    enum RepeatMode {
        LOOP_ONE,
        LOOP_ALL,
        SHUFFLE
    }

    /**
     * Status values stored through setPlayState and read back through getPlayState.
     */
    enum PlayState {
        PLAYING,
        PAUSED,
        BUFFERING,
        FINISHED,
        UNKNOWN
    }
}
