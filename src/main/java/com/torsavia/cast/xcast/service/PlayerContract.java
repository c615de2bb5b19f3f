package com.torsavia.cast.xcast.service;

public interface PlayerContract {

    interface PlayerControlListener {
        void onPlay();

        void onSeek(int msec);

        void onPause();

        void onNext();

        void onPrevious();

        void onStop();

        void onShuffle();
    }

    /**
     * Delivers either a value of type V or a source of type T, each through its own callback.
     */
    interface ValueCallback<T, V> {
        void onValue(V value);

        void onSource(T source);
    }

    enum RepeatMode {
        LOOP_ONE,
        LOOP_ALL,
        SHUFFLE
    }

    enum PlayState {
        PLAYING,
        PAUSED,
        BUFFERING,
        FINISHED,
        UNKNOWN
    }
}
