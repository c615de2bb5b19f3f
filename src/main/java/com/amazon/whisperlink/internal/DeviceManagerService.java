/*
 * Serves the device manager interface for the local device. It answers queries about the local
 * device and its registered services from the platform registrar, and passes services reported by
 * remote devices to the discovery manager under the explorer the caller names.
 * exchangeDeviceServices validates the incoming device and services, hands them to
 * remoteServicesFound on a worker thread, and replies with the local device and services at once,
 * so the reply does not wait for discovery processing. The user-listener methods and the server
 * start and stop hooks do nothing, and getCurrentUserInfo returns null.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.UserInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProtocolException;
import unnamed.ServiceProcessor;

/**
 * Implements the DeviceManager interface.
 * 
 * @hide
 */
public class DeviceManagerService extends DefaultSystemService implements DeviceManager.Iface {
    private static final String TAG = "DeviceManagerService";

    /**
     * Receives found and lost devices and services, and resolves explorer IDs to explorers.
     */
    private final DiscoveryManager discoveryManager;

    public DeviceManagerService(DiscoveryManager discoveryManager) {
        Log.info(TAG, TAG + " instanciating");
        this.discoveryManager = discoveryManager;
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    @Override
    public Object getProcessorImpl() {
        // This object is its own processor implementation; createProcessor wraps it in
        // DeviceManager.Processor.
        return this;
    }

    @Override
    public ServiceProcessor createProcessor() {
        return new DeviceManager.Processor<DeviceManagerService>(this);
    }

    @Override
    public Device getFullDeviceInfo() {
        // Passes true, unlike getDeviceServices and exchangeDeviceServices, which pass false;
        // getDeviceServicesBySid also uses this variant.
        return WhisperLinkUtil.getLocalDevice(true);
    }

    @Override
    public void registerUserListener(DeviceCallback callback, boolean oobe) {
        // Do nothing
    }

    @Override
    public void deregisterUserListener(DeviceCallback callback) {
        // Do nothing
    }

    @Override
    public UserInfo getCurrentUserInfo(boolean initialRegistration) {
        return null;
    }

    private List<Description> getLocalServices() {
        // The registrar list is read again on every call; nothing is cached here.
        return PlatformCoreManager.getPlatformManager().getRegistrar()
                .getLocalRegisteredServices();
    }

    /**
     * Get the service corresponding to given service id. If the service is not found, return null.
     * 
     * @param sid
     */
    @Override
    public Description getLocalService(String sid) {
        // A null or empty sid returns null without scanning. Otherwise the first service with an
        // equal sid wins, e.g. sid "a" over services [b, a] returns the second entry.
        if (!StringUtil.isEmpty(sid)) {
            for (Description svcDesc : getLocalServices()) {
                if (sid.equals(svcDesc.getSid())) {
                    return svcDesc;
                }
            }
        }
        return null;
    }

    @Override
    public DeviceServices exchangeDeviceServices(final DeviceServices deviceServices,
                                                 final String callbackExplorerId) throws ProtocolException {
        // Validate the remote device and services.
        if ((deviceServices == null) || (deviceServices.getDevice() == null)
                || (deviceServices.getServices() == null)) {
            throw new ProtocolException("Illegal Arguments. Device/Services cannot be null :"
                    + deviceServices);
        }

        // Execute remoteServicesFound() in another thread.
        ThreadUtils.runInWorker("DeviceManagerService_SvcExchng", new Runnable() {
            @Override
            public void run() {
                try {
                    remoteServicesFound(deviceServices.getDevice(),
                            deviceServices.getServices(), callbackExplorerId);

                } catch (ProtocolException e) {
                    Log.error(TAG, "Exception when adding services from device :"
                            + WhisperLinkUtil.printDeviceUuid(deviceServices.getDevice()), e);
                }
            }
        });

        // Send our own Device and Services information back.
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false),
                PlatformCoreManager.getPlatformManager().getRegistrar()
                        .getLocalRegisteredServices());
    }

    @Override
    public DeviceServices getDeviceServices() {
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false), getLocalServices());
    }

    @Override
    public DeviceServices getDeviceServicesBySid(String sid) {
        List<Description> services = new ArrayList<Description>();
        // An unknown or empty sid gives a DeviceServices with an empty list, not null, still
        // paired with the full device info.
        Description service = getLocalService(sid);
        if (service != null) {
            services.add(service);
        }
        return new DeviceServices(getFullDeviceInfo(), services);
    }

    @Override
    public void remoteServicesFound(Device device, List<Description> services, String explorerId)
            throws ProtocolException {
        if ((services == null) || (explorerId == null) || (device == null)) {
            throw new ProtocolException("None of the arguments can be null");
        }
        // An empty list is accepted and only logged; the device is still reported through
        // deviceFound.
        if (services.isEmpty()) {
            Log.debug(
                    TAG,
                    "Number of services advertised device :"
                            + WhisperLinkUtil.printDeviceUuid(device) + " is empty");
        }

        Explorer explorer = discoveryManager.getExplorerById(explorerId);

        // An unknown explorer ID is logged and the method returns without throwing, so neither the
        // device nor its services are recorded.
        if (explorer == null) {
            Log.error(TAG, "Explorer with Id :" + explorerId + ", could not be found");
            return;
        }

        // The device is reported first, then one serviceFound call is made per description, in
        // list order.
        discoveryManager.deviceFound(explorer, device);
        for (Description description : services) {
            discoveryManager.serviceFound(explorer, description, device);
        }
    }

    @Override
    public void remoteServicesLost(Device device, List<Description> services, String explorerId)
            throws ProtocolException {
        if ((services == null) || (explorerId == null) || (device == null)) {
            throw new ProtocolException("None of the arguments can be null");
        }
        if (services.isEmpty()) {
            // Same argument rules as remoteServicesFound: null arguments throw and an empty list
            // is only logged.
            Log.debug(
                    TAG,
                    "Number of services advertised device :"
                            + WhisperLinkUtil.printDeviceUuid(device) + " is 0");
        }

        Explorer explorer = discoveryManager.getExplorerById(explorerId);
        if (explorer == null) {
            Log.error(TAG, "Explorer with Id :" + explorerId + ", could not be found");
            return;
        }

        // Only services are reported lost; no deviceLost call is made here, even if the list names
        // every service of the device.
        for (Description description : services) {
            discoveryManager.serviceLost(explorer, description, device);
        }
    }

    @Override
    public DeviceCallback getDataExporterFor(String deviceUuid) {
        // Pairs the local device, without the full flag, with the registrar store's data exporter
        // description for the given UUID.
        return new DeviceCallback(WhisperLinkUtil.getLocalDevice(false),
                RegistrarStore.getRegistrarStore().getDataExporterFor(deviceUuid));
    }

    @Override
    public Description getSystemServiceDescription() {
        return WhisperLinkUtil.getDeviceManagerServiceDescription();
    }
}
