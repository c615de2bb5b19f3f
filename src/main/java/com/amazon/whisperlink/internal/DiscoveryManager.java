/*
 * Coordinates device discovery between the platform's explorers and an outer DescriptionProvider
 * listener. Explorers report devices and services to this class, which first records them in the
 * shared DiscoveryStore and then forwards the callback to the listener. The public search and
 * discoverable operations resolve a list of explorer ids, where null means every non-private
 * explorer, and apply the action to each one. Ids that are unknown or whose explorer threw are
 * collected and reported in an IllegalStateException. When a connection to a remote device
 * arrives, a worker thread exchanges that device's services unless its hash already resolves them,
 * and a synchronized set allows only one exchange per device UUID at a time.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.internal.verifier.ConnectivityVerifier;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ProtocolException;

/**
 * Is passed as the DescriptionProvider to every explorer in start, so explorer callbacks reach
 * this class before they reach devFoundListener.
 */
public class DiscoveryManager implements DescriptionProvider {

   private static final String TAG = "DiscoveryManager";
   private static final int SERVICES_EXCHANGE_NUM_THREADS = 3;
   /**
    * Handed to each explorer when it starts, and queried directly by getDevicesWithService to list
    * a device's services.
    */
   private final Registrar.Iface registrar;

   /**
    * Both the store and the announcement cache come from the listener, so this manager and the
    * listener read and write the same instances.
    */
   private final DiscoveryStore discoveryStore;
   private final CachedServiceUpdates announcementCache;
   private final DescriptionProvider devFoundListener;
   private final ConnectivityVerifier connectivityVerifier;

   // Set of devices whose services are being exchanged
   private final Set<String> servicesExchangeInProgress;

   /**
    * The listener must already expose its DiscoveryStore and CachedServiceUpdates, because both
    * are read here and are never replaced afterwards.
    */
   public DiscoveryManager(DescriptionProvider devFoundListener, Registrar.Iface registrar) {
      super();
      this.registrar = registrar;
      this.discoveryStore = devFoundListener.getDiscoveryStore();
      this.announcementCache = devFoundListener.getCachedServiceUpdates();
      this.devFoundListener = devFoundListener;
      this.connectivityVerifier = new ConnectivityVerifier(this);
      // Synchronized because ExchangeDeviceServicesRunnable instances add and remove UUIDs from
      // several worker threads at once.
      this.servicesExchangeInProgress = Collections
            .synchronizedSet(new HashSet<String>());
   }

   /**
    * Reads the platform manager's explorer collection on every call, so explorers removed during
    * start are absent from later lookups.
    */
   protected Collection<Explorer> getExplorers() {
      return PlatformCoreManager.getPlatformManager().getExplorers();
   }

   @Deprecated
   public Explorer explorerGet(String explorerIdentifier) {
      return getExplorerById(explorerIdentifier);
   }

   /**
    * A null or empty id gives null without asking the platform manager, and the callers below
    * count null as a failed explorer.
    */
   public Explorer getExplorerById(String explorerId) {
      if (StringUtil.isEmpty(explorerId)) {
         return null;
      }
      return PlatformCoreManager.getPlatformManager().getExplorer(explorerId);
   }

   /**
    * The verifier starts first, then each explorer starts with this manager, the registrar and the
    * currently cached service announcements.
    */
   public void start() {
      Log.debug(TAG, "starting explorers");
      Log.perf(TAG, "DiscoveryManager_Start", "Perf Logging",
            Log.LogHandler.PerfIndicator.START);

      connectivityVerifier.start();
      ArrayList<Explorer> explorersToRemove = new ArrayList<Explorer>();
      ServiceUpdate update = announcementCache.getCachedServices();
      Log.debug(TAG, "update=" + update);
      for (Explorer explorer : getExplorers()) {
         try {
            // Only NotSupportedException is caught here, so any other exception from an explorer
            // aborts start for the explorers that remain.
            explorer.start(this, registrar, update);
         } catch (NotSupportedException e) {
            Log.error(TAG, "Failed to start an explorer: " + explorer.getExplorerIdentifier(), e);
            explorersToRemove.add(explorer);
         }
      }
      // Unsupported explorers are removed only after the loop, so the explorer collection is not
      // modified while it is being iterated.
      PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
      for (Explorer explorerToRemove : explorersToRemove) {
         platformManager.removeExplorer(explorerToRemove.getExplorerIdentifier());
      }
      Log.perf(TAG, "DiscoveryManager_Start", "Perf Logging",
            Log.LogHandler.PerfIndicator.END);
   }

