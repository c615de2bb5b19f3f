package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps a copy of a device's services and routes
 */
public class DeviceServicesRecord {
    /**
     * Inet routes are not kept in the shared device. Each explorer's inet route lives in its own
     * device in inetExplorerDevices, and one of them is merged into the copies handed out. All
     * other transports are merged into the shared device.
     */
    private static final String TAG = "DeviceServicesRecord";

    /**
     * Device associated with DeviceServicesRecord.
     */
    private Device device;
    /**
     * Map to contain services per device
     */
    private final Map<String, Description> servicesMap;
    /**
     * Map to hold every explorer and its associated enabled state for routes discovered by that explorer.
     */
    private final Map<String, Boolean> enabledExplorers;

    /**
     * For device with multiple inet route being discovered by many explorers,  record each explorer associated device.
     */
    private Map<String, Device> inetExplorerDevices;

    /**
     * Maintains list of explorers by priority order to preference inet routes when multiple explorers discover route information for the same inet route.
     */
    private LinkedList<String> inetExplorersPriority;

    /** Used to aggregate the effective result of hasDeviceChangedInternal method */
    private static class DeviceChangedResult {
        boolean hasDeviceChanged;
        boolean inetRouteDiscovered; 

        public DeviceChangedResult(boolean hasDeviceChanged, boolean inetRouteDiscovered) {
            this.hasDeviceChanged = hasDeviceChanged;
            this.inetRouteDiscovered = inetRouteDiscovered;
        }
    }

    /**
     * Returns the device recorded for the given explorer, creating an empty one if none exists yet.
     * 
     * @param explorerId
     */
    private synchronized Device getInetExplorerDevice(String explorerId) {
        // Creates and records an empty device as a side effect, so merely asking about an explorer
        // adds it to inetExplorerDevices.
        Device explorerDevice = inetExplorerDevices.get(explorerId);
        if (explorerDevice == null) {
            explorerDevice = new Device();
            inetExplorerDevices.put(explorerId, explorerDevice);
        }
        return explorerDevice;
    }

    PlatformCoreManager getPlatformCoreManager() {
        return PlatformCoreManager.getPlatform();
    }

    /* *****************************Constructor ***************************************** */
    public DeviceServicesRecord(Device device) {
        this(device, null);
    }

    public DeviceServicesRecord(Device device, Description service) {
        if (device != null) {
            // Routes are dropped from the stored copy so that routes come only from explorer
            // updates. When device is null the field stays null.
            this.device = new Device(device);
            this.device.routes = null;
        }
        servicesMap = new HashMap<>();
        if (service != null) {
            servicesMap.put(service.getSid(), service);
        }
        enabledExplorers = new HashMap<>();
        inetExplorerDevices = new HashMap<>();
        inetExplorersPriority = new LinkedList<>();
        initializeInetExplorersPriority();
    }

    /* *****************************inet explorers priority ***************************************** */
    /**
     * Initialize inetExplorersPriority with priority on: 1. mdns 2. tclocal, each added to front of list, higher priority -> higher position in list.
     */
    private synchronized void initializeInetExplorersPriority() {
        inetExplorersPriority.clear();
        inetExplorersPriority.addFirst("tclocal");
        // Each addFirst goes in front, so the later call wins and mdns ends up ahead of tclocal.
        // Only ids in this list can ever supply the inet route.
        inetExplorersPriority.addFirst("mdns");
    }

    /**
     * Move the given explorer to the front of inetExplorersPriority, if it is listed there.
     * 
     * @param explorerId
     */
    private synchronized void assignInetExplorerHighestPriority(String explorerId) {
        // An explorer not already in the list is not added, so promotion never widens the set of
        // inet sources.
        if (inetExplorersPriority.remove(explorerId)) {
            inetExplorersPriority.addFirst(explorerId);
        }
    }

    /**
     * Search for set of explorers from inetExplorersPriority in priority order and return first match.
     *
     * @param explorerIds Set of explorer type  
     * @return explorerId descriptor with highest priority among the given set hashSet; null if non can be found.
     */
    private synchronized String getHighestPriorityInetExplorerInSet(Set<String> explorerIds) {
        // Returns null for an empty set or when no listed explorer is in it.
        for (String inetExplorerId : inetExplorersPriority) {
            if (explorerIds.contains(inetExplorerId)) {
                return inetExplorerId;
            }
        }
        return null;
    }

