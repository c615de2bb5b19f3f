/*
 * Contract of one discovery mechanism. start hands it the provider that receives found devices and
 * services, the registrar and the initial service update. After that it is driven by network
 * events, search and discoverability calls and record updates until stop. Its transport
 * identifiers tie it to channels.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.NotSupportedException;

/**
 * Finds other devices over some transports and announces this device's services on them; what it
 * finds goes to the DescriptionProvider.
 */
public interface Explorer {
    void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate update)
            throws NotSupportedException;

    void stop(boolean appStop);

    String getExplorerIdentifier();

    /**
     * Channel ids this explorer serves; they are matched against a device's route keys to pick the
     * explorers for that device.
     */
    String[] getAssociatedTransportIdentifiers();

    void onNetworkConnected(String network);

    void onNetworkDisconnected(String network);

    void search(boolean flush);

    void stopSearch();

    void makeDiscoverable();

    void stopDiscoverable();

    boolean isDiscoverable();

    void announceDiscoveryRecords(ServiceUpdate update);

    void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean async);

    void addDiscoveryRecord(Description service);

    void removeDiscoveryRecord(Description service);

    boolean isExplorerPrivate();

    void clearDiscoveredCache();
}