   /**
    * Every explorer is stopped through stopExplorerSafely, which swallows all Throwables, so one
    * failing explorer cannot prevent the others or the verifier from stopping.
    */
   public void stop(boolean appStop) {
      Log.debug(TAG, "Stopping explorers");
      for (Explorer explorer : getExplorers()) {
         stopExplorerSafely(explorer, appStop);
      }
      connectivityVerifier.stop();
   }

   /**
    * @see com.amazon.whisperlink.internal.DescriptionProvider#searchComplete(Explorer
    *      e)
    */
   @Override
   public void searchComplete(Explorer e) {
      devFoundListener.searchComplete(e);
   }

   /**
    * @see com.amazon.whisperlink.internal.DescriptionProvider#discoverableComplete(Explorer
    *      e)
    */
   @Override
   public void discoverableComplete(Explorer e) {
      devFoundListener.discoverableComplete(e);
   }

   /**
    * Called once a connection is established with a remote device. Unless the
    * services are already known from the hash, they are exchanged with the
    * remote device in a worker thread.
    *
    * @param remoteDevice
    *           remote device
    * @param remoteServicesHash
    *           hash of descriptions
    */
   public void deviceFoundFromConnection(final Device remoteDevice, String remoteServicesHash) {
      // Only a non-null device with a UUID and exactly one route gets past this check.
      if (!isRemoteDeviceValid(remoteDevice)) {
         return;
      }
      // The device was validated to have exactly one route, so that route's key is the only
      // channel and next() always finds it.
      String channel = remoteDevice.getRoutes().keySet().iterator().next();
      // Check if this device is associated with any explorer
      Set<Explorer> explorers = getExplorersByTransport(channel);
      if (explorers.size() == 0) {
         Log.info(TAG, "Could not process device found from connection as channel :"
            + channel + " is not related to any explorer.");
         return;
      }
      //Choose first explorer to exchange services.
      Explorer explorer = explorers.iterator().next();
      // The exchange runs off the caller's thread, so this method returns before any services are
      // resolved.
      ThreadUtils.runInWorker("DiscoveryManager_SvcExchng", new ExchangeDeviceServicesRunnable(remoteDevice,
                  explorer, remoteServicesHash, channel
      ));
   }

   /**
    * Returns whether the remote device created from the connection is valid or
    * not.
    *
    * @param remoteDevice
    *           remote device to check
    * @return true if it is a valid device
    */
   private boolean isRemoteDeviceValid(Device remoteDevice) {
      // The checks run in order and the first one that fails decides the result, logging a counter
      // metric and a warning. For example, a device with a UUID and two routes reaches the fourth
      // check, records DEVICE_FROM_CONNECTION_MULTIPLE_ROUTES and returns false.
      boolean isRemoteDeviceValid;
      if (remoteDevice == null) {
         Log.metric(null, "DEVICE_FROM_CONNECTION_NULL", Log.LogHandler.Metrics.COUNTER, 1.0);
         Log.warning(TAG, "Remote device is null");
         isRemoteDeviceValid = false;
      } else if (remoteDevice.getUuid() == null) {
         Log.metric(null, "DEVICE_FROM_CONNECTION_NO_UUID", Log.LogHandler.Metrics.COUNTER, 1.0);
         Log.warning(TAG, "Remote device has no UUID");
         isRemoteDeviceValid = false;
      } else if (remoteDevice.getRoutesSize() == 0) {
         Log.metric(null, "DEVICE_FROM_CONNECTION_NO_ROUTES", Log.LogHandler.Metrics.COUNTER, 1.0);
         Log.warning(TAG, "Remote device has no routes :"
            + remoteDevice.getUuid());
         isRemoteDeviceValid = false;
      } else if (remoteDevice.getRoutesSize() != 1) {
         Log.metric(null, "DEVICE_FROM_CONNECTION_MULTIPLE_ROUTES",
            Log.LogHandler.Metrics.COUNTER, 1.0);
         Log.warning(TAG, "Remote device has multiple routes :"
                 + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(remoteDevice)
         );
         isRemoteDeviceValid = false;
      } else {
         isRemoteDeviceValid = true;
      }
      return isRemoteDeviceValid;
   }

