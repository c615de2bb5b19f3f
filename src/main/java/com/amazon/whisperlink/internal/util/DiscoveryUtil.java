package com.amazon.whisperlink.internal.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** How explorers learn a found device's services: from a known hash, or by asking its DeviceManager. */
public class DiscoveryUtil {
    private static final String TAG = "DiscoveryUtil";

    /**
     * Reports the device and the services its hash stands for. Returns the device's uuid, or null
     * when the hash is unknown (the caller then exchanges services).
     */
    public static String servicesFoundWithHash(Device device, String hash, DiscoveryStore store,
            DescriptionProvider provider, Explorer explorer, boolean fromDiscoveryRecord) {
        if (hash == null || !store.hasHash(hash)) {
            return null;
        }
        List<Description> services = store.getServicesByHash(hash);
        if (services == null) {
            return null;
        }
        Log.debug(TAG, "services of " + device.getUuid() + " from hash " + hash + " (record=" + fromDiscoveryRecord + ")");
        report(device, services, provider, explorer);
        return device.getUuid();
    }

    /**
     * Sends this device and its services to the device's DeviceManager over the channel and
     * reports what comes back. Returns the remote uuid, or null when the exchange failed.
     */
    public static String exchangeDeviceServices(Device device, DescriptionProvider provider,
            String channel, Explorer explorer, DiscoveryStore store) {
        DeviceServices remote = exchange(WhisperLinkUtil.getDeviceManagerServiceConnection(device),
                channel, explorer);
        if (remote == null) {
            return null;
        }
        report(remote.getDevice(), remote.getServices(), provider, explorer);
        DiscoveryStore.addToHashServiceMap(remote.getDevice().getUuid(), remote.getServices());
        return remote.getDevice().getUuid();
    }

    /** Like exchangeDeviceServices, for a device known only by a route; nothing is reported. */
    public static DeviceServices exchangeServicesAndGetUuid(String channel, Route route, Explorer explorer) {
        Device device = new Device();
        Map<String, Route> routes = new HashMap<String, Route>();
        routes.put(channel, route);
        device.setRoutes(routes);
        return exchange(WhisperLinkUtil.getDeviceManagerServiceConnection(device), channel, explorer);
    }

    /** Reports an already known device again, with its stored services when reportServices. */
    public static void notifyDeviceUpdated(Device device, DiscoveryStore store,
            DescriptionProvider provider, Explorer explorer, boolean reportServices) {
        provider.deviceFound(explorer, device);
        if (reportServices) {
            List<Description> services = store.getServices(device.getUuid());
            if (services != null) {
                for (Description service : services) {
                    provider.serviceFound(explorer, service, device);
                }
            }
        }
    }

    /** Reports lost every device the explorer found. */
    public static void disableDiscoveredDevices(Explorer explorer, DescriptionProvider provider,
            Registrar.Iface registrar) {
        for (Device device : provider.getDiscoveryStore().getDevices(true)) {
            if (device.getRoutes() != null) {
                for (String channel : explorer.getAssociatedTransportIdentifiers()) {
                    if (device.getRoutes().containsKey(channel)) {
                        provider.deviceLost(explorer, device);
                        break;
                    }
                }
            }
        }
    }

    private static void report(Device device, List<Description> services,
            DescriptionProvider provider, Explorer explorer) {
        provider.deviceFound(explorer, device);
        for (Description service : services) {
            provider.serviceFound(explorer, service, device);
        }
    }

    private static DeviceServices exchange(Connection<DeviceManager.Iface, DeviceManager.Client> conn,
            String channel, Explorer explorer) {
        try {
            DeviceManager.Iface dm = conn.connect(channel);
            DeviceServices local = new DeviceServices(WhisperLinkUtil.getLocalDevice(false),
                    PlatformCoreManager.getPlatformManager().getRegistrar().getLocalRegisteredServices());
            DeviceServices remote = dm.exchangeDeviceServices(local, explorer.getExplorerIdentifier());
            if (remote == null || remote.getDevice() == null || remote.getServices() == null) {
                return null;
            }
            return remote;
        } catch (RuntimeException e) {
            Log.warning(TAG, "Service exchange on " + channel + " failed", e);
            return null;
        } finally {
            conn.close();
        }
    }
}