    /* *****************************routes update ***************************************** */
    /**
     * @return device with consolidated enabled information
     */
    private synchronized Device getConsolidatedRouteDevice() {
        // Work on a copy so callers can strip routes without altering the record.
        Device copyOfDevice= this.device.deepCopy();

        //highest priority explorer among the enabled explorers
        String explorerId = getHighestPriorityInetExplorerInSet(getEnabledExplorerIds());
        if (explorerId == null) {
            //if none found, fall back to all recorded explorers
            explorerId = getHighestPriorityInetExplorerInSet(enabledExplorers.keySet());
        }
        if (explorerId != null) {
            // Replaces any inet entry in the copy. The value is null when the chosen explorer
            // recorded no inet route.
            copyOfDevice.putToRoutes(
                    "inet",
                    getDeviceRoute(getInetExplorerDevice(explorerId),
                            "inet"));
        }

        Log.debug(TAG, String
                .format("Returning inet route from for device %s - explorer %s; inet explorers recorded: %d, inet explorers enabled: %d",
                        WhisperLinkUtil.getFormattedDeviceUuid(device), explorerId,
                        inetExplorerDevices.size(),
                        getEnabledExplorersDiscoveringRoute("inet").size()));

        return copyOfDevice;
    }

    private Route getDeviceRoute(Device device, String routeType) {
        Route retRoute = null;
        if (device != null) {
            Map <String, Route> routes = device.routes;
            if(routes!=null && routes.size()!=0) {
                retRoute = routes.get(routeType);
            }
        }
        return retRoute;
    }

    /* *****************************device ***************************************** */
    /**
     * @return a copy of device associated with this DeviceServicesRecord, with consolidated inet route.
     */
    public synchronized Device getDevice() {
        return getConsolidatedRouteDevice();
    }

    /**
     * @param routeNeedEnable
     * @return a copy of device associated with this DeviceServicesRecord, route and device based on if device is enabled and routeNeedEnable.
     */
    public synchronized Device getDevice(boolean routeNeedEnable) {
        // With routeNeedEnable false, the full consolidated copy is returned whether or not the
        // device is enabled.
        Device copyOfDevice = getConsolidatedRouteDevice();
        //check device enabled and add/remove routes which are requested
        if (isEnabled() && routeNeedEnable) {
            // if device is enabled and routes are enabled, return routes that are enabled
            copyOfDevice = getDeviceWithEnabledRoutes(copyOfDevice);
        } else if (routeNeedEnable) {
            // if device is disabled and routes are enabled return null device
            copyOfDevice = null;
        }
        return copyOfDevice;
    }

     /**
     * @return a clone of device associated with this DeviceServicesRecord, with disabled routes only
     */
    public synchronized Device getDisabledDevice() {
        // When the device is disabled every route counts as disabled, so the whole copy is
        // returned. Otherwise the transports of enabled explorers are removed.
        Device copyOfDevice = getConsolidatedRouteDevice();
        //if the device is enabled, strip its enabled routes; otherwise return the whole copy
        return (isEnabled())?getDeviceWithDisabledRoutes(copyOfDevice):copyOfDevice;
    }

    /**
     * Set the given device into this DeviceServicesRecord.
     * 
     * @param device
     */
    public synchronized void setDevice(Device device) {
        this.device = device;
    }

    /* *****************************service - ability ***************************************** */
    /**
     * @param ability
     * @return true if this DeviceServicesRecord has ability; false otherwise.
     */
    public synchronized boolean hasService(String ability) {
        return StringUtil.isEmpty(ability) ? false : servicesMap.containsKey(ability);
    }

    public synchronized boolean hasService(boolean isEnabled, String ability) {
        // True only when the service is present and the record's enabled state equals isEnabled.
        // An empty ability never matches.
        return (!StringUtil.isEmpty(ability)) && 
                servicesMap.containsKey(ability) && (isEnabled() == isEnabled);
    }

    /**
     * Update the given ability to this device.
     * 
     * @param ability
     * @return true if the service was added or changed; false if it was already present unchanged.
     */
    public synchronized boolean updateService(Description ability) {
        String key = ability.getSid();
        if (servicesMap.containsKey(key)) {
            Description curService = servicesMap.get(key);
            // Relies on Description.equals, so an identical description reported again counts as
            // no change.
            if (!curService.equals(ability)) {
                servicesMap.put(key, ability);
                return true;
            }
            return false;
        }
        servicesMap.put(key, ability);
        return true;
    }