   /**
    * Returns false for the local device. Otherwise returns whether the store actually added or
    * reactivated the device, and only then notifies the listener.
    */
   @Override
   public boolean deviceFound(Explorer explorer, Device device) {
      Log.debug(TAG, "Device :" + WhisperLinkUtil.getFormattedDeviceUuid(device)
            + " found in explorer :"
         + explorer.getExplorerIdentifier());

      if (WhisperLinkUtil.isLocalDevice(device)) {
         Log.error(TAG,
            "Local device re-discovered again! This should not happen");
         return false;
      }

      List<Description> servicesToTransfer = null;

      // Check if the device has a CDS Duplicate
      List<Device> devices = discoveryStore.getDevices(true);
      // A duplicate is any known device sharing the new device's CDS id, whatever its UUID.
      Device deviceDuplicate = WPDeviceUtil.findDeviceByCdsId(devices,
         device.getCdsId());
      if (deviceDuplicate != null) {
         // If the duplicate is not a display device, only log it
         if (deviceDuplicate.getDeviceType() != DeviceType.WHISPERCAST_DISPLAY
            .getValue()) {
            Log.debug(TAG,
                  "Found CDS Duplicate that is not a WhisperCastDisplay! New Device="
                        + WhisperLinkUtil.getFormattedDeviceUuid(device)
                        + " duplicate="
                        + WhisperLinkUtil
                              .getFormattedDeviceUuid(deviceDuplicate));
         } else {
            // At this point we know that we are going to replace this device
            // with the device discovered
            Log.info(TAG,
               "Found duplicate WhisperCast device - removing and transferring services");
            // The old device's services must be read before deviceLost, because deviceLost removes
            // the device from the store. After that they can no longer be looked up by its UUID.
            servicesToTransfer = discoveryStore.getServices(deviceDuplicate.getUuid());
            // Remove the device (and all its services)
            deviceLost(explorer, deviceDuplicate);
         }
      }

      // If the store reports no change, the listener gets no callback and any saved duplicate
      // services are not re-attached.
      boolean deviceUpdated = discoveryStore.addOrUpdateDevice(explorer,
            device);
      Log.info(TAG, "device found updated=" + deviceUpdated);

      if (deviceUpdated) {
         // Callback if the device was indeed added/reactivated.
         devFoundListener.deviceFound(explorer, device);
         if (servicesToTransfer != null) {
            for (Description desc : servicesToTransfer) {
               Log.debug(TAG,
                     "service transferred: device="
                           + WhisperLinkUtil.getFormattedDeviceUuid(device)
                           + ", service=" + desc.getSid());
               // Going through serviceFound stores each transferred service under the new device
               // before the listener hears of it. For example, a replaced display with two
               // services produces one deviceFound and then two serviceFound callbacks.
               serviceFound(explorer, desc, device);
            }
         }
      }
      return deviceUpdated;
   }

   @Override
   public void deviceLost(Explorer explorer, Device device) {
      Log.debug(TAG, "Device :" + WhisperLinkUtil.printDeviceUuid(device)
            + " lost in explorer :"
            + explorer.getExplorerIdentifier());
      List<Description> deviceDescriptions = discoveryStore
            .getServices(device.getUuid());

      boolean df = discoveryStore.removeDevice(explorer, device);
      Log.debug(TAG, "device lost update=" + df);
      if (df) {
         // Callback if the device was indeed removed. Make sure we lose
         // all their services
         if (deviceDescriptions != null) {
            for (Description description : deviceDescriptions) {
               devFoundListener.serviceLost(explorer, description, device);
            }
         }

         devFoundListener.deviceLost(explorer, device);
      }
   }

