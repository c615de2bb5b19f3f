/*
 * Offers Bluetooth RFCOMM as the "bt" external channel. Clients connect to the MAC address in a
 * route's hardwareAddr, and the server side listens on a service record under the same name-based
 * UUID that clients look up. Readiness, and whether a transport is built at all, follow the
 * adapter's on/off state, read through the BluetoothConnectionManager this factory owns. Only
 * insecure RFCOMM sockets are used, so both secure variants return null, and the route and
 * metadata conversions return null or throw. The lifecycle and network callbacks do nothing.
 */
package com.amazon.whisperlink.port.android.transport;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.StringUtil;

import java.io.IOException;
import java.util.UUID;

import unnamed.ServerTransport;
import unnamed.StreamTransport;
import unnamed.Transport;
import unnamed.TransportException;

/** The "bt" channel: WhisperLink over Bluetooth RFCOMM; a route names the peer's MAC address. */
public class TBluetoothSocketFactory implements TExternalCommunicationChannelFactory {
    /**
     * Name-based UUID derived from fixed bytes, so every device computes the same value and
     * clients find the record that servers register.
     */
    private static final UUID SERVICE_UUID = UUID.nameUUIDFromBytes("whisperlink".getBytes());
    /**
     * Used only in getTransportFeatures, which compareTo uses to order this factory against other
     * factories.
     */
    private static final int PRIORITY = 3;
    private final BluetoothConnectionManager manager;

    public TBluetoothSocketFactory(Context context) {
        manager = new BluetoothConnectionManager(context);
    }

    public BluetoothConnectionManager getCommunicationManager() {
        return manager;
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public String getCommunicationChannelId() {
        return "bt";
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public boolean isChannelReady() {
        return manager.isEnabled();
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        TransportFeatures features = new TransportFeatures();
        features.setPriority(PRIORITY);
        return features;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        return getTransportFeatures().compareTo(other.getTransportFeatures());
    }

    @Override
    public Transport getTransport(TransportOptions options) {
        final Route route = options == null ? null : options.getConnInfo();
        // Without a route naming a MAC address, or with the adapter off, callers get null rather
        // than an exception.
        if (route == null || StringUtil.isEmpty(route.hardwareAddr) || !manager.isEnabled()) {
            return null;
        }
        // The socket is made in open, so building the transport does no Bluetooth work.
        return new StreamTransport() {
            private BluetoothSocket socket;

            @Override
            public boolean isOpen() {
                // False before open and once the link drops.
                return socket != null && socket.isConnected();
            }

            @Override
            public void open() {
                try {
                    // Looks up the service UUID on the peer and connects; connect blocks until the
                    // link is up or fails.
                    socket = manager.getBluetoothAdapter().getRemoteDevice(route.hardwareAddr)
                            .createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
                    socket.connect();
                    // Sets the inherited stream fields from the connected socket, so reads and
                    // writes go over RFCOMM.
                    inputStream_ = socket.getInputStream();
                    outputStream_ = socket.getOutputStream();
                } catch (IOException e) {
                    // A socket that was created but failed to connect is closed before the failure
                    // is rethrown as NOT_OPEN with its cause.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                            // closing anyway
                        }
                    }
                    throw new TransportException(TransportException.NOT_OPEN, e);
                }
            }
        };
    }

    @Override
    public Transport getSecureTransport(TransportOptions options) {
        return null;
    }

    @Override
    public ServerTransport getServerTransport() {
        if (!manager.isEnabled()) {
            return null;
        }
        final BluetoothServerSocket server;
        try {
            // Registers the service record and starts listening right away, which is why listen
            // below has nothing to do; a failure here surfaces as NOT_OPEN.
            server = manager.getBluetoothAdapter().listenUsingInsecureRfcommWithServiceRecord("WhisperLink", SERVICE_UUID);
        } catch (IOException e) {
            throw new TransportException(TransportException.NOT_OPEN, e);
        }
        return new ServerTransport() {
            @Override
            public void listen() {
            }

            @Override
            protected Transport acceptImpl() {
                try {
                    // Blocks until a peer connects; any IOException, including the one raised when
                    // close aborts the wait, yields null.
                    BluetoothSocket s = server.accept();
                    return new StreamTransport(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public void close() {
                try {
                    server.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        };
    }

    @Override
    public ServerTransport getSecureServerTransport() {
        return null;
    }

    @Override
    public String getLocalTransportConnInfo(Transport transport) throws TransportException {
        // A Bluetooth client end gives out no connection info on this channel.
        throw new TransportException("Not supported on bt");
    }

    @Override
    public Route getLocalConnInfo() {
        return null;
    }

    @Override
    public String getServerTransportConnInfo(ServerTransport server, boolean secure) {
        return null;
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
    public Route getRouteFromConnectionMetadata(String connMetadata, Transport transport) {
        return null;
    }

    @Override
    public Route parseRoute(String connInfo) {
        return null;
    }
}
