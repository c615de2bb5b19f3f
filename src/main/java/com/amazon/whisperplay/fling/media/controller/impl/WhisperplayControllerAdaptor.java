package com.amazon.whisperplay.fling.media.controller.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ProtocolException;

public class WhisperplayControllerAdaptor {
    
    private static final String TAG = "WPControllerAdapter";
    
    private static final int MAX_SERVER_THREADS = 12;
    
    private static Map<String, PlayerDeviceImpl> mListenerMap = Collections.synchronizedMap(new HashMap<String, PlayerDeviceImpl>());
    
    private static Object mRegistrarCallbackLock = new Object();
    
    private static WPServer mCallbackHandler;
    
    private static DiscoveryController.IDiscoveryListener mDiscoveryListener;
    
    private static DescriptionFilter IdFilter;
    
    private static Object mWhisperPlayAvailableLock = new Object();
    
    private static String mClientPackageName;

    private static String mServiceId;
    
    private static volatile boolean mWhisperPlayAvailable = false;
    
    /**
     * Initializes the adaptor with the default service id and binds to the WhisperLink platform.
     */
    public static final void initialize(Context context, DiscoveryController.IDiscoveryListener listener) {
        initialize(context, "amzn.thin.pl", listener);
    }

    /**
     * Each call replaces the static listener, service id and filter and empties the device cache.
     * bind leads to mListener.onConnected, which does the rest of the set-up asynchronously.
     */
    public static final void initialize(Context context, String serviceId, DiscoveryController.IDiscoveryListener listener) {
        mDiscoveryListener = listener;
        mServiceId = serviceId;
        mClientPackageName = context.getPackageName();
        IdFilter = new SimpleFilter.ServiceIdFilter(mServiceId);
        mListenerMap.clear();
        WhisperLinkPlatform.bind(context, mListener);
    }
    
    /**
     * The discovery listener is cleared first, so device callbacks arriving during shutdown are
     * not passed to the client. The flag is reset last, so later getHandler calls block until a
     * new connect.
     */
    public static final void teardown() {
        mDiscoveryListener = null;
        shutdownAdapter();
        WhisperLinkPlatform.unbind(mListener);
        mWhisperPlayAvailable = false;
    }
    
    /**
     * Callback from WPServer when a device has been added
     */
    static final void deviceAdded(Device wpDevice) {
        // Nothing is reported, and the cache is left unchanged, while no discovery listener is
        // set.
        if (mDiscoveryListener != null) {
            try {
                PlayerDeviceImpl playerDeviceImpl = mListenerMap.get(wpDevice.getUuid());
                // Reuses the instance cached for this uuid. A new wrapper is not put into the map,
                // so status changes for it are ignored until it is registered.
                PlayerDeviceImpl playerDevice = (playerDeviceImpl != null) ? playerDeviceImpl : new PlayerDeviceImpl(wpDevice);
                mDiscoveryListener.playerDiscovered(playerDevice);
            }
            catch (Exception e) {
                Log.e(TAG, "Exception in client discovery callback", e);
            }
        }
    }
    
    /**
     * Callback from WPServer when a device has been removed
     */
    static final void deviceRemoved(Device wpDevice) {
        if (mDiscoveryListener != null) {
            try {
                // The entry is removed from the map, so later status changes for this uuid are
                // dropped by statusChange.
                PlayerDeviceImpl playerDeviceImpl = mListenerMap.remove(wpDevice.getUuid());
                PlayerDeviceImpl playerDevice = (playerDeviceImpl != null) ? playerDeviceImpl : new PlayerDeviceImpl(wpDevice);
                mDiscoveryListener.playerLost(playerDevice);
            }
            catch (Exception e) {
                Log.e(TAG, "Exception in client discovery (removed) callback", e);
            }
        }
    }
    
    /**
     * Callback from WPServer when a playback status change has been received.
     * 
     * @param deviceId The device whose status changed
     * @param status The new status
     * @param duration The value passed on to the player's status change
     */
    static final void statusChange(String deviceId, SimplePlayerStatus status, long duration) {
        PlayerDeviceImpl playerDevice = mListenerMap.get(deviceId);
        if (playerDevice != null) {
            // The SDK maintains a cache of the player. If we don't know about a player, ignore any status updates
            playerDevice.statusChange(status, duration);
        }
    }