   @Deprecated
   public void cancelSearch(String[] explorerIds) {
      List<String> explorerIdsList = getListFromArray(explorerIds);
      cancelSearch(explorerIdsList);
   }

   @Deprecated
   public void cancelSearch(List<String> explorerIds) {
      stopSearch(explorerIds);
   }

   /**
    * Null means all non-private explorers. Throws IllegalStateException naming every id that was
    * unknown or whose stopSearch threw, after all of them have been attempted.
    */
   public void stopSearch(List<String> explorerIds) {
      Set<String> failedExplorers = cancelSearchAndGetFailedExplorers(getExplorerIdList(explorerIds));
      throwIfActionFailed(failedExplorers, "Stop search");
   }

   /**
    * Searches for devices on a single explorer.
    *
    * @param prequery
    *           The query description
    * @param explorerId
    *           The explorer identifier to be used in searching
    * @param includeExternals
    *           true if external devices are to be included.
    */
   public void searchForDevices(Description prequery, String explorerId,
         boolean includeExternals) {
      // The id is wrapped in a one-element list, so a null id is not widened to all explorers.
      // Instead getExplorerById(null) returns null and the search throws, with null listed as the
      // failed id.
      startSearch(prequery, Arrays.asList(new String[]{explorerId}), includeExternals);
   }

   @Deprecated
   public void makeDiscoverable(int timeoutSeconds, List<String> explorerIds) {
      startDiscoverable(timeoutSeconds, explorerIds);
   }

   /**
    * Null means all non-private explorers. Every listed explorer is attempted before any failure
    * is raised.
    */
   public void startDiscoverable(int durationInSeconds, List<String> explorerIds) {
      Set<String> failedExplorers = makeDiscoverableAndGetFailedExplorers(getExplorerIdList(explorerIds));
      throwIfActionFailed(failedExplorers, "Start discoverable");
   }

   @Deprecated
   public void makeNotDiscoverable(List<String> explorerIds) {
      stopDiscoverable(explorerIds);
   }

   public void stopDiscoverable(List<String> explorerIds) {
      Set<String> failedExplorers = makeNotDiscoverableAndGetFailedExplorers(getExplorerIdList(explorerIds));
      throwIfActionFailed(failedExplorers, "Stop discoverable");
   }

   @Deprecated
   public void searchForDevices(Description prequery, String[] explorerIds,
         boolean includeExternals) {
      Log.debug(TAG, "searching for devices");
      List<String> explorerIdList =  getListFromArray(explorerIds);
      startSearch(prequery, explorerIdList, includeExternals);
   }

   public void startSearch(Description prequery, List<String> explorerIds, boolean includeExternals) {
      Set<String> failedExplorers = searchForDevicesAndGetFailedExplorers(getExplorerIdList(explorerIds), includeExternals);
      throwIfActionFailed(failedExplorers, "Start search");
   }

   /**
    * The store is cleared first. Only explorers returned by getAvailableExplorers, which excludes
    * private ones, have their discovered caches cleared.
    */
   public void clearExternalDevices() {
      // Clear from discovery store
      discoveryStore.clearExternalDevices();
      for (String explorerId : getAvailableExplorers()) {
         Explorer activeExplorer = getExplorerById(explorerId);
         if (activeExplorer != null) {
            activeExplorer.clearDiscoveredCache();
         }
      }
   }

   /**
    * The same cached update goes to every explorer. A failing explorer is logged and skipped so
    * that the rest still re-announce.
    */
   public void reAnnounceDiscoveryRecords(boolean immediate) {
      ServiceUpdate update = announcementCache.getCachedServices();
      Log.debug(TAG, "update=" + update);

      for (Explorer explorer : getExplorers()) {
         try {
            explorer.reAnnounceDiscoveryRecords(update, immediate);
         } catch (Exception e) {
            Log.error(TAG, "Explorer " + (explorer != null ? explorer.getExplorerIdentifier()
                  : "null") + " failed adding discovery record for "
                        + update.addedServices, e);
         }
      }
   }

