package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.ConnectionInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import unnamed.ProtocolException;
import unnamed.ServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * TTransportManager class is used to return either a external or an internal
 * TTransport object based on the communication channel. If no channel is
 * specified then it can automatically determine the most suited transport to be
 * used.
 */
public class TTransportManager {
    public static final String INTERNAL_TRANSPORT_BINDER = "binder";

    public static final String INTERNAL_TRANSPORT_HTTP = "http";

    public static final String INTERNAL_TRANSPORT_MEMORY = "memory";

    public static final String EXTERNAL_TRANSPORT_PROXY = "prox";

    public static final String EXTERNAL_TRANSPORT_UDP = "udp";

    public static final String EXTERNAL_TRANSPORT_SOCKET = "inet";

    public static final String EXTERNAL_TRANSPORT_DIAL = "dial";

    public static final String EXTERNAL_TRANSPORT_WFD = "wfd";

    public static final String EXTERNAL_TRANSPORT_BT = "bt";

    public static final String EXTERNAL_TRANSPORT_CLOUD = "cloud";

    public static final String EXPLORER_MDNS = "mdns";

    public static final String EXPLORER_TCOMM = "tcomm";

    public static final String EXPLORER_TCOMM_LOCAL = "tclocal";

    /**
     * Shares its value with EXTERNAL_TRANSPORT_BT, and EXPLORER_DIAL shares one with
     * EXTERNAL_TRANSPORT_DIAL. A bare string does not tell an explorer id from a channel id.
     */
    public static final String EXPLORER_BT = "bt";

    public static final String EXPLORER_DIAL = "dial";

    private final static String TAG = "TTransportManager";

    /**
     * Package-private, so the shared instance is not the only possible one within this package.
     */
    TTransportManager() {
    }

    public static TTransportManager getTransportManager() {
        return SingletonHolder.getInstance();
    }

    /**
     * The instance is created on the first getTransportManager call. Java class initialization
     * makes that creation happen once, even across threads.
     */
    private static class SingletonHolder {
        private static final TTransportManager INSTANCE = new TTransportManager();

        public static TTransportManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Bundles a transport with the id of the channel it was built on. The bridge and
     * standard-service paths build it with a null transport on failure, so callers check the
     * transport field, not the object.
     */
    public static class TTransportExtended {
        public final Transport transport;

        public final String commID;

        public final String connInfo;

        public TTransportExtended(@NotNull Transport transport,
                @Nullable String commID, @Nullable String connInfo) {
            this.transport = transport;
            this.commID = commID;
            this.connInfo = connInfo;
        }

        public TTransportExtended(@NotNull Transport transport,
                @Nullable String commID) {
            this(transport, commID, null);
        }

        public String getChannel() {
            return commID;
        }
    }

    /**
     * Checks whether the transport implements {@link AuthenticationFeature}
     * and supports authentication.
     *
     * @param transport
     *            Transport to check for support.
     * @return True if authentication is supported.
     */
    protected static boolean isTransportAuthenticationSupported(
            Transport transport) {
        Log.debug(TAG, "isAuthenticationFeatureTransport" + " - " + "transport:" + transport);
        // Returns false for any transport that does not implement AuthenticationFeature, whatever
        // the transport can do itself.
        return (transport instanceof AuthenticationFeature
                && ((AuthenticationFeature) transport)
                        .isAuthenticationSupported());
    }

    public TInternalCommunicationChannelFactory[] getInternalChannels() {
        ArrayList<TCommunicationChannelFactory> result = doGetChannels(PlatformManager
                .getPlatformManager().getAllInternalChannels());
        if (result == null) {
            return null;
        }
        TInternalCommunicationChannelFactory[] channels = new TInternalCommunicationChannelFactory[result
                .size()];
        result.toArray(channels);
        return channels;
    }

    public TExternalCommunicationChannelFactory[] getExternalChannels() {
        ArrayList<TCommunicationChannelFactory> result = doGetChannels(PlatformManager
                .getPlatformManager().getAllExternalChannels());
        if (result == null) {
            return null;
        }
        TExternalCommunicationChannelFactory[] channels = new TExternalCommunicationChannelFactory[result
                .size()];
        result.toArray(channels);
        return channels;
    }

    public TInternalCommunicationChannelFactory getInternalChannel(
            String channel) {
        // No service description is passed, so the lookup is by channel id alone.
        return PlatformManager.getPlatformManager().getInternalChannel(null,
                channel);
    }

