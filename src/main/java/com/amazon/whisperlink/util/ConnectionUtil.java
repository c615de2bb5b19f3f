package com.amazon.whisperlink.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.service.Device;

import java.util.List;

/** Connection helpers. */
public class ConnectionUtil {
    /**
     * Makes this device known to the remote one (for services that require symmetric discovery):
     * exchanges services with its DeviceManager over the channel, as that channel's explorer.
     * Returns true when the exchange succeeded.
     */
    public static boolean exchangeServices(Device device, String channel) {
        PlatformCoreManager platform = PlatformCoreManager.getPlatformManager();
        List<Explorer> explorers = platform == null ? null : platform.getExplorersHavingTransport(channel);
        if (explorers == null || explorers.isEmpty()) {
            return false;
        }
        DiscoveryManager discovery = platform.getRegistrar().getDiscoveryManager();
        return DiscoveryUtil.exchangeDeviceServices(device, discovery, channel, explorers.get(0),
                discovery.getDiscoveryStore()) != null;
    }
}