    /**
     * Remove service with given service id
     * 
     * @param serviceId
     * @return true if service is removed; false otherwise.
     */
    public synchronized boolean removeService(String serviceId) {
        if (servicesMap.containsKey(serviceId)) {
            servicesMap.remove(serviceId);
            return true;
        }
        return false;
    }

    /* *****************************explorer route discovery ***************************************** */
    /**
     * Update device and it's routes, and update the enabled explorer for the route.
     * 
     * @param explorer
     * @param device
     * @return true if the explorer was newly enabled or the device changed.
     */
    public synchronized boolean updateDevice(Explorer explorer, Device device) {
        Log.debug(TAG, "Updating device=" + WhisperLinkUtil.getFormattedDeviceUuid(this.device));
        // The explorer is enabled before its routes are merged, so any explorer-set metric written
        // here is built from the inet routes recorded before this update. hasChanged is true only
        // when the explorer was disabled or unknown.
        boolean hasChanged = setEnabledExplorer(explorer.getExplorerIdentifier(), true);
        DeviceChangedResult res = hasDeviceChangedInternal(explorer, this.device, device, this);

        // an explorer newly reporting an inet route gets the highest priority,
        // unless it is the tclocal explorer
        if (hasChanged && res.inetRouteDiscovered && !isCloudLocalDiscovery(explorer, "inet")) {
            // inetRouteDiscovered is true whenever the explorer handles inet, even if its report
            // held no inet route. Promotion happens only on the update that newly enables it.
            assignInetExplorerHighestPriority(explorer.getExplorerIdentifier());
        }

        return hasChanged || res.hasDeviceChanged;
    }

    /**
     * Check if discovery device has any update from current device; the current device is updated with it.
     * 
     * @param explorer
     * @param currentDevice
     * @param discoverDevice the newly discovered device
     * @return hasDeviceChanged
     */
    public static boolean hasDeviceChanged(Explorer explorer, Device currentDevice, Device discoverDevice) {
        // Without a record, inet routes are merged into currentDevice like any other transport.
        return hasDeviceChangedInternal(explorer, currentDevice, discoverDevice, null).hasDeviceChanged;
    }

    private static DeviceChangedResult hasDeviceChangedInternal(Explorer explorer, Device currentDevice, Device discoverDevice, DeviceServicesRecord dsr) {
        // Either null means no change and no inet handling.
        if (discoverDevice == null || currentDevice == null) {
            return new DeviceChangedResult(false, false);
        }

        boolean inetResult = false;

        // Mutates currentDevice with the discovered info.
        boolean infoChanged = WPDeviceUtil.updateDeviceInfo(currentDevice, discoverDevice);
        Log.debug(TAG, "device info changed=" + infoChanged);

        String[] associatedTransports = explorer.getAssociatedTransportIdentifiers();
        boolean routeChanged = false;
        //Get latest route info from the given device and compare with the current saved device.
        for (String transport : associatedTransports) {
            // Only a record can hold per-explorer inet routes.
            if (dsr != null && transport.equals("inet")) {
                String explorerId = explorer.getExplorerIdentifier();
                Device explorerDeviceByInet = dsr.getInetExplorerDevice(explorerId);
                // Non-short-circuit | so the route update always runs, even after an earlier
                // transport reported a change.
                routeChanged = WPDeviceUtil.updateDeviceRoutes(explorerDeviceByInet, discoverDevice, transport, true)
                        | routeChanged;
                Log.debug(TAG, String.format("Updating record with local route. Explorer: %s Info changed: %s", explorerId, routeChanged));
                inetResult = true;
            } else {
                // |= likewise always evaluates the update.
                routeChanged |= WPDeviceUtil.updateDeviceRoutes(currentDevice, discoverDevice, transport, true);
            }
        }

        Log.debug(TAG, "route changed=" + routeChanged);
        return new DeviceChangedResult(infoChanged || routeChanged, inetResult);
    }

    //true for inet routes reported by the tclocal explorer
    private static boolean isCloudLocalDiscovery(Explorer explorer, String transportId) {
        return "tclocal".equals(explorer.getExplorerIdentifier()) && "inet".equals(transportId);
    }

