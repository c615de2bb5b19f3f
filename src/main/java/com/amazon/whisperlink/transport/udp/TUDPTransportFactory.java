/*
 * Supplies UDP transports for the "udp" channel: with no route it returns a reader that collects
 * incoming packets on a local datagram socket, and with a route it returns a writer aimed at the
 * route's IPv4 address, or IPv6 when IPv4 is empty, on its unsecure port. It also turns a reader's
 * local port into a "udp" URI naming this device, and parses such a URI back into a route built
 * from the target device's "inet" route. It offers no server transports, and the secure variants
 * return the same objects as the plain ones.
 */
package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.URI;
import java.net.URISyntaxException;

import unnamed.ServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

public class TUDPTransportFactory implements TExternalCommunicationChannelFactory {
    private static final String TAG = "TUDPTransportFactory";
    /**
     * Marks an absent port: it becomes the secure port of every parsed route and is what a
     * reader's port is checked against.
     */
    public static final int INVALID_PORT = -1;

    @Override
    public boolean isDiscoverable() {
        return false;
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public boolean isChannelReady() {
        // Reports not ready regardless of the network callbacks, which do nothing here.
        return false;
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public String getCommunicationChannelId() {
        return "udp";
    }

    @Override
    public void start() {
        Log.debug(TAG, "UDP Transport factory started");
    }

    @Override
    public void stop() {
        Log.debug(TAG, "UDP Transport factory stopped");
    }

    @Override
    public Transport getSecureTransport(TransportOptions inputParams) {
        return getTransport(inputParams);
    }

    @Override
    public Transport getTransport(TransportOptions inputParams) {
        // A null options object and options without connection info both lead to the reader.
        Route device = (inputParams == null) ? null : inputParams.getConnInfo();
        if (device == null) {
            return new TUdpReader();
        } else {
            // Prefer the IPv4 address, fall back to IPv6.
            String ipv4Address = device.ipv4;
            String ipv6Address = device.ipv6;
            Transport udpTranport = null;
            // When both addresses are empty, neither branch runs and null is returned.
            if (!StringUtil.isEmpty(ipv4Address) || !StringUtil.isEmpty(ipv6Address)) {
                if (!StringUtil.isEmpty(ipv4Address)) {
                    // Uses the route's unsecure port, which is where parseRoute stores the URI
                    // port.
                    udpTranport = new TUdpWriter(ipv4Address, device.getUnsecurePort());
                } else if (!StringUtil.isEmpty(ipv6Address)) {
                    udpTranport = new TUdpWriter(ipv6Address, device.getUnsecurePort());
                }
            }
            return udpTranport;
        }
    }

    @Override
    public ServerTransport getSecureServerTransport() {
        return null;
    }

    @Override
    public ServerTransport getServerTransport() {
        return null;
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        TransportFeatures transportSpecificProperties = new TransportFeatures();
        // Advertises data channel support without reliability support; compareTo orders factories
        // by these features.
        transportSpecificProperties.setDataChannelSupport(true);
        transportSpecificProperties.setDataChannelReliabilitySupport(false);
        return transportSpecificProperties;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        return getTransportFeatures().compareTo(other.getTransportFeatures());
    }

    @Override
    public String getLocalTransportConnInfo(Transport trans) throws TransportException {
        if (trans == null || !(trans instanceof TUdpReader)) {
            throw new TransportException("Unsupported class as param");
        }
        try {
            TUdpReader uTransport = (TUdpReader) trans;
            int port = uTransport.getPort();
            if (port == INVALID_PORT) {
                throw new TransportException("Transport doesn't contain a valid port");
            }
            return new URI(getCommunicationChannelId(), null,
                    WhisperLinkUtil.getLocalDeviceUUID(), port, null, null, null
            ).toString();
        } catch (URISyntaxException e) {
            throw new TransportException("Could not create a String connection info", e);
        }
    }

    @Override
    public Route getLocalConnInfo() {
        return null;
    }

    @Override
    public String getServerTransportConnInfo(ServerTransport serverS, boolean isSecure) {
        throw new UnsupportedOperationException("Operation not yet implemented");
    }

    @Override
    public boolean supportInterface(String iface) {
        return false;
    }

    @Override
    public String getConnectionMetadata(Route connInfo) {
        return null;
    }

    @Override
    public Route getRouteFromConnectionMetadata(String connMetadata, Transport trans) {
        return null;
    }

    /**
     * Creates a Route object from the input parameter.
     *
     * @param connInfo a String representation of the Route object.
     * @return a Route object encapsulating the information passed in the String connectionInfo,
     *         or null if connInfo is empty.
     * @throws TransportException if the scheme is not supported or the device is not reachable.
     */
    @Override
    public Route parseRoute(String connInfo) throws TransportException {
        if (StringUtil.isEmpty(connInfo)) {
            return null;
        }
        URI uri;
        try {
            // URI.create wraps a syntax error in IllegalArgumentException, which is mapped back to
            // TransportException here.
            uri = URI.create(connInfo);
        } catch (IllegalArgumentException e) {
            throw new TransportException("Could not parse connection info", e);
        }
        String communicationChannelId = getCommunicationChannelId();
        // A URI without a scheme has a null scheme and fails this check too.
        if (!communicationChannelId.equals(uri.getScheme())) {
            throw new TransportException("Communication channel id :"
                    + uri.getScheme() + " is not supported by " + this);
        }

        String host = uri.getHost();
        // The URI host is used as the device identifier, the same value getLocalTransportConnInfo
        // puts there.
        Device whisperLinkPeer = WhisperLinkUtil.getDevice(host);
        if (whisperLinkPeer == null ||
                whisperLinkPeer.getRoutes() == null ||
                !whisperLinkPeer.getRoutes().containsKey("inet")) {
            throw new TransportException("Device :" + host + " is not reacheable");
        }
        Route baseRoute = whisperLinkPeer.getRoutes().get("inet");
        // Builds a new Route from the peer's inet route and then sets only its ports.
        Route deviceInfo = new Route(baseRoute);
        // For a URI ending in ":4000" the route gets unsecure port 4000 and secure port -1; a URI
        // with no port gives -1 from getPort().
        deviceInfo.setUnsecurePort(uri.getPort());
        deviceInfo.setSecurePort(INVALID_PORT);

        return deviceInfo;
    }
}