    protected static final Map<String, PlayerDeviceImpl> getListenerMap() {
        return mListenerMap;
    }
    
     
    /**
     * Returns the callback to register for the device, or null if the device is already registered.
     */
    static final DeviceCallback registerHandlerForDevice(Device device) {
        DeviceCallback callback = null;
        // Returns null when the uuid is already in the map. Otherwise getHandler may block until
        // the platform is connected, and it can also return null.
        if(mListenerMap.containsKey(device.getUuid()) ) {
            Log.i(TAG, "registerHandlerForDevice - already registered");
        }
        else {
            Log.i(TAG, "registerHandlerForDevice - getting from processor");
            callback = getHandler();
        }
        return callback;
    }
    static final DeviceCallback getHandler() {

        synchronized (mWhisperPlayAvailableLock) {
            // Blocks until the worker started in onConnected has started the callback server,
            // registered the registrar listener and set the flag, or has failed and set it with
            // no server. The loop re-checks the flag after every wake-up. An interrupt is only
            // logged and does not end the wait. After teardown the flag is false again, so callers
            // wait for the next connect.
            while(!mWhisperPlayAvailable) {
                try {
                    Log.d(TAG, "getHandler - wait for WhisperPlayAvailable");
                    mWhisperPlayAvailableLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException msg=" + e);
                }
            }
        }
        
        DeviceCallback callBackHandler = null;
        if(mCallbackHandler != null) {
            callBackHandler = ((WPCallback)mCallbackHandler.findProcessor(ProxyStatusCallback.class)).getRegisteredCallback();
            
            //Set the manufacturer, model and capabilities in ExtendedInfo for the callback device.
            if( callBackHandler.device.getExInfo() == null) {
                callBackHandler.device.setExInfo(new ExtendedInfo());
            }
            callBackHandler.device.exInfo.setManufacturer(Build.MANUFACTURER);
            callBackHandler.device.exInfo.setModel(Build.MODEL);
            callBackHandler.device.exInfo.setManufacturerIsSet(true);
            callBackHandler.device.exInfo.setModelIsSet(true);

            // Existing capability entries are kept. Only "FlingSDKVersion" is added or
            // overwritten. This changes the registered callback's device on every call.
            Dictionary capabilities = new Dictionary();
            Map<String, String> entries = new HashMap<String, String>();
            if(callBackHandler.device.exInfo.getCapabilities() != null) {
                // When the device already has a capabilities dictionary, it is reused and modified
                // in place rather than replaced.
                capabilities = callBackHandler.device.exInfo.getCapabilities();
                if(capabilities.getEntries() != null) {
                    entries = capabilities.getEntries();
                }
            }
            entries.put("FlingSDKVersion", "1.3.1");
            capabilities.setEntries(entries);
            capabilities.setEntriesIsSet(true);

            callBackHandler.device.exInfo.setCapabilities(capabilities);
            callBackHandler.device.exInfo.setCapabilitiesIsSet(true);

        } 
        else {
            Log.e(TAG, "getHandler - mCallbackHandler was null");
        }
        return callBackHandler;

    }

    public static String getClientPackageName() {
        return mClientPackageName;
    }
    
    static final void unregisterHandlerForDevice(final Device device) {
        // Remove device from map
        Log.i(TAG, "unregisterHandlerForDevice - Removing device from the map");
        getListenerMap().remove(device.getUuid());
    }
    
    static final Connection<SimplePlayer.Iface, SimplePlayer.Client> getConnection(final Device wpDevice) {
        SimpleFilter.ServiceIdDeviceFilter descFilter = new SimpleFilter.ServiceIdDeviceFilter(mServiceId, wpDevice);
        // The description is resolved for this device and the adaptor's service id each time, so a
        // new connection object is built on every call.
        return new Connection<SimplePlayer.Iface, SimplePlayer.Client>(wpDevice, WhisperLinkUtil.quickDescriptionLookup(descFilter), new SimplePlayer.Client.Factory());
    }
    