    public TExternalCommunicationChannelFactory getExternalChannel(
            String channel) {
        return PlatformManager.getPlatformManager()
                .getExternalChannel(channel);
    }

    public TTransportExtended getTransportWithChannel(
            @Nullable Device targetDevice, @NotNull Description d,
            @Nullable String channel,
            @Nullable String localMobileAppServicesHash, int connectTimeout,
            @Nullable ConnectionOptions options, @Nullable Set<String> excludedChannels)
                    throws TransportException {
        ConnectionInfo connectionInfo;

        // Set the source and destination devices of the connection.
        if (targetDevice != null && !WhisperLinkUtil.isLocalDevice(targetDevice)) {
            // Only ProtocolException falls back to a locally built ConnectionInfo. Any other
            // failure propagates, but the finally block still closes the registrar connection.
            Connection<Registrar.Iface, Registrar.Client> con = null;
            try {
                con = WhisperLinkUtil.getRegistrarConnection();
                connectionInfo = con.getClient()
                        .getConnectionInfo(targetDevice.getUuid());
            } catch (ProtocolException ex1) {
                Log.error(TAG, "Exception when trying to get ConnectionInfo "
                        + "from Registrar. Using the default device passed in. "
                        + "Exception :" + ex1.getMessage());
                connectionInfo = new ConnectionInfo();
                connectionInfo.setSource(WhisperLinkUtil.getLocalDevice(true));
                connectionInfo.setDestination(targetDevice);
            } finally {
                if (con != null) {
                    con.close();
                }
            }

            // Use the registrar's destination if it has routes for the
            // requested channel, else keep the passed in target device
            Device destinationDevice = connectionInfo.getDestination();
            // The registrar's destination replaces the caller's target only when it has routes and
            // can serve the request: any route if no channel was asked for, or a route for that
            // exact channel. Otherwise the caller's device is kept and written into
            // connectionInfo, so the standard-service path routes to the same device the caller
            // named.
            if (destinationDevice != null && destinationDevice.getRoutesSize() != 0 &&
                    (StringUtil.isEmpty(channel) || destinationDevice
                        .getRoutes().containsKey(channel))) {
                targetDevice = destinationDevice;
            } else {
                connectionInfo.setDestination(targetDevice);
            }
            // A direct connection route overrides whatever route the destination had for the
            // requested channel. It is stored under that channel key, so a later lookup by channel
            // id finds the override instead of the registrar's route.
            if(options != null && options.getDirectConnectionRoute() != null
                    && !StringUtil.isEmpty(channel)) {
                Device d1 = connectionInfo.getDestination();
                Route route = options.getDirectConnectionRoute();
                d1.putToRoutes(channel, route);
            }
        } else {
            // A null or local target gets a local-to-local ConnectionInfo. isLocalDevice then
            // sends the standard-service path to the internal transport.
            connectionInfo = new ConnectionInfo();
            connectionInfo.setSource(WhisperLinkUtil.getLocalDevice(true));
            connectionInfo.setDestination(connectionInfo.getSource());
        }

        TTransportExtended transport;
        // Bridge detection looks only at the service flags, so a bridge service always gets an
        // internal transport. The resolved connectionInfo and the requested channel are not used
        // on that path.
        if (isBridgeService(d)) {
            // Get the transport for bridge service
            Log.debug(TAG, String.format("Get transport for bridge service %s",
                    d.getSid()));
            transport = getTransportForBridgeService(targetDevice, d,
                    connectTimeout, excludedChannels);
        } else {
            // Get the transport for standard service
            transport = getTransportForStandardService(connectionInfo, d, channel,
                    localMobileAppServicesHash, connectTimeout,
                    options == null ? connectTimeout : options.getReadTimeout(), options, excludedChannels);
        }

        return transport;
    }

    /**
     * Returns the plain or the secure server transport of an external
     * channel.
     *
     * @param channel
     *            id of the external channel.
     * @param security
     *            flag for choosing between regular and secure server transport
     */
    private ServerTransport getDelegateExternalServerTransport(String channel, boolean security)
            throws TransportException {
        ServerTransport serverTransport;
        // A missing factory is an error here, not a null return.
        TExternalCommunicationChannelFactory factory = getExternalChannel(channel);
        if(factory == null) {
            throw new TransportException("Failed to get external communication factory for channel: " + channel);
        }

        if (security) {
            serverTransport = factory.getSecureServerTransport();
        } else {
            serverTransport = factory.getServerTransport();
        }

        return serverTransport;
    }

