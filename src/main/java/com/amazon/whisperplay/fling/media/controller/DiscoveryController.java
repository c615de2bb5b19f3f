package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import com.amazon.whisperplay.fling.media.controller.impl.PlayerDeviceImpl;
import com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor;

/**
 * Finds the media players on the network: start() binds the WhisperLink platform through the
 * adaptor, which then tells the listener of each device that offers the player service, and of
 * each one lost.
 */
public class DiscoveryController {

    /** Told of players found and lost, on the platform's threads. */
    public interface IDiscoveryListener {
        void playerDiscovered(PlayerDeviceImpl player);

        void playerLost(PlayerDeviceImpl player);

        /** The platform could not be started. */
        void discoveryFailure();
    }

    private final Context context;

    public DiscoveryController(Context context) {
        this.context = context;
    }

    public void start(IDiscoveryListener listener) {
        WhisperplayControllerAdaptor.initialize(context, listener);
    }
}