    /**
     * Initialize and obtain a WP registrar listener instance for the fling controller.
     */
    private static final void initRegistrarListener() {
        
        Connection<Registrar.Iface, Registrar.Client> conn = null;
        
        try {
            conn = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface registrar = conn.connect();
            
            if(mCallbackHandler != null) {
                // The same lock guards adding and deregistering the registrar callback, so the two
                // never overlap.
                synchronized(mRegistrarCallbackLock) {
                    registrar.addRegistrarListener(((WPCallback)mCallbackHandler.findProcessor(RegistrarListener.class)).getRegisteredCallback());
                    Log.i(TAG, "initRegistrarListener - searchAll");
                    List<String> allExplorerListExceptCloud = registrar.getAvailableExplorers();
                    
                    // A null explorer list becomes an empty list, so searchAll always gets a
                    // non-null list. The remove has no effect when "tcomm" is absent.
                    if (allExplorerListExceptCloud != null) {
                        // Exclude the tcomm explorer from the search
                        allExplorerListExceptCloud.remove("tcomm");
                    } else {
                        allExplorerListExceptCloud = new ArrayList<String>();
                    }
                    
                    registrar.searchAll(null, allExplorerListExceptCloud, false);
                    
                    // Devices with no route or only the cloud route are not reported at start-up.
                    // They are also not added to mListenerMap here.
                    List<Device> initialDevices = getKnownDevicesExceptTCOMMOnlyTransports(registrar, IdFilter);
                    if (initialDevices != null) {
                        for(Device device : initialDevices) {
                            try {
                                PlayerDeviceImpl playerDevice = new PlayerDeviceImpl(device);
                                mDiscoveryListener.playerDiscovered(playerDevice);
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Exception in client discovery callback", e);
                            }
                        }
                    }
                    Log.i(TAG, "Number of initial devices supporting:" + (initialDevices == null ? 0 : initialDevices.size()));

                }
            }
            else {
                Log.e(TAG, "initRegistrar - CallbackHandler was null");
            }
        } catch (ProtocolException te) {
            Log.e(TAG, "TException connecting to registrar", te);
        } finally {
            // The registrar connection is closed on both success and ProtocolException.
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /*
     * Method to remove RegistrarListener.
     */
    private static void removeRegistrarListener() {
        try {
            Log.i(TAG, "removeRegistrarListener - Enter");
            Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
            try {
                Registrar.Iface registrar = conn.connect();
                
                if(mCallbackHandler != null) {
                    synchronized(mRegistrarCallbackLock) {
                        registrar.deregisterCallback(((WPCallback)mCallbackHandler.findProcessor(RegistrarListener.class)).getRegisteredCallback());
                        Log.i(TAG, "removeRegistrarListener - Exit");                           
                    }
                }
            } finally {
                // Close runs even if connect or deregisterCallback throws. The outer catch then
                // logs the exception.
                conn.close();
            }
        }
        catch(Exception ex) {
            Log.e(TAG,"Exception msg= ", ex);
        }
    }
    
    /*
     * Method to cleanup Callback Handler.
     */
    private static void cleanupCallbackHandler() {
        removeRegistrarListener();
        mCallbackHandler.stop();
    }

    /**
     * Listener for WhisperLink platform connection events
     */
    private static final WhisperLinkPlatformListener mListener = new WhisperLinkPlatformListener() {

        @Override
        public void onConnectFailed(int errorCode) {  
            // Failures in the client callback are logged and not rethrown into the platform
            // listener.
            if (mDiscoveryListener != null) {
                try {
                    mDiscoveryListener.discoveryFailure();
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception in client discovery failure callback", e);
                }
            }
        }

        @Override
        public void onConnected() {
            // Server start-up and registrar calls run on a worker thread so the platform callback
            // returns at once. On an exception the handler is shut down, the flag is set so that
            // waiting getHandler callers get null, and the client is told of the failure.
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "WhisperLinkPlatform connected");
                        // findProcessor in getHandler and in the registrar methods looks up
                        // RegistrarListener and ProxyStatusCallback by class, so both must stay in
                        // this array.
                        mCallbackHandler = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {
                            new RegistrarListener(mServiceId),
                            new ProxyStatusCallback()
                        }, MAX_SERVER_THREADS);     
                        Log.i(TAG, "WhisperLinkPlatform connected - start callback handler");
                        mCallbackHandler.start();

                        Log.i(TAG, "WhisperLinkPlatform connected - init registrarListener");
                        WhisperplayControllerAdaptor.initRegistrarListener();

                        // The flag is set only after the server is started and the registrar
                        // listener is added, so no waiting getHandler caller sees a server that
                        // has not started. notifyAll wakes every blocked caller, not just one.
                        synchronized (mWhisperPlayAvailableLock) {
                            Log.i(TAG, "WhisperLinkPlatform connected - synchronized enter");
                            mWhisperPlayAvailable = true;
                            mWhisperPlayAvailableLock.notifyAll();
                            Log.i(TAG, "WhisperLinkPlatform connected - synchronized exit");
                        }

                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception: ", e);
                        shutdownAdapter();
                        synchronized (mWhisperPlayAvailableLock) {
                            mWhisperPlayAvailable = true;
                            mWhisperPlayAvailableLock.notifyAll();
                        }
                        onConnectFailed(WhisperLinkPlatform.PLATFORM_START_FAILED);
                    }
                }
            });
        }

        @Override
        public void onDisconnected() {           
        }

        @Override
        public void onDisconnectFailed(int errorCode) {
        }
    };
    
    /**
     * Shutdown the whisper adapter. Removes the registrar listener and stops the callback handler.
     */
    private static void shutdownAdapter() {
        Log.i(TAG, "shutdownAdapter - Init");
        // A null handler means the platform never connected or teardown already ran, so repeated
        // teardown skips this block.
        if (mCallbackHandler != null) { //Checking if controller was initialized
            Log.i(TAG, "shutdownAdapter - Enter");
            cleanupCallbackHandler();
            mCallbackHandler.stop();
            mCallbackHandler = null;
            Log.i(TAG, "shutdownAdapter - Exit");
        }
    }

    /**
     * Filters the known devices, dropping those that have no routes or only the cloud route.
     *
     * @return list of devices with at least one route other than cloud
     */
    private static List<Device> getKnownDevicesExceptTCOMMOnlyTransports(Registrar.Iface registrar, DescriptionFilter descFilter) throws ProtocolException {
        List<Device> knownDevices = registrar.getKnownDevices(descFilter);
        List<Device> filteredDevices = new ArrayList<Device>();
        for (Device device : knownDevices) {
            if (!isDeviceHasOnlyTCOMMRouteOrNone(device)) {
                // device has a route other than cloud. add to `filteredDevices` array list
                filteredDevices.add(device);
            }

        };
        return filteredDevices;
    }

    /**
     *
     * @param device
     * @return true if the device has no routes or only the cloud route, false if it has any other route.
     */
    private static boolean isDeviceHasOnlyTCOMMRouteOrNone(Device device) {
        boolean isDeviceHasOnlyTCOMMRouteOrNone = true;

        if (device.isSetRoutes()) {
            Map<String, ?> deviceRoutes = device.getRoutes();
            Log.d(TAG, "device=" + device.getUuid() +
                    " routes=" + deviceRoutes.keySet().toString());
            // Worked cases: routes unset or {} give true; {cloud} gives true; {cloud, X} gives
            // false; {X} gives false. Only a map with more than the "cloud" key, or without it,
            // counts as reachable.
            if (deviceRoutes.size() > 0) {
                if (deviceRoutes.containsKey("cloud")) {
                    if (deviceRoutes.size() != 1) {
                        isDeviceHasOnlyTCOMMRouteOrNone = false;
                    }
                }else {
                    isDeviceHasOnlyTCOMMRouteOrNone = false;
                }
            }
        }

        return isDeviceHasOnlyTCOMMRouteOrNone;
    }

}