    public final ServerTransport getExternalServerTransport(String channel,
            boolean connectionRequestedSecure) throws TransportException {
        ServerTransport externalServerTransport = getDelegateExternalServerTransport(channel,
            connectionRequestedSecure);
        // The factory's plain or secure server transport may be null. That is reported as a
        // TransportException here rather than handed on.
        if(externalServerTransport == null) {
            throw new TransportException("Failed to get delegate external server transport for channel: " + channel);
        }

        ServerTransport transport = externalServerTransport;
        // A secure request never degrades to a plain transport. If SecureTransportFeature is
        // absent, this throws.
        if (connectionRequestedSecure) {

            if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {

                transport = PlatformManager
                        .getPlatformManager()
                        .getFeature(SecureTransportFeature.class)
                        .getSecureWhisperLinkServerTransport(externalServerTransport, null, channel, false, false);
            } else {
                throw new TransportException("Failed to get the external server transport");
            }
        } else {
            // Wrap the external transport with a WhisperLink server transport
            transport = new TWhisperLinkServerTransport(externalServerTransport, channel);
        }
        return transport;
    }

    public ServerTransport getInternalServerTransport(Description description,
            TInternalCommunicationChannelFactory channel, int connectionTimeout)
                    throws TransportException {

        ServerTransport serverTransport;
        // Bridge wrapping is applied only on the insecure path. A bridge service that requires
        // internal encryption gets an unwrapped secure transport here.
        if (WhisperLinkUtil.serviceRequiresInternalEncryption(description.security)) {
            // Create a secure transport
            serverTransport = channel.getSecureServerTransport(
                    description.sid,
                    (connectionTimeout < 0 ? 0 : connectionTimeout));
        } else {
            // Create an insecure transport
            serverTransport = channel.getServerTransport(description.sid,
                    (connectionTimeout >= 0 ? connectionTimeout : 0));
            // Wrap the internal transport with a Bridge transport if the
            // service is a bridges service
            if (isBridgeService(description)) {
                serverTransport = new TBridgeServerTransport(serverTransport);
            }
        }

        // Server transports that already layer WhisperLink (or the object cache) are returned as
        // they are, so they are never wrapped twice.
        if (!(serverTransport instanceof TLayeredServerTransport)
                && !(serverTransport instanceof TWpObjectCacheServerTransport)) {
            if (WhisperLinkUtil.connectionRequiresEncryption(description.getSecurity())) {

                if (!PlatformManager.getPlatformManager().isFeatureSupported(
                        SecureTransportFeature.class)) {
                    throw new TransportException("Secure Transport not supported");
                }

                // wrap the internal transport with a secure WhisperLink server transport.
                serverTransport = PlatformManager
                        .getPlatformManager()
                        .getFeature(SecureTransportFeature.class)
                        .getSecureWhisperLinkServerTransport(serverTransport,
                                null, channel.getCommunicationChannelId(), true, true);
            } else {

                // wrap the internal transport with a WhisperLink server transport.
                serverTransport = new TWhisperLinkServerTransport(serverTransport,
                        channel.getCommunicationChannelId(), true, true);
            }
        }

        return serverTransport;
    }

    public TTransportExtended getOpenTransport(String channel)
            throws TransportException {
        TExternalCommunicationChannelFactory factory = PlatformManager
                .getPlatformManager().getExternalChannel(channel);
        if (factory == null) {
            throw new TransportException(
                    "Could not find factory for channel :" + channel);
        }

        // Both timeouts are 0 here, unlike the caller-supplied timeouts used in
        // getExternalTransport.
        Transport transport = factory.getTransport(new TransportOptions.Builder()
                .connectTimeout(0).readTimeout(0).build());
        if (transport == null) {
            throw new TransportException(
                    "Could not create transport for channel :" + channel);
        }

        // The transport must be open before its local connection info can be read from the
        // factory.
        transport.open();
        String connInfo = factory.getLocalTransportConnInfo(transport);
        if (connInfo == null) {
            transport.close();
            throw new TransportException(
                    "Could not create connection info for channel :" + channel);
        }

        return new TTransportExtended(transport, channel, connInfo);
    }

