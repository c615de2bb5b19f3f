package com.amazon.whisperlink.util;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.feature.DataExporterFactory;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.datatransfer.DataReaderFactory;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkHTTPRequestHeaderProtocol;
import com.amazon.whisperlink.transport.TWhisperLinkHTTPResponseHeaderProtocol;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ProtocolException;
import unnamed.BinaryProtocol;
import unnamed.CompactProtocol;
import unnamed.JsonProtocol;
import unnamed.Protocol;
import unnamed.SimpleJsonProtocol;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * A class with assorted WhisperLink utility methods
 */
public class WhisperLinkUtil {
    private static final String TAG = "WhisperLinkUtil";
    @Deprecated
    public static final String WHISPERLINK_START_ACTION = "com.amzn.startWhisperlink";
    /**
     * Name of the binary protocol; getDefaultProtocol builds the same protocol.
     */
    public static final String DEFAULT_PROTOCOL = "bp";
    public static final String DEFAULT_HEADER_INPUT_PROTOCOL = "hqp";
    public static final String DEFAULT_HEADER_OUTPUT_PROTOCOL = "hrp";
    private static final int DEFAULT_MAX_THREADS = 10;

    public static final String ACTIVITYVIEW_INTENT_ACTION = "com.amazon.whisperlink.intent.action.CONTROL";
    public static final String ACTIVITYVIEW_ACTKEY_TAG = "activityKey";
    public static final String ACTIVITYVIEW_UUID_TAG = "uuid";

    public static final String IOS_CALLBACK_PREFIX = "cb_";
    public static final String CALLBACK_PREFIX = "wlink_cb_";
    public static final String CALLBACK_DELIMITER = "_";

    public static final String REQIRED_DATA_PREFIX = "req-";

    /**
     * Key for Tcomm device serial.
     */
    public static final String TCOMM_DEVICE_SERIAL = "tcommDeviceSerial";

    /**
     * Separates publisher id and activity id in a WPEN id. A publisher id that contains this
     * string does not split back correctly.
     */
    private static final String WPEN_ID_DELIMITER = "##amzn_wplay##";

    // Max length of AppData.
    private static final int APP_DATA_MAX_LENGTH = 1024;

    /** Identifier of the StateProvider service. */
    private static final String STATE_PROVIDER_IDENTIFIER = "amzn.state";

    /** Default human readable name for Device State Provider service. */
    private static final String STATE_PROVIDER_SHORT_IDENTIFIER = "StateProvider";

    /** Version for device state provider. */
    private static final short STATE_PROVIDER_VERSION = 1;
    /** The oldest supported device state provider version in this implementation. */
    private static final short STATE_PROVIDER_MIN_SUPPORTED_VERSION = 1;

    /**
     * The service enabled tag in Device Capabilities to indicate whether the Dial server binding is created. Used for
     * Discovery.
     */
    public static final String DIAL_SERVER_ENABLED_TAG = "wp.property.dial.server_enabled";

    /**
     * The service details tag in Device Capabilities to indicate the details of Dial server. Used for discovery.
     */
    public static final String DIAL_SERVER_DETAILS_TAG = "wp.property.dial.server";

    /**
     * The service details tag in Device Capabilities to indicate whether the Dial server discovery is enabled or not.
     */
    public static final String DIAL_SERVER_DETAILS_ENABLED_TAG = "enabled";

    /** Device Properties namspace reserved keys. */
    public static final String DEVICE_NAME_TAG = "name";
    public static final String DEVICE_TAG = "device";
    public static final String SERVICE_TAG = "service";
    public static final String SERVICES_TAG = "wp.property.core.services";
    public static final String EXPLORER_TAG = "explorer";
    public static final String EXPLORERS_TAG = "wp.property.core.explorers";
    public static final String CHANNEL_TAG = "channel";
    public static final String EXTERNAL_CHANNELS_TAG = "wp.property.channels.external";
    public static final String INTERNAL_CHANNELS_TAG = "wp.property.channels.internal";
    public static final String CONFIG_TAG = "config";
    public static final String CAN_SLEEP_TAG = "wp.property.can_sleep";

    // Verified Service Id
    public static final String VERIFIED_SID = "sid";

    /**
     * Value that indicates Amazon signing key should be used when signing advertised services.
     */
    public static final String USE_AMAZON_APP_KEY = "aa";

    /**
     * Value that indicates self service signing key should be used.
     */
    public static final String USE_SERVICE_SIGNING_KEY = "ss";

    /**
     * Returns a connected connection to the Registrar.
     * 
     * @throws WPTException
     */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() throws WPTException {
        return getRegistrarConnection(true);
    }

    /**
     * Returns a connection to the Registrar.
     * 
     * @param open whether the connection should be connected before it is returned
     * @throws WPTException
     */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection(boolean open)
            throws WPTException {
        Connection<Registrar.Iface, Registrar.Client> connection = new Connection<Registrar.Iface, Registrar.Client>(
                getRegistrarServiceDescription(), new Registrar.Client.Factory());

        // With open false, the connection is returned unconnected and the caller has to connect
        // it.
        if (open) {
            connection.connect();
        }
        return connection;
    }

