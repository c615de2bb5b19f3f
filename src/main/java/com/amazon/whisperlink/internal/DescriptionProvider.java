package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import unnamed.ProtocolException;

/**
 * Interface for classes managing services, devices and their appropriate listeners
 *
 * @hide
 */
public interface DescriptionProvider {

    /**
     * Record of a discovered service identifier and its capabilities.
     */
    class DiscoveryRecord {
        /**
         * Package-private fields with no accessors, so only code in
         * com.amazon.whisperlink.internal can read or set them.
         */
        String serviceIdentifier;
        String capabilities;
    }

    /**
     * Report a new Service discovered
     * 
     * @param explorer
     * @param description
     * @param ip
     */
    void serviceFound(Explorer explorer, Description description, Device ip);

    /**
     * Inform the Provider a Service is no longer available.
     * 
     * @param explorer
     * @param description
     * @param device
     */
    void serviceLost(Explorer explorer, Description description, Device device);

    /**
     * Report a new device discovered
     * 
     * @param explorer
     * @param device
     */
    boolean deviceFound(Explorer explorer, Device device);

    /**
     * Inform the Provider a Device is no longer available.
     * 
     * @param explorer
     * @param device
     */
    void deviceLost(Explorer explorer, Device device);

    /**
     * Inform the provider that there will be no more updates.
     */
    void discoverableComplete(Explorer explorer);

    /**
     * Inform the provider that the search requested is complete
     * 
     * @param explorer
     */
    void searchComplete(Explorer explorer);

    /**
     * Get a device by the given identifier.
     * 
     * @param str
     * @throws ProtocolException
     */
    Device getDevice(String str) throws ProtocolException;

    /**
     * Getter for the discovery store.
     */
    DiscoveryStore getDiscoveryStore();

    /**
     * Getter for the Services pending to be broadcast to the listeners.
     */
    CachedServiceUpdates getCachedServiceUpdates();

    /**
     * onNetworkConnected indicates that we have associated with a particular network with the given
     * v4 IPAddress
     * 
     * @param v4Address
     */
    void onNetworkConnected(String v4Address);

    /**
     * onNetworkDisconnected indicates that we have disassociated with a particular network with the
     * given v4 IPAddress
     * 
     * @param v4Address
     */
    void onNetworkDisconnected(String v4Address);
}
