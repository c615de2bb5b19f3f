/*
 * Discovery path of the media receivers the WhisperLink player controller finds
 * (DiscoveryController): the first start() starts the controller, which from then on follows the
 * platform's discovery by itself. Each player found becomes a device with one ReceiverService;
 * a player lost is reported lost.
 */
package com.connectsdk.discovery;

import android.content.Context;
import android.util.Log;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.impl.PlayerDeviceImpl;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.ReceiverService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReceiverDiscovery implements DiscoveryManager.DiscoveryPath, DiscoveryController.IDiscoveryListener {

    private final Context context;
    private final Map<String, ConnectableDevice> found = new HashMap<>();
    private DiscoveryManager manager;

    ReceiverDiscovery(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start(DiscoveryManager discoveryManager) {
        if (manager == null) {
            manager = discoveryManager;
            new DiscoveryController(context).start(this);
        }
    }

    /** The controller is told of each change as it happens; nothing searches in between. */
    @Override
    public void stop() {
    }

    @Override
    public synchronized void playerDiscovered(PlayerDeviceImpl player) {
        if (!found.containsKey(player.getUniqueIdentifier())) {
            ConnectableDevice device = new ConnectableDevice(player.getUniqueIdentifier(), player.getName(),
                    Collections.<DeviceService>singletonList(new ReceiverService(player)));
            found.put(player.getUniqueIdentifier(), device);
            manager.deviceFound(device);
        }
    }

    @Override
    public synchronized void playerLost(PlayerDeviceImpl player) {
        ConnectableDevice device = found.remove(player.getUniqueIdentifier());
        if (device != null) {
            manager.deviceLost(device);
        }
    }

    @Override
    public void discoveryFailure() {
        Log.w("ReceiverDiscovery", "the WhisperLink platform did not start");
    }
}