    /**
     * Remove device with respectd to explorer, its discovered routes on associated transport of explorer.
     * 
     * @param explorer
     * @return true if the explorer was enabled and is now disabled; false otherwise.
     */
    public synchronized boolean removeDevice(Explorer explorer) {
        String explorerId = explorer.getExplorerIdentifier();
        //disable routes discovered by associated explorer
        boolean removed = false;
        // Unknown or already disabled explorers leave the record unchanged and return false.
        if (enabledExplorers.containsKey(explorerId)) {
            Boolean isRouteEnabled = enabledExplorers.get(explorerId);
            if (isRouteEnabled) {
                enabledExplorers.put(explorerId, false);
                if (inetExplorerDevices.containsKey(explorerId)) {
                    // Also disables every explorer whose recorded inet route matches this
                    // explorer's, this explorer included.
                    removeInetExplorersWithMatchingRoute(inetExplorerDevices.get(explorerId));
                }
                removed = true;
            }
        }
        return removed;
    }

    /* *****************************explorer route - enable/disable ***************************************** */
    /**
     * Disable current enabled explorer for the given found route.
     */
    public synchronized void removeInetExplorersWithMatchingRoute(Device foundDevice) {
        if (device != null) {
            //Search existing explorer devices for a matching inet route, then set the explorer to false
            Route route = getDeviceRoute(foundDevice, "inet");
            for (Map.Entry<String, Device> dsEntry : inetExplorerDevices.entrySet()) {
                Route recordedRoute = getDeviceRoute(dsEntry.getValue(), "inet");
                // Two missing routes count as different, so explorers with no inet route are never
                // disabled here.
                if (!areRoutesDifferent(route, recordedRoute)) {
                    enabledExplorers.put(dsEntry.getKey(), false);
                }
            }
        }
    }