    public static Connection<DeviceManager.Iface, DeviceManager.Client> getDeviceManagerServiceConnection(Device device) {
        return new Connection<DeviceManager.Iface, DeviceManager.Client>(device, getDeviceManagerServiceDescription(),
                new DeviceManager.Client.Factory());
    }

    /**
     * Removes a device callback from the Registrar.
     * 
     * @param deviceCallback the callback to remove
     */
    public static void removeRegistrarCallback(DeviceCallback deviceCallback) throws WPTException {
        Log.debug(TAG, "removing registrar callback");
        Connection<Registrar.Iface, Registrar.Client> connection = new Connection<Registrar.Iface, Registrar.Client>(
                getRegistrarServiceDescription(), new Registrar.Client.Factory());
        try {
            Registrar.Iface registrar = connection.connect();
            Log.debug(TAG, "connected to registrar");
            registrar.removeRegistrarListener(deviceCallback);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Add callback for the device when the device comes up or down.
     * 
     * @param callback the device listener to register with the registrar
     * @throws ProtocolException
     */
    public static void addRegistrarCallback(DeviceCallback callback) throws ProtocolException {
        addRegistrarCallback(callback, null);
    }

    /**
     * Add callback for the device when the device comes up or down.
     * 
     * @param callback the device listener to register with the registrar
     * @param handler if provided, handler is notified after a connection is established
     * @throws ProtocolException
     */
    public static void addRegistrarCallback(DeviceCallback callback,
            Connection.ConnectCompleteHandler<Registrar.Iface> handler) throws ProtocolException {
        Connection<Registrar.Iface, Registrar.Client> connection = getRegistrarConnection();
        try {
            Registrar.Iface registrar = connection.getClient();
            registrar.addRegistrarListener(callback);
            // The handler is called with the client before the finally block closes the
            // connection.
            if (handler != null)
                handler.connectSuccess(connection.getClient());
        } finally {
            connection.close();
        }
    }

    /**
     * Returns a TCommunicationChannelFactory for internal channel.
     * 
     * @return the default internal channel, or the first internal channel if the default one is not available.
     * @throws TransportException if no internal channel is available
     */
    public static TCommunicationChannelFactory getInternalCommChannelFactory() throws TransportException {
        String name = PlatformManager.getPlatformManager().getDefaultInternalChannel();
        TInternalCommunicationChannelFactory factory = TTransportManager.getTransportManager().getInternalChannel(name);
        // If the platform's default internal channel is not registered, this falls back to the
        // first registered internal channel. It throws only when no internal channel is registered
        // at all.
        if (factory == null) {
            TInternalCommunicationChannelFactory[] factories = TTransportManager.getTransportManager()
                    .getInternalChannels();

            if (factories == null || factories.length == 0) {
                throw new TransportException("No transport found");
            }
            factory = factories[0];
        }

        return factory;
    }

    /**
     * Check if the serviceId is contained in the list of descriptions
     * 
     * @param services
     * @param serviceId
     * @return true if the serviceId is contained in the list, false otherwise
     */
    public static boolean containsService(List<Description> services, String serviceId) {
        if (services != null) {
            for (Description service : services) {
                // This is a substring match, not an equality check: serviceId "dmgr" matches sid
                // "amzn.dmgr". A null or empty list gives false.
                if (service.sid.contains(serviceId)) {
                    Log.debug(TAG, "service id=" + service.sid);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method that determines whether the device provided is the local device.
     * 
     * @param aDevice The device to be tested.
     * @return {@code true} if it is the local device. {@code false} otherwise.
     */
    public static boolean isLocalDevice(Device aDevice) {
        PlatformManager pm = PlatformManager.getPlatform();
        // Gives false when there is no platform.
        return (pm != null) ? (pm.isLocalDevice(aDevice)) : false;
    }

    /**
     * Method that determines whether the device provided is the local device representing the device UUID.
     * 
     * @param aUUID The device uuid to be tested.
     * @return {@code true} if it is the local device represented by the UUID. {@code false} otherwise.
     */
    public static boolean isLocalDevice(String aUUID) {
        // An empty UUID is never local. Otherwise the result is false when no platform manager
        // exists, because the local UUID is then null.
        if (StringUtil.isEmpty(aUUID)) {
            return false;
        }

        return aUUID.equals(getLocalDeviceUUID());
    }

    /**
     * Retrieve the local device object.
     * 
     * @param getCachedDevice passed on to the platform manager.
     * @return The device object, or {@code null} if there is no platform manager.
     */
    public static Device getLocalDevice(boolean getCachedDevice) {
        PlatformManager pm = PlatformManager.getPlatformManager();
        // Gives null when there is no platform manager.
        return (pm != null) ? pm.getLocalDevice(getCachedDevice) : null;
    }

    /**
     * Retrieve the local device's UUID.
     * 
     * @return The device uuid
     */
    public static String getLocalDeviceUUID() {
        PlatformManager pm = PlatformManager.getPlatformManager();
        return (pm != null) ? pm.getLocalDeviceUUID() : null;
    }

    /**
     * Retrieve a device from UUID
     */
    public static Device getDevice(String aDeviceUUID) {
        // Returns null for an empty UUID and when the Registrar call fails. The failure is only
        // logged and is not passed to the caller.
        Device device = null;
        if (!StringUtil.isEmpty(aDeviceUUID)) {
            Connection<Registrar.Iface, Registrar.Client> connection = null;
            try {
                connection = getRegistrarConnection();
                device = getDevice(aDeviceUUID, connection.getClient());
            } catch (ProtocolException e) {
                Log.warning(TAG, "Cannot obtain device object from Registrar, uuid=" + aDeviceUUID);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        return device;
    }

    static Device getDevice(String aDeviceUUID, Registrar.Iface regClient) throws ProtocolException {
        return regClient.getDevice(aDeviceUUID);
    }

    /**
     * Registers a consumer in the Registrar.
     * 
     * @param consumerName - Name for the consumer
     */
    public static void whisperlinkConsumerInit(String consumerName) {
        // An empty name is ignored, and Registrar failures are only logged.
        if (!StringUtil.isEmpty(consumerName)) {
            Connection<Registrar.Iface, Registrar.Client> connection = null;
            try {
                connection = getRegistrarConnection();
                connection.getClient().whisperlinkConsumerInit(consumerName);
            } catch (ProtocolException e) {
                Log.error(TAG, "Exception when initializing whisperlink consumer :" + consumerName, e);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    /**
     * Obtain registrar description, used for constructing connection objects
     * 
     * @return the registrar's service description
     */
    public static Description getRegistrarServiceDescription() {
        // A new Description is built on every call, so a caller can change the returned object
        // without affecting other callers.
        Description regDesc = new Description();
        regDesc.sid = "amzn.reg";
        regDesc.accessLevel = 3;
        regDesc.version = 1;
        return regDesc;
    }

    /**
     * Get ID for the device manager service.
     */
    public static String getDeviceManagerServiceId() {
        // Must stay the same as the sid in getDeviceManagerServiceDescription, which
        // isDeviceManagerService compares against.
        return "amzn.dmgr";
    }

    /**
     * Obtain device manager description, used for construcing connection to core service.
     * 
     * @return the device manager's service description
     */
    public static Description getDeviceManagerServiceDescription() {
        Description deviceManagerDesc = new Description();
        deviceManagerDesc.sid = "amzn.dmgr";
        deviceManagerDesc.accessLevel = AccessLevel.ALL.getValue();
        // Version and minimum supported version are both 2, so only version 2 of the device
        // manager is described as compatible.
        deviceManagerDesc.setVersion((short) 2);
        deviceManagerDesc.setMinSupportedVersion((short) 2);
        return deviceManagerDesc;
    }

    /**
     * Obtain the Device State Provider service description object.
     */
    public static Description getStateProviderServiceDescription() {
        Description serviceDesc = new Description();
        serviceDesc.setSid(STATE_PROVIDER_IDENTIFIER).setFriendlyName(STATE_PROVIDER_SHORT_IDENTIFIER);
        serviceDesc.accessLevel = AccessLevel.LOCAL.getValue();
        serviceDesc.setVersion(STATE_PROVIDER_VERSION).setMinSupportedVersion(STATE_PROVIDER_MIN_SUPPORTED_VERSION);
        return serviceDesc;
    }

    /**
     * Helper method to pick up UTF8 String from a byte array.
     * 
     * @param byteArray The input byte array.
     * @return A valid string.
     */
    public static String newUTF8String(byte[] byteArray) {
        try {
            // Every Java platform is required to support UTF-8, so the checked exception is
            // wrapped as unchecked instead of being passed to callers.
            return new String(byteArray, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Helper method to get bytes from a string.
     * 
     * @param inputStr The input string.
     * @return A byte array.
     */
    public static byte[] getBytes(String inputStr) {
        try {
            return inputStr.getBytes("UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Utility function that attempts to extract the calling device from the thrift transport.
     * 
     * @param transport Transport of the incoming service request; must be a TWhisperLinkTransport instance.
     * @return The calling device with friendly name and UUID set. If not available then returns {@code null}.
     */
    public static Device getRequestingDevice(Transport transport) {
        Device requestingDevice = null;
        // Only the friendly name and UUID are filled in. Transports that are not
        // TWhisperLinkTransport yield null.
        if (transport != null && transport instanceof TWhisperLinkTransport) {
            requestingDevice = new Device();
            requestingDevice.friendlyName = ((TWhisperLinkTransport) transport).getFriendlyName();
            requestingDevice.uuid = ((TWhisperLinkTransport) transport).getUUID();
        }
        return requestingDevice;
    }

    /**
     * Method that determines whether a service requires device connection information to connect to the service.
     * 
     * @param serviceFlags The Description flags bit field corresponding to the service.
     * @return {@code true} if the service description flags bit field indicates that device connection information is
     *         required. {@code false} otherwise.
     * @see Flags
     */
    public static boolean serviceRequiresConnInfo(int serviceFlags) {
        return ThriftEnumBitFieldUtil.contains(serviceFlags, Flags.REQUIRE_DEVICE_CONN_INFO);
    }

    /**
     * Create a WPServer with default settings
     *
     * @param serverLabel name of WPServer
     * @param processors array of WP processors
     * @param maxWorkerThreads maximum number of worker threads
     * @return the WP server
     */
    public static WPServer createDefaultServer(String serverLabel, WPProcessor[] processors, int maxWorkerThreads) {
        return createDefaultServer(serverLabel, processors, maxWorkerThreads, null);
    }

    /**
     * Create a WPServer with default settings
     *
     * @param serverLabel name of WPServer
     * @param processors array of WP processors
     * @return the WP server
     */
    public static WPServer createDefaultServer(String serverLabel, WPProcessor[] processors) {
        // These overloads fill in the defaults: DEFAULT_MAX_THREADS (10) worker threads, a null
        // name and a null DataReaderFactory.
        return createDefaultServer(serverLabel, processors, DEFAULT_MAX_THREADS, null);
    }

    /**
     * Create a WPServer with default settings
     *
     * @param processors array of WP processors
     * @return the WP server
     */
    public static WPServer createDefaultServer(WPProcessor[] processors) {
        return createDefaultServer(null, processors, DEFAULT_MAX_THREADS, null);
    }

    /**
     * Create a WPServer with default settings
     *
     * @param processors array of WP processors
     * @param maxWorkerThreads maximum number of worker threads
     * @return the WP server
     */
    public static WPServer createDefaultServer(WPProcessor[] processors, int maxWorkerThreads) {
        return createDefaultServer(null, processors, maxWorkerThreads, null);
    }

    /**
     * Create a WPServer with default settings
     * 
     * @param serverLabel name of WPServer
     * @param processors array of WP processors
     * @param maxWorkerThreads maximum number of worker threads
     * @param dataReaderFactory DataReaderFactory passed to the data exporter service
     * @return the WP server
     */
    public static WPServer createDefaultServer(String serverLabel, WPProcessor[] processors, int maxWorkerThreads,
            DataReaderFactory dataReaderFactory) {
        WPServer.Args args = buildDefaultServerArgs(serverLabel, processors, maxWorkerThreads, dataReaderFactory);
        return new WPServer(args);
    }

    /**
     * Generates a default WPServer.Args with parameters:
     * <ul>
     * <li>Processors the server will use,</li>
     * <li>Max allowed worker threads,</li>
     * <li>Name tag</li>
     * </ul>
     * 
     * @param name identifier for differentiating between different WPServers used in an application
     * @param processors the processors the server will use
     * @param maxWorkerThreads the maximum number of threads to allow
     * @param dataReaderFactory factory passed to the data exporter service, if that feature is supported
     * @return WPServer.Args object that can be used to create a WPServer
     */
    public static WPServer.Args buildDefaultServerArgs(String name, WPProcessor[] processors, int maxWorkerThreads,
            DataReaderFactory dataReaderFactory) {
        List<WPProcessor> args = new ArrayList<WPProcessor>();
        // Null entries are skipped when the server's processor list is built. The data exporter
        // below is still given the original array, nulls included, and is appended after all other
        // processors.
        for (WPProcessor processor : processors) {
            if (processor != null) {
                args.add(processor);
                Log.info(TAG, "Adding processor to WPServer :" + processor + ": is data provider :"
                    + processor.isDataProvider());
            }
        }
        // The exporter processor is added only when the platform supports DataExporterFactory and
        // the factory returns a non-null processor.
        if (PlatformManager.getPlatformManager().isFeatureSupported(DataExporterFactory.class)) {
            WPProcessor dataExporter = PlatformManager.getPlatformManager().getFeature(DataExporterFactory.class)
                    .buildExporterService(processors, dataReaderFactory);
            if (dataExporter != null) {
                args.add(dataExporter);
            }
        }
        WPServer.Args wpArgs = new WPServer.Args(args).maxWorkerThreads(maxWorkerThreads);
        wpArgs.name(name);
        return wpArgs;
    }

    /**
     * Generates a default WPServer.Args with parameters:
     * <ul>
     * <li>Processors the server will use,</li>
     * <li>Default max worker threads,</li>
     * <li>Name tag</li>
     * </ul>
     * 
     * @param name identifier for differentiating between different WPServers used in an application
     * @param processors the processors the server will use
     * @return WPServer.Args object that can be used to create a WPServer
     */
    public static WPServer.Args buildDefaultServerArgs(String name, WPProcessor[] processors) {
        return buildDefaultServerArgs(name, processors, DEFAULT_MAX_THREADS, null);
    }

    public static String getWPENId(String publisherId, String activityId) {
        if (publisherId == null) {
            return null;
        }

        String wpenId;
        if (activityId == null) {
            wpenId = publisherId;
        } else {
            // Composite id is publisher + delimiter + activity; getActivityKeyFromWPENId relies on
            // this exact layout to split it again. A null activity id yields just the publisher
            // id, and a null publisher id yields null whatever the activity id is.
            wpenId = publisherId + WPEN_ID_DELIMITER + activityId;
        }

        return wpenId;
    }

    public static String getWPENId(String publisherId) {
        return getWPENId(publisherId, null);
    }

    public static BasicActivityKey getActivityKeyFromWPENId(String wpenId) {
        if (wpenId == null || wpenId.length() == 0) {
            return null;
        }

        String publisherId;
        String activityId = null;

        // Splits at the first delimiter only, so any later delimiters stay inside the activity id.
        // This reverses getWPENId: "p##amzn_wplay##a" gives publisher "p" and activity "a". An id
        // with nothing after the delimiter, such as "p##amzn_wplay##", gives a null activity id,
        // so an empty activity id passed to getWPENId comes back as null. An id that starts with
        // the delimiter gives an empty publisher id.
        int index = wpenId.indexOf(WPEN_ID_DELIMITER);
        if (index != -1) {
            int startIndex = index + WPEN_ID_DELIMITER.length();
            publisherId = wpenId.substring(0, index);

            activityId = wpenId.substring(startIndex);
            if (activityId == null || activityId.length() == 0) {
                activityId = null;
            }
        } else {
            publisherId = wpenId;
        }

        Log.info(TAG, "Publisher Id :" + publisherId + ": Activity Id :" + activityId);

        BasicActivityKey activityKey = new BasicActivityKey(publisherId);
        activityKey.activityId = activityId;

        return activityKey;
    }

    /**
     * Get an authentication level that provides access to the lowest authenticated WPT service. If there are no
     * authenticated services, then 0.
     * 
     * @param service service to retrieve authentication level for
     * @return lowest authentication level
     */
    public static Integer getLowestAuthenticationLevel(Description service) {
        // The checks run from the weakest level upward, so a bit field carrying several levels
        // yields the weakest one. GUEST together with ACCOUNT gives 100, not 1337. A field with
        // none of the three bits gives 0, which isServiceWithinAccessLevel treats as open to every
        // caller.
        int serviceAccessLevel = service.getAccessLevel();

        if (ThriftEnumBitFieldUtil.contains(serviceAccessLevel, AccessLevel.GUEST)) {
            return 100;
        } else if (ThriftEnumBitFieldUtil.contains(serviceAccessLevel, AccessLevel.FAMILY)) {
            return 1000;
        } else if (ThriftEnumBitFieldUtil.contains(serviceAccessLevel, AccessLevel.ACCOUNT)) {
            return 1337;
        } else {
            return 0;
        }
    }

    /**
     * Checks if a service access level is neither local nor hidden.
     * 
     * @param serviceAccessLevel access level bit field of the service
     * @return true if the service is public
     */
    public static boolean isServicePublic(int serviceAccessLevel) {
        // A service counts as public when neither the LOCAL bit nor the HIDDEN bit is set; any
        // other bits are ignored.
        return !ThriftEnumBitFieldUtil.containsAny(serviceAccessLevel, new AccessLevel[] { AccessLevel.LOCAL,
                AccessLevel.HIDDEN });
    }

    /**
     * Check if a service can be seen by a public facing API.
     * 
     * @param service the service to check
     * @return true if the service is public
     */
    public static boolean isServicePublic(Description service) {
        // A null description is treated as not public.
        if (service != null) {
            return isServicePublic(service.getAccessLevel());
        } else {
            return false;
        }
    }

    public static boolean isDeviceManagerService(Description service) {
        if (service != null) {
            return isDeviceManagerService(service.sid);
        }
        return false;
    }

    public static boolean isDeviceManagerService(String sid) {
        return getDeviceManagerServiceDescription().getSid().equals(sid);
    }

    /**
     * Returns the account based authentication level that can be used to access a device.
     * 
     * @param device device to get an authentication level for
     * @return 1337 (user, also for the local device), 1000 (family) or 0
     */
    public static int getHintedAuthLevel(Device device) {
        // The local device always gets 1337. For any other device, a matching account hint wins
        // over a matching family hint, and a hint that is null on the local side never counts as a
        // match. The local device is read from the platform cache (getLocalDevice(true)).
        int authLevel = 1337;
        if (!WhisperLinkUtil.isLocalDevice(device)) {
            Device localDevice = WhisperLinkUtil.getLocalDevice(true);
            String localAccountHint = localDevice.getAccountHint();
            String localFamilyHint = localDevice.getFamilyHint();

            if (localAccountHint != null && localAccountHint.equals(device.getAccountHint())) {
                authLevel = 1337;
            } else if (localFamilyHint != null && localFamilyHint.equals(device.getFamilyHint())) {
                authLevel = 1000;
            } else {
                authLevel = 0;
            }
        }

        return authLevel;
    }

    /**
     * Checks if a service is allowed based on an auth level. Returns true if the access level matches or is greater
     * than the lowest required access level for the service.
     * 
     * @param service service to test for authorization
     * @param authLevel authorization of the caller requesting the service
     */
    public static boolean isServiceWithinAccessLevel(Description service, int authLevel) {
        // The caller's level is compared with the lowest level the service accepts, where higher
        // numbers mean stronger authentication. An unauthenticated caller (0) is also let through
        // to guest-level services (100), which the plain comparison would reject. For example, a
        // GUEST service with authLevel 0 is allowed; a FAMILY service (1000) with authLevel 1337
        // is allowed since 1000 <= 1337; an ACCOUNT service (1337) with authLevel 1000 is refused.
        int lowestServiceAuth = getLowestAuthenticationLevel(service);
        if (authLevel == 0 && (lowestServiceAuth == 0 || lowestServiceAuth == 100)) {
            return true;
        } else if (lowestServiceAuth <= authLevel) {
            return true;
        }
        return false;
    }
    
    public static boolean connectionRequiresEncryption(int security) {
        return ThriftEnumBitFieldUtil.contains(security, Security.EXTERNAL_ENCRYPTION);
    }

    public static boolean serviceRequiresInternalEncryption(int security) {
        return ThriftEnumBitFieldUtil.contains(security, Security.INTERNAL_ENCRYPTION);
    }

    public static boolean serviceRequiresAuthentication(int serviceAccessLevel) {
        // These are the same three levels that getLowestAuthenticationLevel maps to a nonzero
        // value, so the two methods should be kept in step.
        return ThriftEnumBitFieldUtil.containsAny(serviceAccessLevel, new AccessLevel[] { AccessLevel.FAMILY,
                AccessLevel.ACCOUNT, AccessLevel.GUEST });

    }

    public static boolean serviceAllowsDirectConnection(int flags) {
        return ThriftEnumBitFieldUtil.contains(flags, Flags.HIGH_BANDWIDTH);
    }

    public static boolean serviceRequiresAmazonSigning(Description serviceDescription) {
        return ThriftEnumBitFieldUtil.contains(serviceDescription.getAccessLevel(), AccessLevel.AMAZON);
    }

    public static boolean serviceRequiresAuthenticatedEncryption(Description serviceDescription) {
        return ThriftEnumBitFieldUtil.contains(serviceDescription.getSecurity(),
                Security.AUTHENTICATED_EXTERNAL_ENCRYPTION);
    }

    public static boolean serviceRequiresEncryption(Description serviceDescription) {
        return ThriftEnumBitFieldUtil.contains(serviceDescription.getSecurity(), Security.SERVICE_ENCRYPTION);
    }

    private static String cleanseVerficationFieldValue(String field) {
        return field.replace(',', '?');
    }

    public static String buildVerificationData(Description serviceDescription) {

        // Verification data is built only for services whose access level has the AMAZON bit; for
        // all other services this returns null.
        if (serviceRequiresAmazonSigning(serviceDescription)) {
            StringBuilder data = new StringBuilder();

            data.append(VERIFIED_SID);
            data.append(":");
            // Commas in the sid become '?' because ',' separates the fields of this string. For
            // example, sid "a,b" gives "sid:a?b,aa:y".
            data.append(cleanseVerficationFieldValue(serviceDescription.getSid()));

            data.append(",");
            data.append(USE_AMAZON_APP_KEY);
            data.append(":y");

            return data.toString();
        }
        return null;
    }

    /**
     * Look up a set of services based on the provided filter
     * 
     * @param filter
     * @return a service description, if only one was found, null otherwise
     */
    public static Description quickDescriptionLookup(DescriptionFilter filter) {
        // The device is required in the filter; without it this throws instead of querying the
        // Registrar.
        if (filter.getDevice() == null) {
            throw new IllegalArgumentException("Filter must specify device for description lookup");
        }

        List<Description> serviceList = null;

        Connection<Registrar.Iface, Registrar.Client> connection = null;

        try {
            connection = getRegistrarConnection();
            serviceList = connection.getClient().getFilteredServices(filter);
        } catch (ProtocolException e) {
            Log.error(TAG, "Failed to get Registrar Connection in description lookup", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        // A result is returned only when exactly one service matches. No match, several matches,
        // or a Registrar failure all give null.
        if (serviceList != null && serviceList.size() == 1) {
            return serviceList.get(0);
        }

        return null;
    }
    
    /**
     * check whether a description is a callback service
     * 
     * @param service service to test
     * @return true if the service id starts with a callback prefix and false if not
     */
    public static boolean isCallback(Description service) {
        if (service != null) {
            return isCallback(service.getSid());
        } else {
            return false;
        }
    }

    public static boolean isCallback(String sid) {
        // Both prefixes are checked because "wlink_cb_" does not start with "cb_". An empty or
        // null sid is never treated as a callback.
        return !StringUtil.isEmpty(sid) && (sid.startsWith(CALLBACK_PREFIX) || sid.startsWith(IOS_CALLBACK_PREFIX));
    }

    /**
     * Check whether a description is a service or a callback
     * 
     * @param service service to test
     * @return true if the service is not a callback and false if it is
     */
    public static boolean isService(Description service) {
        if (service != null) {
            String serviceId = service.getSid();
            // An empty sid is treated as neither a service nor a callback.
            if (!StringUtil.isEmpty(serviceId) && !isCallback(serviceId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * get the String representation of the protocol.
     * 
     * @param protocol
     */
    public static String convertProtocolToString(Protocol protocol) {
        String protocolName = null;

        if (protocol instanceof BinaryProtocol) {
            protocolName = "bp";
        } else if (protocol instanceof CompactProtocol) {
            protocolName = "cp";
        } else if (protocol instanceof JsonProtocol) {
            protocolName = "jp";
        } else if (protocol instanceof SimpleJsonProtocol) {
            Log.error(TAG, "Error, this version of Thrift does not support reading TSimpleJSONProtocol correctly");
            // "sjp" is still named here, but isProtocolSupported rejects it, so
            // convertStringToProtocol turns this name back into null. Any other protocol type also
            // gives null.
            protocolName = "sjp";
        }

        return protocolName;
    }

    /**
     * get the Protocol object that the String represents.
     */
    public static Protocol convertStringToProtocol(String protocolName, Transport transport) {
        Protocol protocol = null;
        // Returns null for an empty name, for an unsupported name, and for "sjp". The names here
        // must match isProtocolSupported, supportedProtocolsCSV and convertProtocolToString.
        if (!StringUtil.isEmpty(protocolName) && isProtocolSupported(protocolName)) {
            if ("bp".equals(protocolName)) {
                protocol = new BinaryProtocol(transport);
            } else if ("cp".equals(protocolName)) {
                protocol = new CompactProtocol(transport);
            } else if ("jp".equals(protocolName)) {
                protocol = new JsonProtocol(transport);
            }
        }
        return protocol;
    }

    /**
     * return if the protocol is one of the supported.
     * 
     * @param protocolName
     */
    public static boolean isProtocolSupported(String protocolName) {

        if ("bp".equals(protocolName)
                || "cp".equals(protocolName)
                || "jp".equals(protocolName)) {
            return true;
        } else if ("sjp".equals(protocolName)) {
            Log.error(TAG, "Error, this version of Thrift does not support reading TSimpleJSONProtocol correctly");
        }

        return false;
    }

    /**
     * Generates the default protocol.
     * 
     * @param transport used by the protocol
     * @return protocol object generated
     */
    public static Protocol getDefaultProtocol(Transport transport) {
        return new BinaryProtocol(transport);
    }

    /**
     * Generates the header input protocol.
     * 
     * @param transport the transport to wrap with a TWhisperLinkHTTPRequestHeaderProtocol
     * @return header protocol wrapping the provided transport
     */
    public static Protocol getWhisperLinkHeaderInputProtocol(Transport transport) throws ProtocolException {
        // Connection headers are read from the base transport, so a transport that is already a
        // TWhisperLinkTransport is rejected here instead of being wrapped.
        if (transport instanceof TWhisperLinkTransport) {
            throw new ProtocolException("Must use base layer transport for reading and writing connection headers");
        }
        return new TWhisperLinkHTTPRequestHeaderProtocol(transport);
    }

    /**
     * Generates the header output protocol.
     * 
     * @param transport the transport to wrap with a TWhisperLinkHTTPResponseHeaderProtocol
     * @return the header protocol wrapping the provided transport
     */
    public static Protocol getWhisperLinkHeaderOutputProtocol(Transport transport) throws ProtocolException {
        // Same rule as the input side: response headers are written on the base transport only.
        if (transport instanceof TWhisperLinkTransport) {
            throw new ProtocolException("Must use base layer transport for reading and writing response headers");
        }
        return new TWhisperLinkHTTPResponseHeaderProtocol(transport);
    }

    /**
     * Returns a comma-separated-list of supported protocols.
     */
    public static String supportedProtocolsCSV() {
        // Must list the same names that isProtocolSupported accepts.
        return "bp,cp,jp";
    }

    /**
     * @deprecated use {@link WhisperLinkUtil#getFormattedDeviceUuid(Device)} instead.
     */
    @Deprecated
    public static String printDeviceUuid(Device device) {
        return getFormattedDeviceUuid(device);
    }

    /**
     * Get device UUID string for logging.
     * 
     * @param device The device object for which string needs to be set.
     * @return A formatted device UUID string.
     */
    public static String getFormattedDeviceUuid(Device device) {
        // The output always ends with ']'; getFormattedDeviceUuidAndRoutes relies on that.
        if (device == null) {
            return "[device=null]";
        }
        return "[device: " + "local=" + WhisperLinkUtil.isLocalDevice(device) + ", uuid=" + device.getUuid() + "]";
    }

    /**
     * @deprecated use {@link WhisperLinkUtil#getFormattedDeviceUuidAndRoutes(Device)} instead.
     */
    @Deprecated
    public static String printDeviceUuidAndRoutes(Device device) {
        return getFormattedDeviceUuidAndRoutes(device);
    }

    /**
     * Print device Uuid and routes. The URI of the inet route is left out of the output.
     * 
     * @param device
     */
    public static String getFormattedDeviceUuidAndRoutes(Device device) {
        if (device == null) {
            return "[device=null]";
        }
        StringBuffer deviceUuidRoutes = new StringBuffer(getFormattedDeviceUuid(device));
        // Drops the closing ']' that getFormattedDeviceUuid always ends with, so the routes can be
        // spliced in before the bracket is appended again. Changing that method's output format
        // would break this.
        deviceUuidRoutes.deleteCharAt(deviceUuidRoutes.length() - 1);
        deviceUuidRoutes.append(", routes=").append(
                WhisperLinkUtil.getLogSafeRoutes(device.deepCopy().getRoutes())).append("]");
        return deviceUuidRoutes.toString();
    }

    /**
     * Returns "" for a null map. If an "inet" route exists, its URI is unset in place before the
     * map is printed; all other routes are printed as they are.
     */
    private static String getLogSafeRoutes(Map<String, Route> routes) {
        if (routes == null) {
            return "";
        }
        if (!routes.containsKey("inet")) {
            return routes.toString();
        }
        routes.get("inet").unsetUri();
        return routes.toString();
    }

    /**
     * @deprecated Use {@link WhisperLinkUtil#getFormattedDeviceCallback(DeviceCallback)} instead.
     */
    @Deprecated
    public static String printDeviceCallback(DeviceCallback deviceCB) {
        return getFormattedDeviceCallback(deviceCB);
    }

    /**
     * Get device callback string for logging.
     * 
     * @param deviceCB The device callback object.
     * @return A formatted device callback string.
     */
    public static String getFormattedDeviceCallback(DeviceCallback deviceCB) {
        if (deviceCB == null) {
            return "[devicecb=null]";
        }

        return new StringBuffer("[devicecb: ").append("device=").append(getFormattedDeviceUuid(deviceCB.getDevice()))
                .append(", cb=").append(deviceCB.getCallbackService()).append(", channel=")
                .append(deviceCB.getCommChannelId()).append(", connInfo=").append(deviceCB.getConnInfo()).append("]")
                .toString();
    }

    /**
     * Asks the Registrar to verify the connectivity for a list of devices.
     * 
     * @param devices the list of devices to verify connectivity
     */
    public static void verifyConnectivity(List<Device> devices) {
        Connection<Registrar.Iface, Registrar.Client> connection = null;
        try {
            connection = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface registrar = connection.connect();
            registrar.verifyConnectivity(devices);
        } catch (ProtocolException e) {
            // Registrar failures are logged and are not passed to the caller.
            Log.error(TAG, "Could not connect to Registrar", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    public static void refreshDeviceInCallback(DeviceCallback deviceCallback) {
        Device device = getDevice(deviceCallback.getDevice().getUuid());
        // If the Registrar no longer knows the device, the callback keeps its old device object.
        if (device == null) {
            Log.debug(TAG, "Cannot refresh device " + getFormattedDeviceUuid(deviceCallback.getDevice())
                    + " as it is not present in Registrar.");
        } else {
            deviceCallback.setDevice(device);
        }
    }

    public static boolean checkConnectivity(Device device, String token, int security) {
        Description desc = getDeviceManagerServiceDescription();
        Connection<DeviceManager.Iface, DeviceManager.Client> connection = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                device, desc, new DeviceManager.Client.Factory());
        try {
            // The connection is only a probe and is closed right away. The result is true only
            // when connect returns a non-null client; a ProtocolException is logged and gives
            // false.
            DeviceManager.Iface dm = connection.connect(token, null, security);
            if (dm != null) {
                return true;
            }
        } catch (ProtocolException e) {
            Log.warning(TAG, "cannot connect to DeviceManager of device: " + printDeviceUuid(device));
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return false;
    }

    

    /**
     * Extracts the package name from a callback id, taken as the part after the last delimiter. Ids that are not
     * callbacks are returned unchanged.
     */
    public static String extractPackageName(String callbackId) {
        if (isCallback(callbackId)) {
            // Callback ids starting with the iOS prefix carry no package name, thus return null for them.
            if (StringUtil.isEmpty(callbackId) || !callbackId.startsWith(IOS_CALLBACK_PREFIX)) {
                // The package name is whatever follows the last '_', so a name that contains
                // underscores keeps only its final part. For example, "wlink_cb_my_app" gives
                // "app". Non-callback ids, including null, are returned unchanged.
                int index = callbackId.lastIndexOf(CALLBACK_DELIMITER);
                if (index > 0) {
                    return callbackId.substring(index + 1);
                }
            }
            return null;
        }
        return callbackId;
    }

    public static String getAmazonDeviceType(Device device) {
        ExtendedInfo exInfo = device.getExInfo();
        if (exInfo == null) {
            return null;
        }
        Dictionary capabilities = exInfo.getCapabilities();
        if (capabilities == null) {
            return null;
        }
        Map<String, String> capabilitiesMap = capabilities.getEntries();
        if (capabilitiesMap == null) {
            return null;
        }
        String deviceType = capabilitiesMap.get("dev.amazon.device.type");
        // An empty device type is turned into null, so callers only need to check for null.
        // getTcommDeviceSerial does not do this and can return an empty value.
        return StringUtil.isEmpty(deviceType) ? null : deviceType;
    }

    public static String getTcommDeviceSerial(Device device) {
        // Missing extended info, missing capabilities, or a null entry map all give null.
        if (device.isSetExInfo()) {
            ExtendedInfo exInfo = device.getExInfo();
            if (exInfo.isSetCapabilities()) {
                Dictionary capabilities = exInfo.getCapabilities();
                Map<String, String> capabilitiesMap = capabilities.getEntries();
                if (capabilitiesMap != null) {
                    return capabilitiesMap.get(TCOMM_DEVICE_SERIAL);
                }
            }
        }
        return null;
    }

    /**
     * Truncates the AppData to acceptable length.
     * 
     * @param appData
     * @param tag log tag used for the truncation warning
     */
    public static String truncateAppData(String appData, String tag) {
        // Length is counted in Java chars, not bytes. A 1500-char value keeps its first 1024
        // chars; null, empty or shorter values are returned unchanged.
        if (!StringUtil.isEmpty(appData) && appData.length() > APP_DATA_MAX_LENGTH) {
            Log.warning(tag, String.format("AppData too long, truncating to supported length %d", APP_DATA_MAX_LENGTH));
            return appData.substring(0, APP_DATA_MAX_LENGTH);
        }
        return appData;
    }
}
