/*
 * Keeps an in-memory cache of discovered devices and their services, keyed by device UUID, and
 * links it to a persistent store that maps short snapshot hashes to service lists. Explorers feed
 * devices and service descriptions in through the add, update and remove methods. The lookup
 * methods read the same map under the object's monitor and usually hand back the freshly built
 * local device for the local UUID rather than its stored copy. A repeating background task started
 * by the constructor drops disabled entries once the cache grows past its limit and asks the
 * persistent provider to trim the hash table, until cleanUp() zeroes the interval. The static hash
 * helpers sort a service list by sid and hash its string form, so equal service sets give equal
 * hashes.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PersistentDiscoveryFeature;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DiscoveryStore {
   private static final int DEFAULT_DEVICE_CACHE_SIZE = 300;
   private static final int DEFAULT_HASH_CACHE_SIZE = 2000;
   /**
    * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
    */
   private static final long DEFAULT_PURGE_INTERVAL = 43200000L;
   /**
    * Snapshot hashes are cut to at most this many leading characters of the full one-way hash.
    */
   private static final int HASH_LENGTH = 10;
   private static final long INVALID_ID = -1L;
   private static final String TAG = "DiscoveryStore";
   /**
    * Stateless and shared by every instance and by the static hash helpers.
    */
   private static DiscoveryStore.ServiceComparator serviceComparator = new DiscoveryStore.ServiceComparator();
   private final int maxDeviceCacheSize;
   private final int maxHashCacheSize;
   /**
    * Volatile because cleanUp() writes it from a caller's thread while the purge task reads it on
    * the platform worker thread.
    */
   private volatile long purgeInterval;
   /**
    * Keyed by device UUID and guarded by this object's monitor, since every method that touches it
    * is synchronized. The local device's record is put here at construction and again by
    * clearExternalDevices().
    */
   private final Map<String, DeviceServicesRecord> deviceServicesMap;

   public DiscoveryStore(int maxDeviceCacheSize, int maxHashCacheSize, long purgeInterval) {
      this.maxDeviceCacheSize = maxDeviceCacheSize;
      this.maxHashCacheSize = maxHashCacheSize;
      this.purgeInterval = purgeInterval;
      // The map is pre-sized to the device limit, but nothing caps inserts; the limit only matters
      // to purgeDisabledEntries().
      this.deviceServicesMap = new HashMap<String, DeviceServicesRecord>(maxDeviceCacheSize);
      String localUuid = WhisperLinkUtil.getLocalDeviceUUID();
      DeviceServicesRecord localRecord = new DeviceServicesRecord(WhisperLinkUtil.getLocalDevice(true));
      this.deviceServicesMap.put(localUuid, localRecord);
      // The interval is passed as both the delay and the period, so with the defaults the first
      // purge runs twelve hours after construction.
      ThreadUtils.postDelayedToWPThread("DiscoveryStore_purge", new Runnable() {
         public void run() {
            // A zero interval means cleanUp() was called; throwing stops the repeating task.
            if (DiscoveryStore.this.purgeInterval == 0L) {
               throw new RuntimeException("cancel");
            } else {
               DiscoveryStore.this.purgeDisabledEntries();
               DiscoveryStore.this.purgeDatabase();
            }
         }
      }, this.purgeInterval, this.purgeInterval);
   }

   /**
    * Hands the hash-cache limit to the persistent provider, which owns the counting and removal.
    * It does nothing when no platform manager or provider exists.
    */
   private void purgeDatabase() {
      PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
      if(platformManager != null) {
         HashServicesProvider hashServicesProvider = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
         if(hashServicesProvider != null) {
            hashServicesProvider.countAndPurge(this.maxHashCacheSize);
         }
      }

   }

   public DiscoveryStore() {
      this(DEFAULT_DEVICE_CACHE_SIZE, DEFAULT_HASH_CACHE_SIZE, DEFAULT_PURGE_INTERVAL);
   }

   /**
    * This runs only when the cache holds more than maxDeviceCacheSize entries, and then it removes
    * every disabled record, not just enough to get under the limit. For example, with a limit of
    * 300, 301 entries and 50 disabled, 251 remain. Enabled records are never removed here, so the
    * map can stay above the limit.
    */
   public synchronized void purgeDisabledEntries() {
      if(this.deviceServicesMap.size() > this.maxDeviceCacheSize) {
         Iterator<Entry<String, DeviceServicesRecord>> iterator = this.deviceServicesMap.entrySet().iterator();

         while(iterator.hasNext()) {
            DeviceServicesRecord record = iterator.next().getValue();
            if(record != null && !record.isEnabled()) {
               iterator.remove();
            }
         }

      }
   }

   public synchronized void clear() {
      // This removes the local device's record too, so getPublicServicesOnLocalDevice() has no
      // local record to read until one is added again.
      this.deviceServicesMap.clear();
   }

   /**
    * Keeps the existing local record, with its services, across the clear. A fresh one is built
    * only if the local record was already gone.
    */
   public synchronized void clearExternalDevices() {
      String localUuid = WhisperLinkUtil.getLocalDeviceUUID();
      DeviceServicesRecord localRecord = this.deviceServicesMap.remove(localUuid);
      if(localRecord == null) {
         localRecord = new DeviceServicesRecord(WhisperLinkUtil.getLocalDevice(true));
      }
      this.deviceServicesMap.clear();
      this.deviceServicesMap.put(localUuid, localRecord);
   }

   /**
    * Returns true when the cache changed. A description with an empty sid is logged and ignored.
    * For an unknown UUID, a new record holding both the device and this one service is created.
    */
   public synchronized boolean addOrUpdateService(Description description, Device device) {
      String uuid = device.getUuid();
      boolean changed;
      if(StringUtil.isEmpty(description.getSid())) {
         Log.warning(TAG, "Empty service id from " + uuid + " is not supported");
         changed = false;
      } else {
         if(this.deviceServicesMap.containsKey(uuid)) {
            changed = this.deviceServicesMap.get(uuid).updateService(description);
         } else {
            DeviceServicesRecord record = new DeviceServicesRecord(device, description);
            this.deviceServicesMap.put(uuid, record);
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Returns true if the record was just created or if updateDevice reports a change. For a new
    * UUID, the empty record is first stored and then updated with this explorer's view of the
    * device.
    */
   public synchronized boolean addOrUpdateDevice(Explorer explorer, Device device) {
      String uuid = device.getUuid();
      DeviceServicesRecord record = this.deviceServicesMap.get(uuid);
      boolean added;
      if(record == null) {
         record = new DeviceServicesRecord(device);
         this.deviceServicesMap.put(uuid, record);
         added = true;
      } else {
         added = false;
      }

      boolean updated = record.updateDevice(explorer, device);
      return added | updated;
   }

   /**
    * Returns false when the UUID has no record; otherwise the record decides whether the sid was
    * present.
    */
   public synchronized boolean removeService(String uuid, String sid) {
      DeviceServicesRecord record = this.getDeviceServicesRecord(uuid);
      return record != null && record.removeService(sid);
   }

   /**
    * Delegates to the record, passing only the explorer, so the record decides whether that
    * explorer's removal changes it. The map entry itself always stays.
    */
   public synchronized boolean removeDevice(Explorer explorer, Device device) {
      boolean removed;
      String uuid = device.getUuid();
      if(this.deviceServicesMap.containsKey(uuid)) {
         removed = this.deviceServicesMap.get(uuid).removeDevice(explorer);
      } else {
         removed = false;
      }

      return removed;
   }

   public synchronized DeviceServicesRecord getDeviceServicesRecord(String uuid) {
      return this.deviceServicesMap.get(uuid);
   }

   /**
    * Returns an immutable empty list for an unknown UUID, so callers must not add to the result in
    * that case.
    */
   public synchronized List<Description> getServices(String uuid) {
      DeviceServicesRecord record = this.getDeviceServicesRecord(uuid);
      List<Description> services;
      if(record != null) {
         services = record.getServices();
      } else {
         services = Collections.emptyList();
      }

      return services;
   }

   public synchronized Device getEnabledDevice(Entry<String, DeviceServicesRecord> entry) {
      return this.getDevice(entry, true);
   }

   /**
    * For the local UUID the stored record is bypassed and the local device is rebuilt, regardless
    * of enabledOnly. Otherwise, when enabledOnly is true the record must be enabled, and when it
    * is false any record qualifies; the record may still return null.
    */
   public synchronized Device getDevice(String uuid, boolean enabledOnly) {
      Device device;
      if(StringUtil.isEmpty(uuid)) {
         device = null;
      } else if(uuid.equals(WhisperLinkUtil.getLocalDeviceUUID())) {
         device = WhisperLinkUtil.getLocalDevice(true);
      } else {
         DeviceServicesRecord record = this.getDeviceServicesRecord(uuid);
         if(record != null && (enabledOnly && record.isEnabled() || !enabledOnly)) {
            device = record.getDevice(enabledOnly);
         } else {
            device = null;
         }
      }

      return device;
   }

   /**
    * Unlike the other device lookups, this has no local-device shortcut and reads the stored
    * record for every UUID.
    */
   public synchronized Device getDisabledDevice(String uuid) {
      Device device = null;
      if(!StringUtil.isEmpty(uuid)) {
         DeviceServicesRecord record = this.getDeviceServicesRecord(uuid);
         if(record != null) {
            device = record.getDisabledDevice();
         }
      }

      return device;
   }

   /**
    * Follows the same rules as the UUID overload, but takes a map entry so the iteration loops
    * avoid a second lookup. An entry with an empty key or a null record yields null.
    */
   public synchronized Device getDevice(Entry<String, DeviceServicesRecord> entry, boolean enabledOnly) {
      Device device;
      if(entry == null) {
         device = null;
      } else {
         String uuid = entry.getKey();
         DeviceServicesRecord record = entry.getValue();
         if(!StringUtil.isEmpty(uuid) && record != null) {
            if(WhisperLinkUtil.getLocalDeviceUUID().equals(uuid)) {
               device = WhisperLinkUtil.getLocalDevice(true);
            } else if(enabledOnly && record.isEnabled() || !enabledOnly) {
               device = record.getDevice(enabledOnly);
            } else {
               device = null;
            }
         } else {
            device = null;
         }
      }

      return device;
   }

   /**
    * Skips every entry for which getDevice(entry, enabledOnly) returns null, so the list can be
    * shorter than the map.
    */
   public synchronized List<Device> getDevices(boolean enabledOnly) {
      List<Device> devices = new ArrayList<Device>(this.deviceServicesMap.size());

      for(Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
         Device device = this.getDevice(entry, enabledOnly);
         if(device != null) {
            devices.add(device);
         }
      }

      return devices;
   }

   public synchronized List<Device> getDevices(String sid) {
      return this.getDevices(sid, true);
   }

   /**
    * A device is included only if its record reports the sid through hasService(sid). The
    * enabledOnly flag is applied to the device, not to the service.
    */
   public synchronized List<Device> getDevices(String sid, boolean enabledOnly) {
      List<Device> devices = new ArrayList<Device>();

      for(Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
         Device device = this.getDevice(entry.getValue(), entry.getKey(), sid, enabledOnly);
         if(device != null) {
            devices.add(device);
         }
      }

      return devices;
   }

   /**
    * With an empty sid, every device the record returns is listed. Otherwise the service must be
    * found under the same enabledOnly rule and be within the access level hinted for that device.
    * The local UUID gets no special handling here.
    */
   public synchronized List<Device> getDevicesWithExposedService(String sid, boolean enabledOnly) {
      List<Device> devices = new ArrayList<Device>();

      for(Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
         DeviceServicesRecord record = entry.getValue();
         Device device = record.getDevice(enabledOnly);
         if(device != null) {
            if(StringUtil.isEmpty(sid)) {
               devices.add(device);
            } else {
               Description service = record.getService(enabledOnly, sid);
               if(service != null && WhisperLinkUtil.isServiceWithinAccessLevel(service, WhisperLinkUtil.getHintedAuthLevel(device))) {
                  devices.add(device);
               }
            }
         }
      }

      return devices;
   }

   public synchronized Device getDevice(String uuid, String sid, boolean enabledOnly) {
      DeviceServicesRecord record = this.getDeviceServicesRecord(uuid);
      return this.getDevice(record, uuid, sid, enabledOnly);
   }

   /**
    * The service check comes first, so even the local device is returned only when its record
    * lists the sid.
    */
   public synchronized Device getDevice(DeviceServicesRecord record, String uuid, String sid, boolean enabledOnly) {
      Device device;
      if(record != null && record.hasService(sid)) {
         if(WhisperLinkUtil.isLocalDevice(uuid)) {
            device = WhisperLinkUtil.getLocalDevice(true);
         } else {
            device = record.getDevice(enabledOnly);
         }
      } else {
         device = null;
      }

      return device;
   }

   /**
    * The record as a whole must be enabled; the service is then looked up by sid alone.
    */
   public synchronized Description getEnabledService(String uuid, String sid) {
      DeviceServicesRecord record = this.getDeviceServicesRecord(uuid);
      Description service;
      if(record != null && record.isEnabled()) {
         service = record.getService(sid);
      } else {
         service = null;
      }

      return service;
   }

   /**
    * Reads the local record directly, so it depends on that record being present in the map.
    */
   public synchronized List<Description> getPublicServicesOnLocalDevice() {
      String localUuid = WhisperLinkUtil.getLocalDeviceUUID();
      return this.getDeviceServicesRecord(localUuid).getPublicServices(true);
   }

   /**
    * The local device appears in the list as the rebuilt local device, paired with the services
    * stored in its record.
    */
   public synchronized List<DeviceServices> getAllDeviceServices() {
      List<DeviceServices> deviceServicesList = new ArrayList<DeviceServices>();

      for(Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
         Device enabledDevice = this.getEnabledDevice(entry);
         if(enabledDevice != null) {
            DeviceServicesRecord record = entry.getValue();
            DeviceServices deviceServices = new DeviceServices(enabledDevice, record.getServices());
            deviceServicesList.add(deviceServices);
         }
      }

      return deviceServicesList;
   }

   /**
    * Same walk as getAllDeviceServices(), but each device's services are filtered by the access
    * level hinted for that device.
    */
   public synchronized List<DeviceServices> getAllExposedDeviceServices() {
      List<DeviceServices> deviceServicesList = new ArrayList<DeviceServices>();

      for(Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
         Device enabledDevice = this.getEnabledDevice(entry);
         if(enabledDevice != null) {
            List<Description> services = entry.getValue().getServices();
            List<Description> exposedServices = getExposedServices(services, enabledDevice);
            DeviceServices deviceServices = new DeviceServices(enabledDevice, exposedServices);
            deviceServicesList.add(deviceServices);
         }
      }

      return deviceServicesList;
   }

   /**
    * A null list gives null, not an empty list. The hinted level is computed once per device and
    * applied to every description.
    */
   public static List<Description> getExposedServices(List<Description> services, Device device) {
      List<Description> exposedServices;
      if(services == null) {
         exposedServices = null;
      } else {
         exposedServices = new ArrayList<Description>();
         int hintedAuthLevel = WhisperLinkUtil.getHintedAuthLevel(device);

         for(Description description : services) {
            if(WhisperLinkUtil.isServiceWithinAccessLevel(description, hintedAuthLevel)) {
               exposedServices.add(description);
            }
         }
      }

      return exposedServices;
   }

   /**
    * Only non-empty lists are hashed and saved. A save result of INVALID_ID, which also covers a
    * missing platform manager or provider, is only logged. Hashing sorts the caller's list in
    * place.
    */
   public static void addToHashServiceMap(String uuid, List<Description> services) {
      if(services != null && !services.isEmpty()) {
         String snapshotHash = getSnapshotHash(services);
         if(StringUtil.isEmpty(snapshotHash)) {
            Log.error(TAG, "services are not empty, but snapshot hash is empty");
         } else {
            Log.debug(TAG, String.format("Adding hash %s for services from device %s", snapshotHash, uuid));
            if(saveHashServicesToDB(snapshotHash, services) == INVALID_ID) {
               Log.error(TAG, "Fail to save hash services pair into database");
            }

         }
      } else {
         Log.warning(TAG, "services is in valid, don't save to database");
      }
   }

   /**
    * Returns the provider's id for the stored pair, or INVALID_ID when no manager or provider is
    * available.
    */
   private static long saveHashServicesToDB(String hash, List<Description> services) {
      long id = INVALID_ID;
      PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
      if(platformManager != null) {
         HashServicesProvider hashServicesProvider = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
         if(hashServicesProvider != null) {
            id = hashServicesProvider.addHashServices(hash, services);
         } else {
            Log.debug(TAG, "hash service provider doesn't exist");
         }
      }

      return id;
   }

   /**
    * Reads only the persistent provider, not the in-memory map, so it needs no lock. An empty
    * hash, a missing manager or provider, or a null result all give an immutable empty list.
    */
   public List<Description> getServicesByHash(String hash) {
      List<Description> services;
      if(StringUtil.isEmpty(hash)) {
         services = Collections.emptyList();
      } else {
         PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
         if(platformManager != null) {
            HashServicesProvider hashServicesProvider = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
            if(hashServicesProvider != null) {
               services = hashServicesProvider.getServicesByHash(hash);
               if(services != null) {
                  return services;
               }
            }
         }

         services = Collections.emptyList();
      }

      return services;
   }

   /**
    * The hash is passed on unchecked. Without a manager or provider the answer is false.
    */
   public boolean hasHash(String hash) {
      boolean found = false;
      PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
      if(platformManager != null) {
         HashServicesProvider hashServicesProvider = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
         if(hashServicesProvider != null) {
            found = hashServicesProvider.hasHash(hash);
         } else {
            Log.debug(TAG, "hash service provider doesn't exist");
         }
      }

      return found;
   }

   /**
    * The returned list is the one that was hashed, so it comes back sorted by sid.
    */
   public List<Description> addSelfToHashServiceMap() {
      Device localDevice = WhisperLinkUtil.getLocalDevice(false);
      List<Description> publicServices = this.getPublicServicesOnLocalDevice();
      String localUuid = localDevice.getUuid();
      addToHashServiceMap(localUuid, publicServices);
      return publicServices;
   }

   /**
    * Because hashing sorts the list first, the local hash depends only on which public services
    * exist, not on their stored order.
    */
   public synchronized String getLocalSnapshotHash() {
      List<Description> publicServices = this.getPublicServicesOnLocalDevice();
      return getSnapshotHash(publicServices);
   }

   /**
    * Applies removeDevice(explorer) to every record, including the local one, and leaves every
    * entry in the map.
    */
   public synchronized void disableAllDevices(Explorer explorer) {
      for(DeviceServicesRecord record : this.deviceServicesMap.values()) {
         if(record != null) {
            record.removeDevice(explorer);
         }
      }

   }

   /**
    * The purge task is not cancelled right away; it stops the next time it fires and sees the
    * zero.
    */
   public void cleanUp() {
      this.purgeInterval = 0L;
   }

   /**
    * Sorts the given list in place by sid, hashes its toString() form, and keeps at most the first
    * HASH_LENGTH characters. For example, a 40-character hash is cut to its first 10 characters,
    * while a 6-character hash is kept whole. A null or empty list gives the hash of the empty
    * string, and that result is not truncated.
    */
   public static String getSnapshotHash(List<Description> services) {
      String snapshotHash;
      if(services != null && !services.isEmpty()) {
         Collections.sort(services, serviceComparator);
         String servicesString = services.toString();
         String fullHash = EncryptionUtil.oneWayHash(servicesString);
         int length = fullHash.length();
         if(length > HASH_LENGTH) {
            length = HASH_LENGTH;
         }

         snapshotHash = fullHash.substring(0, length);
      } else {
         snapshotHash = EncryptionUtil.oneWayHash("");
      }

      return snapshotHash;
   }

   /**
    * Uses the same sid order as getSnapshotHash(), so a list sorted here hashes the same as one
    * sorted there.
    */
   public static void sortServices(List<Description> services) {
      if(services == null) {
         Log.error(TAG, "Invalid input null services, can't sort");
      } else {
         Collections.sort(services, serviceComparator);
      }
   }

   /**
    * Orders descriptions by sid alone, so two descriptions with the same sid compare as equal.
    * Every sid must be non-null, or the comparison fails.
    */
   public static class ServiceComparator implements Comparator<Description> {
      public int compare(Description first, Description second) {
         return first.getSid().compareTo(second.getSid());
      }
   }
}