   /**
    * A null record is ignored. Each explorer's failure is logged and is not passed to the caller.
    */
   public void registerDiscoveryRecord(Description localSvcRecord) {
      if (localSvcRecord != null) {
         for (Explorer explorer : getExplorers()) {
            Log.debug(TAG, "adding discovery record="+ localSvcRecord.sid
                            + ", explorer=" + explorer.getExplorerIdentifier() );
            try {
               explorer.addDiscoveryRecord(localSvcRecord);
            } catch (Exception e) {
               Log.error(TAG, "Explorer " + (explorer != null ? explorer.getExplorerIdentifier()
                     : "null") + " failed adding discovery record for "
                           + localSvcRecord, e);
            }
         }
      }
   }

   /**
    * A null record is ignored. Exceptions from removeDiscoveryRecord are not caught here, so they
    * reach the caller and the remaining explorers are not processed.
    */
   public void unregisterDiscoveryRecord(Description toRemove) {
      if (toRemove != null) {
         for (Explorer explorer : getExplorers()) {

            Log.info(TAG, "removing discovery record="+ toRemove.sid
                            + ", explorer=" + explorer.getExplorerIdentifier() );
            explorer.removeDiscoveryRecord(toRemove);
         }
      }
   }

   /**
    * With a null or empty filter the same list object is returned unchanged. Otherwise a new list
    * holds only the devices whose registrar services contain the filter. A device whose lookup
    * throws ProtocolException is logged and left out, so three devices with one lookup failure and
    * one match yield a single device.
    */
   public List<Device> getDevicesWithService(List<Device> devices,  String filterService) {
      if (!StringUtil.isEmpty(filterService)) {
         List<Device> devicesWithFilteredService = new ArrayList<Device>(
            devices.size());
         for (Device device : devices) {
            try {
               List<Description> services = registrar
                     .getServicesByDevice(device);
               if (WhisperLinkUtil.containsService(services, filterService)) {
                  devicesWithFilteredService.add(device);
               }
            } catch (ProtocolException pe) {
               Log.error(TAG,
                     "Fail to get all services by device, device="
                           + WhisperLinkUtil.printDeviceUuid(device));
            }
         }
         devices = devicesWithFilteredService;
      }
      return devices;
   }

   /**
    * Get the available active explorers that could be used for search and make
    * discoverable.
    *
    * @return A list of available explorers
    */
   public List<String> getAvailableExplorers() {
      Collection<Explorer> explorers = getExplorers();
      List<String> result = new ArrayList<String>(explorers.size());

      for (Explorer explorer : explorers) {
         if (!explorer.isExplorerPrivate()) {
            result.add(explorer.getExplorerIdentifier());
         }
      }
      return result;

   }

   /**
    * The store is updated before the listener is notified, so a listener that reads the store
    * during the callback already sees the service.
    */
   @Override
   public void serviceFound(Explorer explorer, Description description,
         Device device) {
      Log.debug(TAG, "serviceFound: device=" + device.getUuid() + ", service="
            + description.getSid() + ", explorer="
            + explorer.getExplorerIdentifier());
      // First add/update service, then report that it's up
      discoveryStore.addOrUpdateService(description, device);
      devFoundListener.serviceFound(explorer, description, device);
   }

   @Override
   public void serviceLost(Explorer explorer, Description description,
         Device device) {
      Log.debug(TAG, "serviceLost: device=" + device.getUuid() + ", service="
            + description.getSid() + ", explorer="
            + explorer.getExplorerIdentifier());
      // The listener is notified only when the store actually removed the service, so repeated
      // losses of the same service produce a single callback.
      if (discoveryStore.removeService(device.getUuid(), description.getSid())) {
         devFoundListener.serviceLost(explorer, description, device);
      }
   }