    /**
     * @return true for the local device, or if any explorer is enabled; false otherwise.
     */
    public synchronized boolean isEnabled() {
        // The local device is always enabled. A remote one needs at least one enabled explorer, so
        // an empty map means disabled.
        if (!WhisperLinkUtil.isLocalDevice(device)) {
            for (String key : enabledExplorers.keySet()) {
                if (enabledExplorers.get(key)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /* *****************************get ***************************************** */
    /**
     * @return list of Description in the DeviceServicesRecord.
     */
    public synchronized List<Description> getServices() {
        List<Description> results = new ArrayList<>();
        results.addAll(servicesMap.values());
        return results;
    }

    /**
     * @param ability
     * @return the Description of the given ability.
     */
    public synchronized Description getService(String ability) {
        return servicesMap.get(ability);
    }

    public synchronized Description getService(boolean isEnabled, String ability) {
        // Null when the record's enabled state differs from isEnabled, even if the service exists.
        return (isEnabled() ==isEnabled)?servicesMap.get(ability):null;
    }

    /**
     * @return list of public Description, exclude private service of the local device.
     */
    public synchronized List<Description> getPublicServices(boolean isEnabled) {
        List<Description> results = new ArrayList<>();
        if (isEnabled() == isEnabled) {
            // Only the local device's list is filtered, keeping public services. Remote lists are
            // returned whole.
            if (WhisperLinkUtil.isLocalDevice(device)) {
                for (Description ds : servicesMap.values()) {
                    if (WhisperLinkUtil.isService(ds)
                            && WhisperLinkUtil.isServicePublic(ds.getAccessLevel())) {
                        results.add(ds);
                    }
                }
            } else {
                results.addAll(servicesMap.values());
            }
        }
        return results;
    }

    /* *****************************explorer route discovery ***************************************** */
    /**
     * change the enabled state of the record to the given value.
     * 
     * @param explorerId
     * @param isEnabled
     * @return true if the given explorer is enabled or disabled; otherwise false.
     */
    private synchronized boolean setEnabledExplorer(String explorerId, Boolean isEnabled) {
        // An unknown explorer counts as disabled, so disabling one returns false and adds no
        // entry.
        boolean hasChanged = isExplorerEnabled(explorerId) != isEnabled;
        if (hasChanged) {
             // Taken before the put so a change in the inet explorer count can be seen.
             SortedSet<String> discoverRoutesBefore = getEnabledExplorersDiscoveringRoute("inet");
            // Stored before the metric code, so a metric failure never undoes the state change.
            enabledExplorers.put(explorerId, isEnabled);
             try {
                 // Looks up the explorer on the platform. One the platform does not know supports
                 // no transports.
                 if (isEnabled && getSupportedTransports(explorerId).contains("inet")) {
                     writeLocalDiscoveryMetric(explorerId);
                 }
     
                 SortedSet<String> discoverRoutesAfter = getEnabledExplorersDiscoveringRoute("inet");
                 // Only one explorer toggles per call, so a size change means it joined or left
                 // the inet set.
                 if (discoverRoutesBefore.size() != discoverRoutesAfter.size()) {
                     writeLocalExplorerSetMetric(discoverRoutesAfter);
                 }
             } catch (Exception ex) {
                 //eat all metric generation errors
                 Log.debug(TAG, "Caught error when generating ", ex);
             }
        }
        return hasChanged;
    }

    private void writeLocalDiscoveryMetric(String id) {
        String metricName = getLocalDiscoveryMetricName(id);
        Log.metric(null, metricName, Log.LogHandler.Metrics.COUNTER, 1.0);
    }

    /**
     * Creates name for the metric written when an explorer supporting inet is enabled.
     *
     * @param explorerId
     * @return name of the metric to use for this discovery
     */
    String getLocalDiscoveryMetricName(String explorerId) {
        // For example, "mdns" gives "INET_DISCOVERY_mdns".
        return String.format("%s%s", "INET_DISCOVERY_", explorerId);
    }

    /*
     * Writes a metric for the current set of enabled explorers discovering inet routes.
     * SortedSet<String> discoverRoutesAfter in sorted order
     */
    private void writeLocalExplorerSetMetric(SortedSet<String> discoverRoutesAfter) {
        String metricName = getLocalExplorerSetMetricName(discoverRoutesAfter);
        Log.metric(null, metricName, Log.LogHandler.Metrics.COUNTER, 1.0);
    }

    /**
     * create the names for the metrics being written for explorer+inetindex recording routes
     *
     * @param discoverRoutesAfter
     * @return name of the metric to use for this discovery
     */
    String getLocalExplorerSetMetricName(SortedSet<String> discoverRoutesAfter) {
        StringBuilder explorerTypes = new StringBuilder();
        // Explorers {mdns, tclocal} with the same inet route give
        // "INET_EXPLORERS_mdns_tclocal_0.0", and with different routes
        // "INET_EXPLORERS_mdns_tclocal_0.1". An empty set gives "INET_EXPLORERS_NONENONE".
        if (discoverRoutesAfter.size() == 0) {
            explorerTypes.append("NONE");
        }
        else {
            for (String str : discoverRoutesAfter) {
                explorerTypes.append(str).append("_");
            }
        }

        StringBuilder inetIndexes = new StringBuilder();
        if (discoverRoutesAfter.size() == 0) {
            inetIndexes.append("NONE");
        } else {
            Route[] routesAfter = new Route[discoverRoutesAfter.size()];
            int i = 0;
            for (String explorer : discoverRoutesAfter) {
                // May create empty explorer devices through getInetExplorerDevice.
                routesAfter[i] = getDeviceRoute(getInetExplorerDevice(explorer), "inet");
                i++;
            }

            int [] inetIndexRoutes = new int[discoverRoutesAfter.size()];
            for (int j = 0; j < inetIndexRoutes.length; j++) {
                // Each explorer gets the index of the first earlier explorer with an equal route,
                // or else its own position. For a, b, c where c matches a, the indexes are 0.1.0.
                // Two explorers with no inet route never share an index.
                inetIndexRoutes[j] = j;
                boolean hasMatch = false;
                // Stops at the first match so the lowest matching index is kept.
                for (int k = 0; (k< j && !hasMatch); k++) {
                    if (!areRoutesDifferent(routesAfter[j], routesAfter[k])) {
                        //same route as an earlier explorer: reuse its index
                        inetIndexRoutes[j] = k;
                        hasMatch =true;
                    }
                }
                if (j != 0) {
                    inetIndexes.append(".");
                }
                inetIndexes.append(inetIndexRoutes[j]);
            }
        }

        String metricName = String.format("%s%s%s", "INET_EXPLORERS_", explorerTypes, inetIndexes);
        return metricName;

    }

    /**
     * @param explorerId
     * @return the enable state of the given explorer id.
     */
    public synchronized boolean isExplorerEnabled(String explorerId) {
        Boolean curEnabled = false;
        if (enabledExplorers.containsKey(explorerId)) {
            curEnabled = enabledExplorers.get(explorerId);
        }
        return curEnabled;
    }

    /* *****************************explorer transport ***************************************** */
    private List<String> getSupportedTransports(String explorerId) {
        Explorer explorer = getPlatformCoreManager().getExplorer(explorerId);
        if (explorer == null) {
            // Unknown explorers and explorers with no transport list contribute no transports.
            return Collections.emptyList();
        }

        String[] supportedTransports = explorer.getAssociatedTransportIdentifiers();
        if (supportedTransports == null) {
            return Collections.emptyList();
        }

        return Arrays.asList(supportedTransports);
    }

    /**
     * @param device
     * @return return copy of given device with all disabled routes
     */
    private Device getDeviceWithDisabledRoutes (Device device) {
        //only device with disabled routes should be returned
        Set<String> allRoutes = getEnabledTransports();
        // device is enabled - there may be some routes that are enabled and some routes that are disabled-
        // need to start by removing all enabled routes and return the device with only the disabled routes
        for (String transport : allRoutes) {
            // Removes only transports of enabled explorers. Routes on transports no enabled
            // explorer supports stay.
            device.getRoutes().remove(transport);
        }
        return device;
    }

    /**
     * @param device
     * @return return copy of given device with all enabled routes
     */
    private Device getDeviceWithEnabledRoutes(Device device) {
        // device is enabled - there may be some routes that are enabled and some routes that are disabled-
        // must return device with enabled routes
        Map<String,Route> routes = device.getRoutes();
        // Checks the record's own device, not the copy. When it has no routes, the copy is
        // returned unfiltered, including any consolidated inet route.
        if (this.device.getRoutesSize()==0) {
            Log.debug(TAG,WhisperLinkUtil.printDeviceUuid(this.device) + " is enabled but it does not have any routes.");
        }
        else {
            Set<String> enabledTransports = getEnabledTransports();
            Iterator<Map.Entry<String,Route>> iterator = routes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String,Route> entry = iterator.next();
                String key = entry.getKey();
                if (!enabledTransports.contains(key)) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the map.
                    iterator.remove();
                }
            }
        }
        return device;
    }

    /**
     * @return list of all enabled transports for all enabled explorers.
     */
    private Set<String> getEnabledTransports() {
        Set<String> enabledTransports= new HashSet<>();
        for (String explorerId : enabledExplorers.keySet()) {
            if (enabledExplorers.get(explorerId)) {
                List<String> transports = getSupportedTransports(explorerId);
                enabledTransports.addAll(transports);
            }
        }
        return enabledTransports;
    }

    /**
     * @return set of all enabled explorers
     */
    private Set<String> getEnabledExplorerIds() {
        Set<String> enabledExplorerIds= new HashSet<>(enabledExplorers.keySet().size());
        for (String explorerId : enabledExplorers.keySet()) {
            if (enabledExplorers.get(explorerId)) {
                enabledExplorerIds.add(explorerId);
            }
        }
        return enabledExplorerIds;
    }

    /**  
     * @param transport
     * @return SortedSet<String> of enabled explorers discovering a certain route type, sorted to give a consistent ordering for metric generation.
     */
    private SortedSet<String> getEnabledExplorersDiscoveringRoute(String transport) {
        Set<String> explorerIds = getEnabledExplorerIds();
        // TreeSet gives natural string order, so the set metric name is the same for the same
        // explorers regardless of map order.
        SortedSet<String> discoveredEnabledExplorers= new TreeSet<>();
        for (String explorerId : explorerIds) {
            List<String> supportedTransports = getSupportedTransports(explorerId);
            if( supportedTransports.contains(transport)) {
                discoveredEnabledExplorers.add(explorerId);
            }
        }
        return discoveredEnabledExplorers;
    }

    /**
     * @param inet1
     * @param inet2
     * @return whether applying inet2 onto a copy of inet1 would change it; true if inet1 is null and inet2 is null.
     */
    private static boolean areRoutesDifferent(Route inet1, Route inet2) {
        if (inet1 == null) {
            // The comparison is one-way: it asks whether inet2 would change inet1. Two nulls count
            // as different, and null against a route is decided by applying that route to an empty
            // one.
            return inet2 == null || WPDeviceUtil.updateRoute(new Route(), inet2);
        } else {
            // routes differ if update returns true
            // dont modify the input parameter
            return WPDeviceUtil.updateRoute(inet1.deepCopy(), inet2);
        }
    }
}