    public Transport getTransport(String channel, String connInfo) throws TransportException {
        TExternalCommunicationChannelFactory factory = PlatformManager
                .getPlatformManager().getExternalChannel(channel);
        if (factory == null) {
            throw new TransportException(
                    "Could not find factory for channel :" + channel);
        }

        Route route = factory.parseRoute(connInfo);
        Log.debug(TAG,"Route obtained from channel :" + channel + " is :" + route);
        Transport transport = factory.getTransport(new TransportOptions.Builder()
                .connInfo(route).connectTimeout(0).readTimeout(0).build());
        if (transport == null) {
            throw new TransportException(
                    "Could not create transport for channel :" + channel);
        }

        return transport;
    }

    /**
     * Returns null, not an empty list, when the platform reports no channels. The public array
     * getters pass that null on. Every element must be a TCommunicationChannelFactory, or the cast
     * throws ClassCastException.
     */
    private ArrayList<TCommunicationChannelFactory> doGetChannels(
            Collection<?> srcChannels) {
        TCommunicationChannelFactory factory;
        ArrayList<TCommunicationChannelFactory> result = new ArrayList<TCommunicationChannelFactory>(
                srcChannels.size());
        if (srcChannels.size() > 0) {
            for (Object each : srcChannels) {
                factory = (TCommunicationChannelFactory) each;
                // Only discoverable factories are listed, so the result can be empty even when the
                // input is not.
                if (factory.isDiscoverable()) {
                    result.add(factory);
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    protected TTransportExtended getExternalTransport(Device device,
            String channel, final int connectTimeout, final int readTimeout,
            final boolean secure, Set<String> excludedChannels) throws TransportException {
        TTransportExtended transportExtended;
        // Every failure here returns null rather than throwing. getTransportForStandardService
        // turns that into an empty TTransportExtended.
        if (device == null || device.getRoutesSize() == 0) {
            Log.error(TAG,
                    "Unable to get external transport, device or routes is null, "
                            + "channel=" + channel);
            transportExtended = null;
        } else {
            TExternalCommunicationChannelFactory factory = getExternalChannelFactory(
                    device, channel, excludedChannels);
            if (factory == null) {
                Log.error(TAG, "Unable to get external transport, channel factory is null, "
                        + "channel=" + channel);
                transportExtended = null;
            } else {
                // The route is looked up by the chosen factory's id, not by the requested channel.
                // When no channel was given, the two differ.
                Route connInfo = device.getRoutes().get(
                        factory.getCommunicationChannelId());
                if (connInfo == null) {
                    Log.error(TAG,
                            "Unable to get external transport, route info null, "
                                    + "channel=" + channel);
                    transportExtended = null;
                } else {
                    Transport transport = null;
                    TransportOptions options;

                    // Create a secure transport
                    if (secure) {
                        // The secure and insecure options are built the same way: negative
                        // timeouts are clamped to 0 and only the factory method differs. The
                        // factory may still return null, and that is wrapped as is.
                        options = new TransportOptions.Builder()
                                .connInfo(connInfo)
                                .connectTimeout(
                                        (connectTimeout < 0 ? 0 : connectTimeout))
                                .readTimeout(readTimeout >= 0 ? readTimeout : 0)
                                .build();
                        transport = factory.getSecureTransport(options);
                    } else {
                        // Create an insecure transport
                        options = new TransportOptions.Builder()
                                .connInfo(connInfo)
                                .connectTimeout(
                                        (connectTimeout < 0 ? 0 : connectTimeout))
                                .readTimeout(readTimeout >= 0 ? readTimeout : 0)
                                .build();
                        transport = factory.getTransport(options);
                    }
                    transportExtended = new TTransportExtended(transport,
                            factory.getCommunicationChannelId());
                }
            }
        }
        return transportExtended;
    }

    protected TTransportExtended getInternalTransport(Description d,
            String channel, int connectionTimeout, Set<String> excludedChannels) {
        TTransportExtended transportExtended;
        TInternalCommunicationChannelFactory channelFactory =
                getInternalChannelFactory(d, channel, excludedChannels);
        if (channelFactory == null) {
            Log.error(TAG,
                    "Unable to get internal transport, channel factory is null");
            transportExtended = null;
        } else {
            Transport transport = null;
            if (WhisperLinkUtil.serviceRequiresInternalEncryption
                (d.getSecurity())) {
                // Create a secure transport
                transport = channelFactory.getSecureTransport
                    (d.getSid(), (connectionTimeout < 0 ? 0 :
                                  connectionTimeout));
            } else {
                // Create an insecure transport
                transport = channelFactory.getTransport
                    (d.getSid(), (connectionTimeout >= 0 ? connectionTimeout : 0));
            }
            transportExtended = new TTransportExtended(transport,
                    channelFactory.getCommunicationChannelId());
        }
        return transportExtended;
    }

    private boolean isBridgeService(@NotNull Description description) {
        return ThriftEnumBitFieldUtil.contains(description.getFlags(), Flags.REQUIRE_DEVICE)
                && ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.LOCAL);
    }

    private TTransportExtended getTransportForBridgeService
        (Device device, Description d, int connectTimeout,
         Set<String> excludedChannels) {
        // Just get the internal transport
        TTransportExtended internalTransport = getInternalTransport(d,
                null, connectTimeout, excludedChannels);

        if (internalTransport != null) {
            // Wrap the internal transport in a TBridgeTransport for the device
            TBridgeTransport bridgeTransport = new TBridgeTransport(
                    internalTransport.transport, device);
            return new TTransportExtended(bridgeTransport,
                    internalTransport.commID);
        } else {
            // Failure yields a wrapper with null transport and null commID, not null.
            return new TTransportExtended(null, null);
        }
    }

    /**
     * Returns the transport needed to communicate with a standard service.
     *
     * @param info
     *            Connection information.
     * @param d
     *            Service descriptor.
     * @param channel
     *            Channel requested. Can be null.
     * @param localMobileAppServicesHash
     *            Hash of the local service's name for bi-directional
     *            communication.
     * @param connectTimeout
     *            Connection timeout.
     * @param readTimeout
     *            Read timeout.
     * @param options
     *            Whisperlink Connection options.
     * @return The transport information containing the commId and the transport.
     * @throws TransportException
     */
    @Nullable
    private TTransportExtended getTransportForStandardService
        (@Nullable ConnectionInfo info, @NotNull Description d, @Nullable String channel,
         @Nullable String localMobileAppServicesHash, int connectTimeout, int readTimeout,
         @Nullable ConnectionOptions options, @Nullable Set<String> excludedChannels)
            throws TransportException {

        // Get the raw TTransport object and the commID
        TTransportExtended transportExtended = null;
        String associatedTransportId = null;
        Device destinationDevice = info.getDestination();
        // isSecure is set only on the remote path. Local (internal) transports are therefore
        // always wrapped with the plain TWhisperLinkTransport.
        boolean isSecure = false;
        if (isLocalDevice(destinationDevice)) {
            Log.debug(TAG, String.format("Get transport for local device %s",
                    d.getSid()));
            // Get the local transport (internal transport)
            transportExtended = getInternalTransport(d, channel,
                    connectTimeout, excludedChannels);
        }
        else {
            Log.debug(TAG, String.format("Get transport for remote device %s",
                    d.getSid() + "; channel:" + channel));
            // Get the external transport
            isSecure = WhisperLinkUtil.connectionRequiresEncryption(d.getSecurity());
            transportExtended = getExternalTransport(
                     destinationDevice, channel, connectTimeout,
                     readTimeout, isSecure,
                     excludedChannels);
            // A data channel is resolved only for remote connections that actually produced a
            // transport. Local connections always pass a null associatedTransportId.
            if(transportExtended != null) {
                //Determine if the external transport uses a data channel
                associatedTransportId = extractAssociatedTransportId(options);
            }
        }

        // On failure this returns a wrapper with a null transport and the requested channel, never
        // null. Callers must check the transport field.
        if (transportExtended == null) {
            return new TTransportExtended(null, channel);
        }
        else {
            // Get the connection metadata of the source's route on this channel
            String connectionMetadata = null;
            // commID may name an internal channel. In that case no external factory exists and
            // connectionMetadata stays null.
            TExternalCommunicationChannelFactory extFactory = getPlatformManager().getExternalChannel(
                    transportExtended.commID);
            Device source = info.getSource();
            // Metadata comes from the source's own route on the chosen channel. It stays null when
            // the source has no routes or no route for that channel.
            if(extFactory != null && source != null && source.getRoutesSize() > 0 &&
                    source.getRoutes().containsKey(transportExtended.commID)) {
                connectionMetadata = extFactory.getConnectionMetadata(source.getRoutes().get(transportExtended.commID));
            }

            // Wrap the transport with a whisperlink transport
            // - Only wrap if the channel's transport does not already
            // implement a WhisperLink transport
            // - Use the secure whisperlink transport only when the
            // connection requires encryption and secure transport is
            // supported
            Transport transportz = transportExtended.transport;
            // Transports that already layer WhisperLink, or come from the object cache, skip
            // wrapping, and the direct-app request flag is then not set.
            if (transportz != null && shouldWrapTransport(transportExtended.transport)) {
                // Unlike the server side, a missing SecureTransportFeature does not fail here. The
                // client quietly gets the plain WhisperLink wrapper even when isSecure is true.
                if (PlatformManager.getPlatformManager().isFeatureSupported(
                        SecureTransportFeature.class) && isSecure) {
                    transportz = PlatformManager
                            .getPlatformManager()
                            .getFeature(SecureTransportFeature.class)
                            .getSecureWhisperLinkTransport(transportz,
                                    associatedTransportId,
                                    d, source, destinationDevice,
                                    transportExtended.commID, localMobileAppServicesHash,
                                    info.getSourceServicesHash(),
                                    info.getConnectionInfoVersion(),
                                    connectionMetadata, source.getAccountHint(),
                                    WhisperLinkUtil.getAmazonDeviceType(source));
                } else {
                    transportz = new TWhisperLinkTransport(transportz,
                            associatedTransportId,
                            d, source, destinationDevice,
                            transportExtended.commID, localMobileAppServicesHash,
                            info.getSourceServicesHash(),
                            info.getConnectionInfoVersion(),
                            connectionMetadata, source.getAccountHint(),
                            WhisperLinkUtil.getAmazonDeviceType(source));
                }

                // The cast requires the secure wrapper, when used, to also be a
                // TWhisperLinkTransport. Otherwise this throws ClassCastException.
                if (options != null && options.isDirectAppConnectionRequested()) {
                    ((TWhisperLinkTransport) transportz).setDirectAppConnectionRequest(true);
                }
            }

            return new TTransportExtended(transportz,
                    transportExtended.commID);
        }
    }

    /**
     * A null destination counts as local, so the connection goes over an internal transport.
     */
    private boolean isLocalDevice(@Nullable Device device) {
        return device == null || WhisperLinkUtil.isLocalDevice(device);
    }

    @Nullable
    private String extractAssociatedTransportId(
            @Nullable ConnectionOptions connectionOptions)  {
        //If requested proceed, else return null
        String associatedTransportId = null;
        if(connectionOptions != null && connectionOptions.isDataChannelRequested()) {
            //Get filtered external channel factory
            TExternalCommunicationChannelFactory associatedExternalFactory =
                    getFilteredExternalChannelFactory(connectionOptions.getDataChannelFilter());
            Log.debug(TAG,"AssociatedFactory obtained :" + associatedExternalFactory);

            //If factory found, extract its id
            if(associatedExternalFactory != null) {
                // Only the channel id is passed on. The data channel's transport is not created
                // here.
                associatedTransportId = associatedExternalFactory.getCommunicationChannelId();
            }
            Log.debug(TAG, "Associated Id obtained :" + associatedTransportId);
        }

        return associatedTransportId;
    }

    /**
     * Checks whether a new WL wrapper Transport needs to be created or not.
     */
    private boolean shouldWrapTransport(@NotNull Transport transport) {
        return !(transport instanceof TLayeredTransport) &&
               !(transport instanceof TWpObjectCacheTransport);
    }

    /**
     * Returns the applicable {@link TInternalCommunicationChannelFactory}: the factory for the given
     * {@code channel} (or the default internal channel), else the first of the ordered internal
     * channel factories that are not excluded.
     */
    TInternalCommunicationChannelFactory getInternalChannelFactory(Description description, String channel, Set<String> excludedChannels) {
        // The explicit or default channel is tried first, and excludedChannels are not applied to
        // it. Exclusion only filters the fallback list.
        TInternalCommunicationChannelFactory factory = getInternalChannelFactoryWithChannel(description, channel);

        if (factory == null) {
            // The fallback takes the smallest factory in natural order. The factories must
            // therefore be Comparable, and two that compare equal collapse into one TreeSet entry.
            Set<TInternalCommunicationChannelFactory> factories = getOrderedInternalChannelFactories(excludedChannels);
            Iterator<TInternalCommunicationChannelFactory> iterator =
                    factories.iterator();

            if (iterator.hasNext()) {
                factory = iterator.next();
            }
        }

        return factory;
    }

    /**
     * Returns the {@link TInternalCommunicationChannelFactory} matching the provided {@code channel}.  If one is not provided, the default
     * channel is used.
     */
    TInternalCommunicationChannelFactory getInternalChannelFactoryWithChannel(Description description, String channel) {
        if (StringUtil.isEmpty(channel)) {
            channel = getDefaultInternalChannel();
        }

        return getPlatformManager().getInternalChannel(description, channel);
    }

    /**
     * Returns all discoverable {@link TInternalCommunicationChannelFactory}s that are NOT listed in the provided {@code excludedChannels},
     * in the factories' natural order.
     *
     * @param excludedChannels an optional Set of IDs for channels that should NOT be returned
     */
    Set<TInternalCommunicationChannelFactory> getOrderedInternalChannelFactories(Set<String> excludedChannels) {
        final Set<TInternalCommunicationChannelFactory> factories = new TreeSet<TInternalCommunicationChannelFactory>();

        // Null and non-discoverable factories are skipped, as are excluded ones.
        for (TInternalCommunicationChannelFactory channelFactory : getPlatformManager().getAllInternalChannels()) {
            if (isValidInternalChannel
                    (channelFactory, excludedChannels)) {
                factories.add(channelFactory);
            }
        }

        return factories;
    }

    private String getDefaultInternalChannel() {
        return PlatformManager.getPlatformManager().getDefaultInternalChannel();
    }

    /**
     * Returns the applicable {@link TExternalCommunicationChannelFactory}: the factory for the given
     * {@code channel} if one is given, else the first of the ordered external channel factories
     * for the device.
     *
     * @param targetDevice
     *            {@link com.amazon.whisperlink.service.Device} being targeted. If
     *            {@code null}, {@code null} is returned.
     * @param channel
     *            User-preferred channel. Passing {@code null} will NOT error
     *            out, but will instead select the first ordered match.
     */
    TExternalCommunicationChannelFactory getExternalChannelFactory(Device targetDevice, String channel,  Set<String> excludedChannels) {
        TExternalCommunicationChannelFactory factory = null;

        if (targetDevice != null) {
            // A named channel bypasses both the readiness check and excludedChannels. It only
            // requires the device to have a route for it.
            if (!StringUtil.isEmpty(channel)) {
                factory = getExternalChannelFactoryWithChannel(targetDevice, channel);
            } else {
                // With no channel, the lowest-ordered ready, non-excluded factory that has a route
                // wins. An empty set leaves factory null.
                Set<TExternalCommunicationChannelFactory> factories = getOrderedExternalChannelFactories(targetDevice, excludedChannels);
                Iterator<TExternalCommunicationChannelFactory> iterator =
                        factories.iterator();
                if (iterator.hasNext()) {
                    factory = iterator.next();
                }
            }
        }

        return factory;
    }

    /**
     * Returns the {@link TExternalCommunicationChannelFactory} for the provided {@code  channel} assuming the {@link Device} provided in
     * {@code targetDevice} has a route for {@code channel}.
     * <p>
     * The {@code channel} must be provided.
     */
    TExternalCommunicationChannelFactory getExternalChannelFactoryWithChannel(Device targetDevice, String channel) {
        TExternalCommunicationChannelFactory factory = null;

        // An empty channel or a device without a route for it yields null. The factory lookup
        // happens only after the route check passes.
        if (!StringUtil.isEmpty(channel) && isChannelAvailableInDevice(targetDevice, channel)) {
            Log.debug(TAG, "Getting external transport for channel:" + channel);
            factory = getPlatformManager().getExternalChannel(channel);
        }

        return factory;
    }

    /**
     * Returns all valid {@link TExternalCommunicationChannelFactory}s for the routes of the provided {@link Device} that are NOT listed
     * in the provided {@code excludedChannels}, in the factories' natural order.
     *
     * @param excludedChannels an optional Set of IDs for channels that should NOT be returned
     */
    Set<TExternalCommunicationChannelFactory> getOrderedExternalChannelFactories(Device targetDevice, Set<String> excludedChannels) {
        final Set<TExternalCommunicationChannelFactory> factories = new TreeSet<TExternalCommunicationChannelFactory>();

        if (targetDevice != null && targetDevice.getRoutesSize() != 0) {
            // Route keys with no registered factory yield null here, and isValidExternalChannel
            // rejects them.
            for (String channel : targetDevice.getRoutes().keySet()) {
                TExternalCommunicationChannelFactory factory = getPlatformManager().getExternalChannel(channel);
                Log.debug(TAG, "Getting external transport for channel:" + channel  +
                        ": Channel connected? :" + (factory == null ? false : factory.isChannelReady()) +
                        ": ext channel :" + factory);
                if (isValidExternalChannel(targetDevice, factory, excludedChannels)) {
                    factories.add(factory);
                }
            }
        }

        return factories;
    }

    /**
     * Returns whether the provided {@code targetDevice} has a route for {@code channel}.
     */
    private boolean isChannelAvailableInDevice(Device targetDevice, String channel) {
        return targetDevice != null && targetDevice.getRoutesSize() != 0 && targetDevice.getRoutes().containsKey(channel);
    }

    /**
     * Returns whether the provided {@link TInternalCommunicationChannelFactory} is acceptable for use based on discoverability and
     * excluded channels.
     *
     * @param excludedChannels an optional Set of IDs for channels that should NOT be returned
     */
    private boolean isValidInternalChannel(TInternalCommunicationChannelFactory internalChannelFactory, Set<String> excludedChannels) {
        return (internalChannelFactory != null)
                && (internalChannelFactory.isDiscoverable())
                && (!isChannelExcluded(internalChannelFactory, excludedChannels));
    }

    /**
     * Returns whether the provided {@link TExternalCommunicationChannelFactory} is acceptable for use with the {@code targetDevice}
     * based on channel readiness, the device's routes, and excluded channels.
     *
     * @param excludedChannels an optional Set of IDs for channels that should NOT be returned
     */
    private boolean isValidExternalChannel(Device targetDevice, TExternalCommunicationChannelFactory externalChannelFactory, Set<String> excludedChannels) {
        return (externalChannelFactory != null)
                && (externalChannelFactory.isChannelReady())
                && (!isChannelExcluded(externalChannelFactory, excludedChannels))
                && (hasValidRoute(targetDevice, externalChannelFactory));
    }

    /**
     * Returns whether {@code factory} should be excluded, that is whether its ID appears inside {@code excludedChannels}.
     *
     * @param excludedChannels Set of IDs for channels that should NOT be returned
     */
    private static boolean isChannelExcluded(TCommunicationChannelFactory factory, Set<String> excludedChannels) {
        // A null exclusion set excludes nothing.
        return (excludedChannels != null) && (excludedChannels.contains(factory.getCommunicationChannelId()));
    }

    /**
     * Returns {@code true} if {@code targetDevice} contains a {@link Route} that matches {@code externalChannelFactory}, {@code false}
     * otherwise.
     */
    private boolean hasValidRoute(Device targetDevice, TExternalCommunicationChannelFactory externalChannelFactory) {
        // This requires a non-null route value, which is stricter than containsKey on the routes
        // map.
        return (externalChannelFactory != null) && (targetDevice.getRoutes().get(externalChannelFactory.getCommunicationChannelId()) != null);
    }

    private TExternalCommunicationChannelFactory getFilteredExternalChannelFactory(
            TransportFeatures.TransportFeaturesFilter filter) {
        // With no filter, no data channel is associated and the transport is wrapped without one.
        if(filter == null) {
            Log.info(TAG, "Filter is null");
            return null;
        }

        TreeSet<TExternalCommunicationChannelFactory> satisfyingExternalFactories =
                new TreeSet<TExternalCommunicationChannelFactory>();

        for (TExternalCommunicationChannelFactory channelFactory : PlatformManager.getPlatformManager()
                .getAllExternalChannels()) {
            Log.info(TAG,"Looking at channel :" +
                    (channelFactory != null ? channelFactory.getCommunicationChannelId() : "No id"));
            if (channelFactory != null && channelFactory.getTransportFeatures() != null &&
                    channelFactory.getTransportFeatures().satisfiesFilter(filter)) {
                satisfyingExternalFactories.add(channelFactory);
            }
        }
        Log.debug(TAG, "Associated channels size=" + satisfyingExternalFactories.size());

        // The first satisfying factory in natural order is chosen. Readiness and the target
        // device's routes are not checked for this data channel.
        return satisfyingExternalFactories.size() > 0 ?
                satisfyingExternalFactories.iterator().next() : null;
    }

    /**
     * Only the methods that call this accessor go through it; the others call
     * PlatformManager.getPlatformManager() directly.
     */
    PlatformManager getPlatformManager() {
        return PlatformManager.getPlatformManager();
    }
}