   @Override
   public void onNetworkConnected(String transportId) {
      Log.debug(TAG, "Network connected, transportId=" + transportId);

      // Only explorers that list this transport id among their associated transports are told
      // about the connection.
      Set<Explorer> explorers = getExplorersByTransport(transportId);
      for (Explorer gd : explorers) {
         gd.onNetworkConnected(transportId);
      }
   }

   @Override
   public void onNetworkDisconnected(String transportId) {
      Log.debug(TAG, "Network disconnected, transportId=" + transportId);

      Set<Explorer> explorers = getExplorersByTransport(transportId);
      for (Explorer gd : explorers) {
         gd.onNetworkDisconnected(transportId);
      }
      // The verifier's state for this transport is cleared only after every matching explorer has
      // been notified.
      connectivityVerifier.clear(transportId);
   }

   /**
    * Function to get device from its Uuid.
    *
    * @param deviceUuid
    *           Uuid of the required device
    * @return Returns a active device or null if the required device is
    *         inactive.
    */
   @Override
   public Device getDevice(String deviceUuid) {
      return discoveryStore.getDevice(deviceUuid, true);
   }

   /**
    * This function will try to get the device and will not consider is active
    * or not.
    *
    * @param deviceUuid
    *           The device Uuid
    * @return The device according to the device Uuid, or null if not found
    */
   public Device getDisabledDevice(String deviceUuid) {
      return discoveryStore.getDisabledDevice(deviceUuid);
   }

   @Override
   public DiscoveryStore getDiscoveryStore() {
      return discoveryStore;
   }

   @Override
   public CachedServiceUpdates getCachedServiceUpdates() {
      return announcementCache;
   }

   /**
    * The check itself is done by the verifier that was started in start.
    */
   public void verifyConnectivity(List<Device> devices) {
      connectivityVerifier.checkConnectivity(devices);
   }

   /**
    * Gets explorers associated with the specified transportID.
    *
    * @param transportId
    *           transportId
    * @return a set of explorers
    */
   public Set<Explorer> getExplorersByTransport(String transportId) {

      // A null transport id matches nothing and gives an empty set. Because the result is a set,
      // an explorer that lists the same id twice appears once.
      Collection<Explorer> allExplorers = getExplorers();
      // The capacity is twice the number of explorers, so four explorers size the set at eight.
      Set<Explorer> explorers = new HashSet<Explorer>(
            allExplorers.size() * 2);
      for (Explorer gd : allExplorers) {
         String[] transportIds = gd.getAssociatedTransportIdentifiers();
         for (String id : transportIds) {
            if (transportId != null && transportId.equals(id)) {
               explorers.add(gd);
            }
         }
      }
      return explorers;
   }

   private void stopExplorerSafely(Explorer explorer, boolean appStop) {
      try {
         if (explorer != null) {
            explorer.stop(appStop);
         }
      } catch (Throwable e) {
         Log.debug(TAG, "Fail to stop the explorer", e);
      }
   }

   /**
    * An unknown id is recorded as given, while an explorer that throws is recorded under its own
    * identifier. Every id is tried whatever happened to the earlier ones.
    */
   private Set<String> searchForDevicesAndGetFailedExplorers(List<String> explorerIds, boolean includeExternals) {
      Set<String> failedExplorers = new HashSet<String>();
      for (String explorerId : explorerIds) {
         Explorer explorer = getExplorerById(explorerId);
         if (explorer != null) {
            try {
               explorer.search(includeExternals);
            } catch (Throwable e) {
               Log.debug(TAG, "Fail to search on explorer, explorer id=" + explorer.getExplorerIdentifier());
               failedExplorers.add(explorer.getExplorerIdentifier());
            }
         } else {
            failedExplorers.add(explorerId);
         }
      }
      return failedExplorers;
   }

