/*
 * Provides the "inet" external channel over plain TCP sockets. The host comes from getHost, which
 * is evaluated again on every call, so readiness, the server's bind address and the announced
 * route follow the current network or property. getServerTransport binds a server on an OS-chosen
 * port and keeps it, so getLocalConnInfo and getServerTransportConnInfo can announce that port.
 * Clients connect to a route's IPv4 (or IPv6) address and port. The connection-metadata pair lets
 * a server rebuild a caller's route from the accepted socket plus the ports the caller sends.
 */
package com.amazon.whisperlink.port.android.transport;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.net.InetAddress;
import java.net.Socket;

import unnamed.ServerTransport;
import unnamed.SocketServerTransport;
import unnamed.SocketTransport;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * The "inet" channel: WhisperLink over TCP. Its address is this device's Wi-Fi or Ethernet IPv4
 * address, or the one the system property whisperlink.inet.host names; servers listen on a free
 * port of that address, which the local route then announces.
 */
public class TExternalSocketFactory implements TExternalCommunicationChannelFactory {
    private static final String TAG = "TExternalSocketFactory";
    public static final String HOST_PROPERTY = "whisperlink.inet.host";
    private static final int PRIORITY = 2;
    /**
     * Volatile because it is set when a server is created and read when the route is announced,
     * possibly on different threads; each getServerTransport call replaces it.
     */
    private volatile SocketServerTransport serverTransport;

    private static String getHost() {
        String host = System.getProperty(HOST_PROPERTY);
        // A non-empty property takes precedence over the detected Wi-Fi or Ethernet address.
        return StringUtil.isEmpty(host) ? DeviceUtil.getLocalWlanOrEthernetIPAddress() : host;
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public String getCommunicationChannelId() {
        return "inet";
    }

    @Override
    public void start() {
        Log.debug(TAG, "inet channel started");
    }

    @Override
    public void stop() {
        Log.debug(TAG, "inet channel stopped");
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public boolean isChannelReady() {
        // Not ready while getHost yields null.
        return getHost() != null;
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        TransportFeatures features = new TransportFeatures();
        features.setPriority(PRIORITY);
        features.setDataChannelSupport(true);
        features.setDataChannelReliabilitySupport(true);
        return features;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        return getTransportFeatures().compareTo(other.getTransportFeatures());
    }

    @Override
    public Transport getTransport(TransportOptions options) {
        return connect(options, false);
    }

    @Override
    public Transport getSecureTransport(TransportOptions options) {
        return connect(options, true);
    }

    /** A client to the route's address and port; null without a usable route. */
    private Transport connect(TransportOptions options, boolean secure) {
        Route route = options == null ? null : options.getConnInfo();
        if (route == null) {
            return null;
        }
        // IPv4 is preferred; IPv6 is used only when the IPv4 field is empty.
        String address = !StringUtil.isEmpty(route.ipv4) ? route.ipv4 : route.ipv6;
        int port = secure ? route.getSecurePort() : route.getUnsecurePort();
        // A missing port is rejected: routes from getLocalConnInfo carry secure port -1, so a
        // secure connect to them returns null.
        if (StringUtil.isEmpty(address) || port <= 0) {
            return null;
        }
        return new SocketTransport(address, port, options.getConnectTimeout(), options.getReadTimeout());
    }

    @Override
    public ServerTransport getServerTransport() {
        String host = getHost();
        if (host == null) {
            return null;
        }
        // Port 0 lets the OS pick a free port; the chosen port is read back from the socket when
        // the route is built.
        serverTransport = new SocketServerTransport(host, 0);
        return serverTransport;
    }

    /** No secure variant on this channel. */
    @Override
    public ServerTransport getSecureServerTransport() {
        return null;
    }

    @Override
    public String getLocalTransportConnInfo(Transport transport) throws TransportException {
        throw new TransportException("A TCP client end can't be connected to");
    }

    /** This device's address and the port its server listens on; null before it listens. */
    @Override
    public Route getLocalConnInfo() {
        // Read once into a local, so the null check and the use below see the same server.
        SocketServerTransport server = serverTransport;
        String host = getHost();
        if (server == null || host == null) {
            return null;
        }
        Route route = new Route();
        route.setIpv4(host);
        route.setUnsecurePort(server.getServerSocket().getLocalPort());
        // -1 marks that this channel has no secure port.
        route.setSecurePort(-1);
        return route;
    }

    @Override
    public String getServerTransportConnInfo(ServerTransport server, boolean secure) {
        return "inet://" + getHost() + ":" + ((SocketServerTransport) server).getServerSocket().getLocalPort();
    }

    @Override
    public boolean supportInterface(String iface) {
        return false;
    }

    /** The ports a peer can call this device back on: "unsecurePort,securePort". */
    @Override
    public String getConnectionMetadata(Route connInfo) {
        // For example, unsecure port 4321 and secure port -1 give "4321,-1".
        return connInfo == null ? null : connInfo.getUnsecurePort() + "," + connInfo.getSecurePort();
    }

    /** The caller's route: the socket's peer address with the ports of its metadata. */
    @Override
    public Route getRouteFromConnectionMetadata(String connMetadata, Transport transport) {
        if (StringUtil.isEmpty(connMetadata) || !(transport instanceof SocketTransport)) {
            return null;
        }
        Socket socket = ((SocketTransport) transport).getSocket();
        String[] ports = connMetadata.split(",");
        Route route = new Route();
        InetAddress peer = socket.getInetAddress();
        // The address is the socket's actual peer; only the ports come from the metadata.
        route.setIpv4(peer.getHostAddress());
        try {
            // "4321,-1" gives ports 4321 and -1, "4321" alone gives secure port -1, and a
            // non-number gives null.
            route.setUnsecurePort(Integer.parseInt(ports[0]));
            route.setSecurePort(ports.length > 1 ? Integer.parseInt(ports[1]) : -1);
        } catch (NumberFormatException e) {
            return null;
        }
        return route;
    }

    /** Parses "inet://address:port" (see getServerTransportConnInfo). */
    @Override
    public Route parseRoute(String connInfo) throws TransportException {
        if (StringUtil.isEmpty(connInfo)) {
            return null;
        }
        // A malformed string makes URI.create throw IllegalArgumentException, not a
        // TransportException.
        java.net.URI uri = java.net.URI.create(connInfo);
        if (!getCommunicationChannelId().equals(uri.getScheme())) {
            throw new TransportException("Communication channel id :" + uri.getScheme() + " is not supported by " + this);
        }
        Route route = new Route();
        route.setIpv4(uri.getHost());
        route.setUnsecurePort(uri.getPort());
        route.setSecurePort(-1);
        return route;
    }
}