   /**
    * An unknown id or a stopSearch that throws adds the requested id to the failures. The loop
    * always continues to the next id.
    */
   private Set<String> cancelSearchAndGetFailedExplorers(List<String> explorerIds) {
      Set<String> failedExplorers = new HashSet<String>();
      for (String explorerId : explorerIds) {
         Explorer explorer = getExplorerById(explorerId);
         if (explorer != null) {
            try {
               explorer.stopSearch();
            } catch (Throwable e) {
               Log.debug(TAG, "Failed to mark discoverable for explorer, explore id=" + explorerId, e);
               failedExplorers.add(explorerId);
            }
         } else {
            failedExplorers.add(explorerId);
         }
      }
      return failedExplorers;
   }

   private Set<String> makeDiscoverableAndGetFailedExplorers(List<String> explorerIds) {
      return changeDiscoverabilityByExplorerIds(explorerIds, true);
   }

   private Set<String> makeNotDiscoverableAndGetFailedExplorers(List<String> explorerIds) {
      return changeDiscoverabilityByExplorerIds(explorerIds, false);
   }

   /**
    * Shared by both directions: true calls makeDiscoverable and false calls stopDiscoverable.
    * Unknown or throwing explorers are collected rather than stopping the loop.
    */
   private Set<String> changeDiscoverabilityByExplorerIds(List<String> explorerIds, boolean discoverable) {
      Set<String> failedExplorers = new HashSet<String>();
      for (String explorerId : explorerIds) {
         Explorer explorer = getExplorerById(explorerId);
         if (explorer != null) {
            try {
               if (discoverable) {
                  explorer.makeDiscoverable();
               } else {
                  explorer.stopDiscoverable();
               }
            } catch (Throwable e) {
               Log.debug(TAG, "Failed to mark discoverable for explorer, explore id=" + explorerId, e);
               failedExplorers.add(explorerId);
            }
         } else {
            failedExplorers.add(explorerId);
         }
      }
      return failedExplorers;
   }

   private List<String> getExplorerIdList(List<String> explorerIds) {
      // Only null widens to all available explorers. An empty list stays empty, so nothing is
      // attempted and nothing throws.
      return explorerIds == null ? getAvailableExplorers() : explorerIds;
   }

   private List<String> getListFromArray(String[] array) {
      return array == null ? null : Arrays.asList(array);
   }

   /**
    * The message starts with the action name and ends with every failed id, for example "Start
    * search failed on explorers, explorers ids=[x]".
    */
   private void throwIfActionFailed(Set<String> failedExplorers, String actionName) {
      if (!failedExplorers.isEmpty()) {
         throw new IllegalStateException(actionName
               + " failed on explorers, explorers ids=" + failedExplorers);
      }
   }

   /**
    * This runnable is started whenever a connection is established to a remote
    * device. It exchanges services of the remote device.
    */
   private class ExchangeDeviceServicesRunnable implements Runnable {

      /**
       * All four values are captured when the connection is handled, and the worker thread only
       * reads them.
       */
      private final Explorer explorer;
      private final Device remoteDevice;
      private final String servicesHash;
      private final String channel;

      private ExchangeDeviceServicesRunnable(Device remoteDevice, Explorer explorer,
                                     String servicesHash, String channel) {
         this.explorer = explorer;
         this.remoteDevice = remoteDevice;
         this.servicesHash = servicesHash;
         this.channel = channel;
      }

      /**
       * The UUID stays in servicesExchangeInProgress only while this method runs. A second
       * connection from the same device during that time returns at once.
       */
      @Override
      public void run() {
         // If services are already being exchanged then return
         if (!servicesExchangeInProgress.add(remoteDevice.getUuid())) {
            Log.info(TAG, "Services already being exchanged for :" + remoteDevice.getUuid());
            return;
         }
         try {
            // Exchange services only when they could not be resolved from the hash
            if (DiscoveryUtil.servicesFoundWithHash(remoteDevice, servicesHash,
                  discoveryStore, DiscoveryManager.this, explorer, false) == null) {
               DiscoveryUtil.exchangeDeviceServices(remoteDevice, DiscoveryManager.this,
                     channel, explorer, discoveryStore);
            }
         } finally {
            // Removal in finally frees the UUID even when the exchange throws, so a later
            // connection can exchange services again.
            servicesExchangeInProgress.remove(remoteDevice.getUuid());
         }
      }
   }

}
