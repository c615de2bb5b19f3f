/*
 * Runs the local registrar. It keeps a route table of registered services (description, transport
 * ids, owning app) and builds internal transports to them from it. It launches lazily startable
 * services on demand and blocks callers until they register. It forwards discovery requests to a
 * DiscoveryManager and relays service-added, service-removed and search events to listeners held
 * in a CallbackConnectionCache. Registration paths update registeredServices and the
 * DiscoveryStore's local-device entries, and where announcements are queued in
 * CachedServiceUpdates a true result posts a re-announce on a worker thread. Re-announcing reaches
 * the discovery manager only between onServerStart and onServerStop.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.ConnectionInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.ServiceDiscoveryCb;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ProtocolException;
import unnamed.ServiceProcessor;
import unnamed.Client;
import unnamed.ClientFactory;
import unnamed.Transport;
import unnamed.TransportException;

public class RegistrarService extends DefaultSystemService implements
		DescriptionProvider, Registrar.Iface {
	/**
	 * Case-sensitive prefix tested by isAIVService; serviceRemoved callbacks for sids starting
	 * with it are held back while the device is still reachable on a transport in
	 * DAC_SUPPORTED_TRANSPORTS.
	 */
	private static final String AIV_SERVICE_NAME = "amzn.aiv";
	private static final String TAG = "RegistrarService";
	
	/**
	 * Filled once by the static initializer with "inet" and "cloud"; consulted only by
	 * shallInvokeServiceRemovedCallback through isDeviceLostOnAllTransports.
	 */
	private static final Set<String> DAC_SUPPORTED_TRANSPORTS = new HashSet<String>();
	/**
	 * Both templates are set in the static block; the callback template is deep-copied for every
	 * registerCallback, so the static instance itself is never handed out or changed after class
	 * load.
	 */
	private static Description WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION;
	private static Description DEVICE_CB_SERVICE_DESCRIPTION;
	/**
	 * Shared by every callback invocation and also used as the lock that guards sGlobalCallbackId
	 * in getCBId.
	 */
	private static RegistrarCb.Client.Factory whisperLinkListenerFactory = new RegistrarCb.Client.Factory();
	/**
	 * Process-wide counter behind callback sids; it only advances inside getCBId under the factory
	 * lock, so concurrent registerCallback calls never receive the same number.
	 */
	private static volatile long sGlobalCallbackId = 0;
	// Cached data from the whisperplay.xmls.
	Map<String, LazyStartableServiceDescription> startableServices;
	/**
	 * Keyed by DIAL id. Filled by addStartableDialServices and pruned by
	 * retainStartableDialServices, it is read by getInstalledDialPackages and getDialStartable; it
	 * is never announced or put in the discovery store.
	 */
	private Map<String, LazyStartable> startableDialServices;
	private DiscoveryManager discoveryManager;
	// Services are registered at startup too, so this isn't just callbacks
	Map<String, ConnectionRoute> registeredServices;
	/**
	 * Sids registered through registerSystemService. validateServiceDescription rejects external
	 * registrations that reuse these names, deregisterService refuses to remove them and
	 * startAndWait never launches them.
	 */
	Map<String, Description> systemServices;

	/**
	 * Its add methods return true when a re-announcement should be posted; each caller then calls
	 * handleServiceAnnouncement.
	 */
	private CachedServiceUpdates announcementCache;
	/**
	 * Built in init for the interfaces returned by getCallbackInterfaces; holds listener
	 * connections that invokeCallback and invokeCallbackWithReferenceCounting iterate.
	 */
	private CallbackConnectionCache callbackConnectionCache;
	private DiscoveryStore discoveryStore;
	/**
	 * True between onServerStart and onServerStop; while false, reAnnounceDiscoveryRecords logs
	 * and does nothing.
	 */
	private boolean started;
	/**
	 * Sids whose startService has been called and whose startAndWait has not yet finished. A plain
	 * HashSet, so every access synchronizes on the set; it lets only the first of several
	 * concurrent startAndWait calls launch a service.
	 */
	private Set<String> launchingServices;
	private EndpointDiscoveryService endpointDiscoveryService;

	/**
	 * Package-private constructor that accepts prebuilt collaborators instead of creating them as
	 * the default constructor does.
	 */
	RegistrarService(DiscoveryStore discoveryStore,
			DiscoveryManager discoveryManager,
			CachedServiceUpdates announcementCache) {
		init(discoveryStore, discoveryManager, announcementCache);
	}
	
	/**
	 * Version reported by getConnectionInfo; it advances by one each time the local device differs
	 * from lastKnownLocalDevice.
	 */
	private int sequenceNumber;
	private Device lastKnownLocalDevice;

	/**
	 * Builds its own store, cache and DiscoveryManager, passing this registrar as both constructor
	 * arguments.
	 */
	public RegistrarService() {
		CachedServiceUpdates announcementCache = new CachedServiceUpdates();
		DiscoveryStore localDiscoveryStore = new DiscoveryStore();
		// read by DiscoveryManager's constructor
		this.discoveryStore = localDiscoveryStore;
		this.announcementCache = announcementCache;
		DiscoveryManager discoveryManager = new DiscoveryManager(this, this);
		// init creates all maps and assigns the same store and cache again, so the early field
		// assignments above only matter while DiscoveryManager is being constructed.
		init(localDiscoveryStore, discoveryManager, announcementCache);
		sequenceNumber = 0;
		lastKnownLocalDevice = null;
	}

	/**
	 * Shared by both constructors. The callback cache must exist before EndpointDiscoveryService
	 * is built because it is passed into that constructor.
	 */
	private void init(DiscoveryStore discoveryStore,
			DiscoveryManager discoveryManager,
			CachedServiceUpdates announcementCache) {
		startableServices = new ConcurrentHashMap<String, LazyStartableServiceDescription>();
		startableDialServices = new ConcurrentHashMap<String, LazyStartable>();
		systemServices = new ConcurrentHashMap<String, Description>();
		registeredServices = new ConcurrentHashMap<String, ConnectionRoute>();
		launchingServices = new HashSet<String>();
		callbackConnectionCache = new CallbackConnectionCache(
				getCallbackInterfaces());
		endpointDiscoveryService = new EndpointDiscoveryService(this,
				callbackConnectionCache);
		started = false;
		this.discoveryStore = discoveryStore;
		this.discoveryManager = discoveryManager;
		this.announcementCache = announcementCache;
	}

	public DiscoveryManager getDiscoveryManager() {
		return discoveryManager;
	}

	public EndpointDiscoveryService getEndpointDiscovery() {
		return endpointDiscoveryService;
	}

	@Override
	protected Class<?>[] getCallbackInterfaces() {
		return new Class[] { RegistrarCb.class, ServiceDiscoveryCb.class };
	}

	static {
		// Runs at class load, so the description templates and transport set exist before any
		// instance is created.
		setUpRegistrarServiceDescription();
		setUpDACSupportedTransports();
	}

	@Override
	public synchronized void initialize() {
	}

	@Override
	public synchronized void onServerStart() {
		started = true;
		discoveryManager.start();
	}

	@Override
	public synchronized void onServerStop() {
		// Clears routes, pending announcements and callback connections. systemServices, both
		// startable maps and the discovery store keep their entries.
		Log.info(TAG, "Stopping Register Service");
		started = false;
		registeredServices.clear();
		announcementCache.clear();
		callbackConnectionCache.clear();
	}

	/**
	 * One entry per registered sid. usesDefaultInternalChannel is computed once at registration by
	 * searchForDefault, so a later change of the platform default does not update existing routes.
	 */
	static class ConnectionRoute {
		Description description;
		List<String> transports;
		boolean usesDefaultInternalChannel;
		String applicationIdentifier;

		public ConnectionRoute(Description desc, List<String> trs,
				boolean useDef, String appId) {
			description = desc;
			transports = trs;
			usesDefaultInternalChannel = useDef;
			applicationIdentifier = appId;
		}
	}

	@Override
	public ServiceProcessor createProcessor() {
		return new Registrar.Processor<Registrar.Iface>(this);
	}

	@Override
	public Object getProcessorImpl() {
		return this;
	}

	@Override
	public Description getSystemServiceDescription() {
		return WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION;
	}

	/**
	 * Returns null when the sid is unregistered or no transport id yields a channel. The channel
	 * is the platform default when the route flags it; otherwise it is the first id in
	 * route.transports that the transport manager knows. For example, with ["a","b"] where only
	 * "b" has a channel, "b" is used. The index argument does not affect the channel or the
	 * transport chosen.
	 */
	public Transport getInternalRoute(String serviceId, int index) {
		Transport transport = null;
		ConnectionRoute route = registeredServices.get(serviceId);
		if (route == null) {
			Log.error(TAG, "Service Id is not registered :" + serviceId);
		} else {
			TInternalCommunicationChannelFactory channel = null;
			if (route.usesDefaultInternalChannel) {
				String defaultChannel = PlatformManager.getPlatformManager()
						.getDefaultInternalChannel();
				channel = TTransportManager.getTransportManager()
						.getInternalChannel(defaultChannel);
				if (channel == null) {
					channel = null;
				}
			}
			// Also covers a route flagged for the default channel when that channel is not
			// currently registered with the transport manager.
			if (channel == null) {
				for (String transportId : route.transports) {
					channel = TTransportManager.getTransportManager()
							.getInternalChannel(transportId);
					if (channel != null) {
						break;
					}
				}
			}
			Log.debug(TAG,
					"Obtained internal channel :"
							+ (channel == null ? null : channel.getCommunicationChannelId()));
			// Internal encryption decides between the channel's secure and plain transport;
			// connection encryption, checked below, decides how the result is wrapped.
			boolean needsSecureTransport = WhisperLinkUtil
					.serviceRequiresInternalEncryption(route.description
							.getSecurity());
			if (channel != null) {
				if (needsSecureTransport) {
					transport = channel.getSecureTransport(serviceId, 0);
				} else {
					transport = channel.getTransport(serviceId, 0);
				}
			}
			// Object-cache transports are returned unwrapped. Any other transport gets a secure
			// wrapper when the description needs connection encryption and the feature is
			// registered; otherwise it gets a plain TWhisperLinkTransport, which is also the
			// fallback when encryption is needed but the feature is missing.
			if (transport != null && !(transport instanceof TWpObjectCacheTransport)) {
				Log.debug(TAG, "Wrapping internal transport for: " + route.description);
				boolean needsTransportSecurity = WhisperLinkUtil
						.connectionRequiresEncryption(route.description
								.getSecurity());
				boolean isTransportSecurityFeatureRegistered = PlatformManager
						.getPlatformManager().isFeatureSupported(SecureTransportFeature.class);
				if (needsTransportSecurity && isTransportSecurityFeatureRegistered) {
					transport = PlatformManager
							.getPlatformManager()
							.getFeature(SecureTransportFeature.class)
							.getSecureWhisperLinkTransport(transport, null,
									null, null, null, null, null, null, 0,
									null, null, null);
				} else {
					transport = new TWhisperLinkTransport(transport, null,
							null, true, null, null, null, null, true);
				}
			}
		}
		return transport;
	}

	/**
	 * Exact string comparison against the platform's current default internal channel id; an empty
	 * list gives false.
	 */
	private boolean searchForDefault(List<String> transportList) {
		String defaultChannel = PlatformManager.getPlatformManager()
				.getDefaultInternalChannel();
		for (String trans : transportList) {
			if (trans.equals(defaultChannel)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The version changes only on a change of local device between calls. Devices A, A, B on three
	 * calls give versions 0, 0, 1, and the first call never bumps. lastKnownLocalDevice is updated
	 * before getDevice, so the bump persists even when an unknown deviceId makes getDevice throw.
	 */
	@Override
	public ConnectionInfo getConnectionInfo(String deviceId)
			throws ProtocolException {
		ConnectionInfo info = new ConnectionInfo();
		Device lDevice = WhisperLinkUtil.getLocalDevice(true);
		// Here we need to generate the connection version.
		if (lastKnownLocalDevice != null
				&& !lastKnownLocalDevice.equals(lDevice)) {
			sequenceNumber = sequenceNumber + 1;
		}
		lastKnownLocalDevice = lDevice;
		info.setConnectionInfoVersion(sequenceNumber);
		info.setSource(lDevice);
		Device dest = getDevice(deviceId);
		info.setDestination(dest);
		info.setSourceServicesHash(discoveryStore.getLocalSnapshotHash());
		return info;
	}

	@Override
	public String getAppId(String serviceId) throws ProtocolException {
		String appId;

		LazyStartableServiceDescription lazyService = startableServices
				.get(serviceId);
		if (null != lazyService) {
			appId = lazyService.getApplicationId();
		} else {
			ConnectionRoute route = registeredServices.get(serviceId);
			if (route != null) {
				appId = route.applicationIdentifier;
			} else {
				throw new ProtocolException("Unable to get AppId for service: "
						+ serviceId);
			}
		}

		return appId;
	}

	@Override
	public Description registerService(Description serviceDescription,
			final List<String> transportList) throws ProtocolException {
		validateServiceDescription(serviceDescription);

		if (isStartableService(serviceDescription)) {
			// A LazyStartable service showing up
			LazyStartableServiceDescription lazyService = startableServices
					.get(serviceDescription.getSid());
			// The store entry and announcement for this sid were already made by
			// addStartableWPServices, so only the route is recorded before waking startAndWait.
			if (doesCallerOwnStartableService(lazyService)) {
				// The WP registered completely/correctly and it calls in to
				// re-register
				serviceDescription = lazyService.getDescription();
				registerServiceInternal(transportList, serviceDescription,
						lazyService.getApplicationId());

				// startAndWait() is waiting
				synchronized (lazyService) {
					lazyService.notifyAll();
				}
			} else {
				throw new ProtocolException(
						"Can't register service, caller registering the service "
								+ "is different from the service parsed from whisperplay.xml");
			}
		} else { // not an installed service, register normally
			// Store before announcing, so a re-announcement posted here can already find the new
			// local service; the added callback has a null explorer id because the service is
			// local.
			truncateAppData(serviceDescription);
			registerServiceInternal(transportList, serviceDescription,
					getCallerAppId());
			addLocalServiceToStore(serviceDescription);
			if (announcementCache.addAddedService(serviceDescription)) handleServiceAnnouncement(false);
			invokeServiceAddedCallback(WhisperLinkUtil.getLocalDevice(true), serviceDescription, null);
		}
		return serviceDescription;
	}

	/**
	 * Rejects null, system sids and callback-named sids. Any encryption other than NO_ENCRYPTION,
	 * or an access level that is not exactly ALL, HIDDEN or LOCAL, requires
	 * SecureTransportFeature; a level combining LOCAL with another bit therefore needs the feature
	 * too.
	 */
	private void validateServiceDescription(@Nullable Description serviceDescription)
			throws ProtocolException {
		
		if (null == serviceDescription) {
			throw new ProtocolException(
					"Cannot register null service description");
		}
		
		if(isSystemService(serviceDescription)) {
			throw new ProtocolException(
					"Cannot register taken system service names. Service name :"
							+ serviceDescription.getSid());
		}
		
		if (WhisperLinkUtil.isCallback(serviceDescription)) {
			throw new ProtocolException(
					"Cannot register service with callback name. Service name :"
							+ serviceDescription.getSid());
		}
		
		if ((serviceDescription.getSecurity() != Security.NO_ENCRYPTION.getValue()) ||
			(serviceDescription.getAccessLevel() != AccessLevel.ALL.getValue() && 
			 serviceDescription.getAccessLevel() != AccessLevel.HIDDEN.getValue() && 
			 serviceDescription.getAccessLevel() != AccessLevel.LOCAL.getValue())) {
			if (!PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
				throw new ProtocolException("Security not supported, cannot register service requiring Security");
			}
		}
	}

	/**
	 * Replaces appData on the caller's own Description object, so the returned and stored
	 * description carry the truncated value.
	 */
	private void truncateAppData(@NotNull Description serviceDescription) {
		serviceDescription.appData = WhisperLinkUtil.truncateAppData(
			serviceDescription.appData, TAG);
	}

	private boolean isSystemService(@NotNull Description serviceDescription) {
		return systemServices.containsKey(serviceDescription.getSid());
	}

	private boolean isStartableService(@NotNull Description serviceDescription) {
		return startableServices.containsKey(serviceDescription.getSid());
	}

	/**
	 * False when the caller's app id cannot be determined.
	 */
	private boolean doesCallerOwnStartableService(
			@NotNull LazyStartableServiceDescription lazyService) {
		String appId = getCallerAppId();
		// return true if appId is not null AND it's equal to LazyService's appId
		return null != appId && appId.equals(lazyService.getApplicationId());
	}

	@Nullable
	private String getCallerAppId() {
		// Uses the peer app id of the transport serving the current request, or this process's app
		// id for in-process calls; either may be null.
		String appId;
		// Get the appId of the package to match it against the startable
		// services. First, check if this service is being run by an external
		// entity. In that case, we can consult WPServer for the
		// requester's appId.
		Transport transport = WPServer.getCurrentTransport();
		if (null != transport) {
			appId = transport.getPeerAppId();
		} else {
			// This is a local service
			appId = PlatformCoreManager.getPlatformManager().getAppId();
		}
		return appId;
	}

	/**
	 * put overwrites any existing route for the same sid, so re-registration replaces transports
	 * and owner.
	 */
	private void registerServiceInternal(@NotNull List<String> transportList,
			@NotNull Description desc, @NotNull String appId) {
		Log.info(TAG, String.format("Registering service %s from package %s",
				desc.getSid(), appId));
		ConnectionRoute route = new ConnectionRoute(desc, transportList,
				searchForDefault(transportList), appId);
		registeredServices.put(desc.getSid(), route);
	}

	/**
	 * Posts the work to a worker thread so registration calls do not block on announcing; the
	 * forced flag is passed through to reAnnounceDiscoveryRecords.
	 */
	private void handleServiceAnnouncement(final boolean forceAnnounce) {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				reAnnounceDiscoveryRecords(forceAnnounce);
			}
		};
		ThreadUtils.postToWPThread("RegistrarService_reAnnounce", r);
	}

	@Override
	public void deregisterService(Description service) {
		final Device localDevice = WhisperLinkUtil.getLocalDevice(true);

		if ((localDevice != null) && (service != null)) {
			final String sid = service.sid;
			Log.info(TAG, "Trying to deRegister " + sid);
			if (systemServices.containsKey(sid)) {
				Log.debug(TAG, "Don't deregister system service=" + sid);
			} else {
				synchronized (launchingServices) {
					launchingServices.remove(sid);
				}
				final ConnectionRoute route = registeredServices.remove(sid);
				Log.debug(TAG, "remove service from discovery manager, sid="
						+ sid);
				if (null != route) {
					removeLocalServiceFromStore(sid);
					invokeCallback(RegistrarCb.class, whisperLinkListenerFactory,
							new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
								@Override
								public void connectFail(int errorCode) {
									Log.error(TAG,
											"Failed to connect to callback: "
													+ errorCode);
								}

								@Override
								public void connectSuccess(RegistrarCb.Iface client)
										throws ProtocolException {
									// Local removals report a null explorer id.
									client.serviceRemoved(localDevice, route.description, null);
								}
							});
				}
			}
		} else {
			Log.error(TAG, new StringBuilder()
					.append("Invalid service input for registerServiceInternal. localDevice: ")
					.append(localDevice == null ? "nullDevice"
							: localDevice.uuid).append(", description : ")
					.append(service == null ? "nullDescription" : service.sid)
					.toString());
		}
	}

	@Override
	public void search(Description filter, List<String> types)
			throws ProtocolException {
		for (String t : types) {
			Log.perf(TAG, "End2EndDiscovery_" + t, "Perf Logging",
					Log.LogHandler.PerfIndicator.START);
		}
		searchAll(filter, types, true);
	}

	@Override
	public void cancelSearch(List<String> types) throws ProtocolException {
		// The manager signals failure with IllegalStateException, which is mapped to the service's
		// ProtocolException.
		try {
			discoveryManager.stopSearch(types);
		} catch (IllegalStateException e) {
			throw new ProtocolException("Fail to cancel search on explorers", e);
		}
	}

	@Override
	public List<String> getAvailableExplorers() {
		return discoveryManager.getAvailableExplorers();
	}

	@Override
	public void addRegistrarListener(final DeviceCallback whisperLinkListener) {
		addListener(RegistrarCb.class, whisperLinkListener);
	}

	@Override
	public void removeRegistrarListener(final DeviceCallback whisperLinkListener) {
		removeListener(RegistrarCb.class, whisperLinkListener);
	}

	@Override
	protected void addListener(@Nullable final Class<?> clsName,
			@Nullable final DeviceCallback whisperLinkListener) {
		try {
			callbackConnectionCache.addCallbackConnection(
				whisperLinkListener, whisperLinkListenerFactory, clsName);
		} catch (IllegalArgumentException e) {
			Log.warning(TAG, "Illegal add listener argument: "
					+ WhisperLinkUtil.getFormattedDeviceCallback(whisperLinkListener)
					+ " Reason:" + e.getMessage());
		}
	}

	@Override
	protected void removeListener(@Nullable final Class<?> clsName,
			@Nullable final DeviceCallback whisperLinkListener) {
		// Removal is keyed on the listener alone; clsName is not passed to the cache.
		try {
			callbackConnectionCache
					.removeCallbackConnection(whisperLinkListener);
		} catch (IllegalArgumentException e) {
			Log.warning(TAG, "Illegal remove listener argument: "
					+ WhisperLinkUtil.getFormattedDeviceCallback(whisperLinkListener)
					+ " Reason:" + e.getMessage());
		}
	}

	@Override
	protected void removeListeners(String appId) {
		Log.info(TAG, "Removing all callbacks for app=" + appId);
		callbackConnectionCache.removeDeviceCallbacksByApp(appId);
	}

	@Override
	public List<Description> getLocalRegisteredServices() {
		return discoveryStore.getPublicServicesOnLocalDevice();
	}

	@Override
	public List<Device> getKnownDevices(DescriptionFilter filter) {
		final boolean filterServiceUppercaseFormat = true;
		if (null == filter) {
			filter = new SimpleFilter.ServiceIdFilter(null);
		}
		if (filter.isSetUnavailable() && filter.isUnavailable()) {
			return discoveryStore.getDevicesWithExposedService(filter.sid,
					!filterServiceUppercaseFormat);
		} else {
			return discoveryStore.getDevicesWithExposedService(filter.sid,
					filterServiceUppercaseFormat);
		}
	}

	@Override
	public List<DeviceServices> getAllServices() {
		return discoveryStore.getAllExposedDeviceServices();
	}
	
	public List<DeviceServices> getAllTrackedServices() {
		return discoveryStore.getAllDeviceServices();
	}

	@Override
	public List<Description> getServicesByDevice(Device device) {
		return DiscoveryStore.getExposedServices(
				discoveryStore.getServices(device.getUuid()), device);
	}

	@Override
	public void clearDiscoveredCache() {
		discoveryManager.clearExternalDevices();
	}

	/**
	 * False, with an error logged, when no route or description exists; otherwise true when the
	 * access-level bit field contains LOCAL.
	 */
	public boolean isServiceLocal(String serviceId) {
		boolean isLocal = false;
		final ConnectionRoute route = registeredServices.get(serviceId);
		if (null == route || route.description == null) {
			Log.error(TAG,
					"Route information null while comparing local access level.");
		} else {
			isLocal = ThriftEnumBitFieldUtil.contains(route.description.accessLevel,
				AccessLevel.LOCAL);
		}
		return isLocal;
	}

	/**
	 * Never returns null: an unknown or disabled sid yields a fresh description whose sid is
	 * "SERVICE_UNKNOWN".
	 */
	public Description getServiceDescription(String serviceId) {
		Description d = discoveryStore.getEnabledService(
				WhisperLinkUtil.getLocalDeviceUUID(), serviceId);
		if (d == null) {
			d = new Description();
			d.sid = "SERVICE_UNKNOWN";
		}
		return d;
	}

	@Override
	public void discoverableComplete(final Explorer explorer) {
		invokeCallback(RegistrarCb.class, whisperLinkListenerFactory,
				new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
					@Override
					public void connectSuccess(RegistrarCb.Iface client) {
						client.discoveryComplete(explorer
								.getExplorerIdentifier());
					}

					@Override
					public void connectFail(int errorCode) {
						Log.error(TAG,
								"Failed to connect to discoverable complete callback: "
										+ errorCode);
					}
				});
	}

	@Override
	public void searchComplete(final Explorer explorer) {
		endpointDiscoveryService
				.searchComplete(explorer.getExplorerIdentifier());
		// this just notifies callbacks.
		invokeCallback(RegistrarCb.class, whisperLinkListenerFactory,
				new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
					@Override
					public void connectSuccess(RegistrarCb.Iface client)
							throws ProtocolException {
						client.searchComplete(explorer.getExplorerIdentifier());
					}

					@Override
					public void connectFail(int errorCode) {
						Log.error(TAG,
								"Failed to connect to discoverable complete callback: "
										+ errorCode);
					}
				});
	}

	/**
	 * Logs and skips when device or description is null; e is the explorer id, or null for locally
	 * registered services.
	 */
	private void invokeServiceAddedCallback(final Device d,
			final Description s, final String e) {
		if (d != null && s != null) {
			Log.perf(TAG, "RegistrarCallBack_ServiceAdded", "Perf Logging",
					Log.LogHandler.PerfIndicator.START);
			Log.info(TAG,
					"Invoking service added callback on device="
							+ WhisperLinkUtil
									.getFormattedDeviceUuid(d)
							+ ", service=" + s.getSid() + ", explorer=" + e);
			invokeCallback(RegistrarCb.class, whisperLinkListenerFactory,
					new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
						@Override
						public void connectSuccess(RegistrarCb.Iface client)
								throws ProtocolException {
							client.serviceAdded(d, s, e);
						}

						@Override
						public void connectFail(int errorCode) {
							Log.error(
									TAG,
									"Failed to connect to service added callback: "
											+ errorCode);
						}
					});
		} else {
			Log.error(TAG, new StringBuilder()
					.append("Invalid service input for invokeServiceAddedCallback. localDevice: ")
					.append(d == null ? "nullDevice" : d.uuid)
					.append(", description : ")
					.append(s == null ? "nullDescription" : s.sid).toString());
		}
	}

	/**
	 * Goes through invokeCallbackWithReferenceCounting, so some listeners may be skipped depending
	 * on the sid and the device's remaining routes.
	 */
	private void invokeServiceRemovedCallback(final Device d,
			final Description s, final String explorerId) {
		if ((d != null) && (explorerId != null)) {
			Log.perf(TAG, "RegistrarCallBack_ServiceRemoved", "Perf Logging",
					Log.LogHandler.PerfIndicator.START);

			Log.info(TAG,
					"Invoking service removed callback on device="
							+ WhisperLinkUtil
									.getFormattedDeviceUuid(d)
							+ ", service=" + s.getSid() + ",explorer="
							+ explorerId);
			invokeCallbackWithReferenceCounting(RegistrarCb.class,
					whisperLinkListenerFactory,
					new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
						@Override
						public void connectSuccess(RegistrarCb.Iface client)
								throws ProtocolException {
							client.serviceRemoved(d, s, explorerId);
						}

						@Override
						public void connectFail(int errorCode) {
							Log.error(
									TAG,
									"Failed to connect to service removed callback: "
											+ errorCode);
						}
					}, d.getUuid(), s.getSid());
		} else {
			Log.error(TAG, new StringBuilder()
					.append("Invalid service input for invokeServiceRemovedCallback. device: ")
					.append(d == null ? "nullDevice" : d.uuid)
					.append(", description : ")
					.append(s == null ? "nullDescription" : s.sid).toString());
		}
	}

	/**
	 * Passes straight through to the discovery manager.
	 */
	public void deviceFoundFromConnection(Device device, String protocol) {
		discoveryManager.deviceFoundFromConnection(device, protocol);
	}

	@Override
	public boolean deviceFound(Explorer sender, Device device) {
		return false;
	}

	@Override
	public void deviceLost(Explorer sender, Device device) {
	}

	@Override
	public void serviceFound(final Explorer sender,
			final Description description, final Device device) {		
		if (WhisperLinkUtil.isServiceWithinAccessLevel(description,
		                WhisperLinkUtil.getHintedAuthLevel(device))) {

			invokeServiceAddedCallback(device, description,
				sender.getExplorerIdentifier());
			endpointDiscoveryService.serviceAdded(device, description,
				sender.getExplorerIdentifier());
			
		} else {
			Log.debug(TAG, "Service :" + description + ": from device :"
					+ WhisperLinkUtil.getFormattedDeviceUuid(device)
					+ " to be accessed from this device. Skipping serviceAdded callback");
		}
	}

	@Override
	public void serviceLost(Explorer sender, Description description,
			Device device) {
		if ((sender == null) || (description == null) || (device == null)) {
			StringBuffer buffer = new StringBuffer();
			if (sender == null) {
				buffer.append(" Explorer");
			}
			if (description == null) {
				buffer.append(" Description");
			}
			if (device == null) {
				buffer.append(" Device");
			}
			Log.error(TAG, "Illegal arguments to serviceLost:"
					+ buffer.toString());
		} else {
			invokeServiceRemovedCallback(device, description,
					sender.getExplorerIdentifier());
			endpointDiscoveryService.serviceRemoved(device, description,
					sender.getExplorerIdentifier());
		}
	}

	/**
	 * Post-increment, so ids start at 0 and each call returns the value before the increment.
	 */
	private long getCBId() {
		long callbackId;
		synchronized (whisperLinkListenerFactory) {
			callbackId = sGlobalCallbackId++;
		}
		return callbackId;
	}

	@Override
	public void whisperlinkConsumerInit(String clientAppId) {
		Log.debug(TAG, "whisperlinkConsumerInit: " + clientAppId);
		cleanUpCallbacks(clientAppId);
		removeListeners(clientAppId);
	}

	@Override
	public DeviceCallback registerCallback(String clientAppId,
			String commChannelId, int accessLevel, short version) {
		final List<String> transports = new ArrayList<String>();
		transports.add(commChannelId);
		Description callbackDescription = getCallbackDescription(clientAppId,
				accessLevel, version);
		registerServiceInternal(transports, callbackDescription,
				getCallerAppId());
		addLocalServiceToStore(callbackDescription);
		DeviceCallback callback = new DeviceCallback(
				WhisperLinkUtil.getLocalDevice(true), callbackDescription);
		callback.setCommChannelId(commChannelId);
		return callback;
	}

	/**
	 * The sid is "wlink_cb_" plus the counter plus "_" and the app id when non-empty. For example
	 * counter 2 with app "x" gives "wlink_cb_2_x", and an empty app gives "wlink_cb_2".
	 */
	private Description getCallbackDescription(@NotNull String clientAppId, int accessLevel,
			short version) {
		Description cbDescription = DEVICE_CB_SERVICE_DESCRIPTION.deepCopy();
		cbDescription.setSid("wlink_cb_"
				+ getCBId()
				+ (StringUtil.isEmpty(clientAppId) ? "" : "_" + clientAppId));
		cbDescription.setAccessLevel(accessLevel);
		cbDescription.setVersion(version);
		return cbDescription;
	}

	/**
	 * Matches by substring of the sid, so app "x" also matches "wlink_cb_7_xy". Removing while
	 * iterating is allowed because the map is a ConcurrentHashMap.
	 */
	private void cleanUpCallbacks(String clientAppId) {
		for (String id : registeredServices.keySet()) {
			if (WhisperLinkUtil.isCallback(id) && id.contains(clientAppId)) {
				Log.debug(TAG, "Cleaning up callback with id :" + id);
				deregisterCallback(id);
			}
		}
	}

	/**
	 * Removes the route and store entry only; listeners are not notified and nothing is announced.
	 */
	public void deregisterCallback(String whisperLinkCBSid) {
		registeredServices.remove(whisperLinkCBSid);
		removeLocalServiceFromStore(whisperLinkCBSid);
	}

	@Override
	public void deregisterCallback(DeviceCallback cb) {
		deregisterCallback(cb.callbackService.sid);
	}

	@Override
	public Device getDevice(String uuid) throws ProtocolException {
		Device device = discoveryStore.getDevice(uuid, true);
		if (device == null) {
			throw new ProtocolException("No device found with the input uuid="
					+ uuid);
		}
		return device;
	}

	@Override
	public void setDiscoverable(boolean discoverable, int duration,
			List<String> explorers) throws ProtocolException {
		Log.debug(TAG, "set discoverable=" + discoverable + ", explorers="
				+ new HashSet<String>(explorers));
		try {
			if (discoverable) {
				discoveryManager.startDiscoverable(duration, explorers);
			} else {
				discoveryManager.stopDiscoverable(explorers);;
			}
		} catch (IllegalStateException e) {
			throw new ProtocolException(
					"Fail to change discoverability of the explorers", e);
		}
	}

	@Override
	public void onNetworkConnected(String newNetworkId) {
		discoveryManager.onNetworkConnected(newNetworkId);
	}

	@Override
	public void onNetworkDisconnected(String networkId) {
		discoveryManager.onNetworkDisconnected(networkId);
	}

	@Override
	public void registerDataExporter(Description exporter,
			List<String> tranportList) {
		RegistrarStore.getRegistrarStore().associateDataExporter(exporter,
				tranportList);
	}

	@Override
	public void deregisterDataExporter(Description exporter) {
		RegistrarStore.getRegistrarStore().removeDataExporter(exporter);
	}

	/**
	 * Order: queue the announcement, store the service, mark the sid as a system service, then
	 * record a route owned by this process's app id.
	 */
	public void registerSystemService(Description desc,
			List<String> transportList) {
		if (announcementCache.addAddedService(desc)) {
			Log.error(TAG, "The code should never reach here, please file a bug");
			handleServiceAnnouncement(false);
		}
		addLocalServiceToStore(desc);
		systemServices.put(desc.getSid(), desc);
		registerServiceInternal(transportList, desc, PlatformCoreManager
				.getPlatformManager().getAppId());
	}

	@Override
	public List<Description> getFilteredServices(DescriptionFilter filter)
			throws ProtocolException {
		Device dev = filter.getDevice();
		if (dev == null) {
			throw new ProtocolException("Device cannot be null");
		}

		ArrayList<Description> results = new ArrayList<Description>(1);
		String uuid = dev.getUuid();
		Description result = discoveryStore.getEnabledService(uuid,
				filter.getSid());

		if (result != null) {
			results.add(result);
		} else {
			Log.debug(
					TAG,
					"service can't be found on device=" + uuid + ", sid="
							+ filter.getSid());
		}
		return results;
	}

	/**
	 * Adds startable WP and DIAL services and announces the newly added
	 * WP services.
	 */
	public void addStartableServices(
			List<? extends LazyStartableServiceDescription> serviceDesc,
			List<? extends LazyStartable> dialDesc) {
		// DIAL entries are stored first; only the WP services actually added are queued for
		// announcement.
		addStartableDialServices(dialDesc);
		List<Description> addedServices = addStartableWPServices(serviceDesc);
		Log.debug(TAG, "services added for announcement=" + addedServices.size());
		if (!addedServices.isEmpty()) {
			if (announcementCache.addAddedServices(addedServices)) {
				handleServiceAnnouncement(false);
			}
		}
	}

	/**
	 * Services without the special access-level bit are always valid; with it, the owning app must
	 * pass the platform check.
	 */
	private boolean isValidStartableService(
			LazyStartableServiceDescription osd) {
		return requireAmazonAccessLevel(osd.getDescription()) ? isAmazonApplication(osd
				.getApplicationId()) : true;
	}

	private boolean requireAmazonAccessLevel(@NotNull Description d) {
		return ThriftEnumBitFieldUtil.contains(d.getAccessLevel(),
			AccessLevel.AMAZON);
	}

	/**
	 * False when the platform does not provide the access-level feature.
	 */
	private boolean isAmazonApplication(@NotNull String appId) {
		AmazonAccessLevel amazonAccessLevelFeature = PlatformCoreManager
				.getPlatformManager().getFeature(AmazonAccessLevel.class);
		return amazonAccessLevelFeature != null ? amazonAccessLevelFeature
				.isAmazonApplication(appId) : false;
	}

	/**
	 * This method is to allow WPs to update themselves AFTER they have already
	 * registered. Only the given services are kept.
	 * 
	 */
	public void updateStartableServices(
			List<? extends LazyStartableServiceDescription> serviceDesc,
			List<? extends LazyStartable> dialDesc) {
		// New entries are added before pruning, so ids present in both lists survive. One
		// announcement is posted if either the additions or the removals ask for it.
		addStartableDialServices(dialDesc);
		List<Description> addedServices = addStartableWPServices(serviceDesc);

		boolean announce = announcementCache.addAddedServices(addedServices);
		List<String> installedServiceNames = new ArrayList<String>();
		List<String> installedDialServiceNames = new LinkedList<String>();
		for (LazyStartableServiceDescription d : serviceDesc) {
			installedServiceNames.add(d.getId());
		}
		for (LazyStartable s : dialDesc) {
			installedDialServiceNames.add(s.getId());
		}
		// remove all services and install the services provided in the list
		retainStartableDialServices(installedDialServiceNames);
		List<String> removedServices = retainStartableWPServices(installedServiceNames);
		if (announcementCache.addRemovedServices(removedServices) || announce) {
			handleServiceAnnouncement(false);
		}
	}

	/**
	 * Keeps only the given startable services and queues the removed WP
	 * services for announcement.
	 * 
	 * @param serviceIds
	 * @param dialServiceIds
	 */
	public void retainStartableServices(List<String> serviceIds,
			List<String> dialServiceIds) {
		// DIAL entries are pruned silently; only removed WP sids are queued for a removal
		// announcement.
		retainStartableDialServices(dialServiceIds);
		List<String> queuedToRemove = retainStartableWPServices(serviceIds);
		Log.debug(TAG, "Adding sid(s) to removal queue=" + queuedToRemove.size());
		if (!queuedToRemove.isEmpty()) {
			if (announcementCache.addRemovedServices(queuedToRemove)) {
				handleServiceAnnouncement(false);
			}
		}
	}

	/**
	 * Skips invalid entries and entries whose registered route already has an equal description;
	 * every other entry overwrites startableServices, is stored for the local device and is
	 * returned for announcement.
	 */
	private List<Description> addStartableWPServices(
			List<? extends LazyStartableServiceDescription> osds) {
		List<Description> descToAdd = new ArrayList<Description>();
		for (LazyStartableServiceDescription lsd : osds) {
			Description desc = lsd.getDescription();
			String sid = desc.getSid();

			if (!isValidStartableService(lsd)) {
				Log.warning(
						TAG,
						String.format(
								"Ignoring invalid service %s from package %s",
								sid, lsd.getApplicationId()));
				continue;
			}

			ConnectionRoute route = registeredServices.get(sid);
			if ((route != null) && (route.description.equals(desc))) {
				Log.debug(TAG, "Re-installing with no change, ignore, sid="
						+ sid);
				continue;
			}

			Log.info(TAG, String.format(
					"Adding startable service %s from package %s", sid,
					lsd.getApplicationId()));
			startableServices.put(sid, lsd);

			addLocalServiceToStore(desc);
			descToAdd.add(desc);
		}
		return descToAdd;
	}

	/**
	 * Removes every startable sid not in the given list, including its store entry and any route;
	 * deregisterService also notifies listeners when a route existed. Returns the removed sids.
	 */
	private List<String> retainStartableWPServices(List<String> installedServiceNames) {
		List<String> removedServiceNames = new ArrayList<String>();
		Iterator<Map.Entry<String, LazyStartableServiceDescription>> iter = startableServices
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, LazyStartableServiceDescription> entry = iter.next();
			String sid = entry.getKey();
			if (!installedServiceNames.contains(sid)) {
				iter.remove();
				removeLocalServiceFromStore(sid);
				removedServiceNames.add(sid);
				deregisterService(entry.getValue().getDescription());
			}
		}
		return removedServiceNames;
	}

	/**
	 * Null entries are ignored; a repeated id replaces the earlier startable.
	 */
	private void addStartableDialServices(List<? extends LazyStartable> lss) {
		for (LazyStartable ls : lss) {
			if (ls != null) {
				startableDialServices.put(ls.getId(), ls);
			}
		}
	}

	/**
	 * Removes DIAL entries whose id is not in the list; an empty list clears the map.
	 */
	private void retainStartableDialServices(List<String> installedDialServiceNames) {
		Iterator<Map.Entry<String, LazyStartable>> iter2 = startableDialServices
				.entrySet().iterator();
		while (iter2.hasNext()) {
			Map.Entry<String, LazyStartable> entry = iter2.next();
			String sid = entry.getKey();
			LazyStartable service = entry.getValue();
			if (!installedDialServiceNames.contains(sid)) {
				iter2.remove();
			}
		}
	}

	/**
	 * Local services are always stored against the current local device.
	 */
	private void addLocalServiceToStore(Description desc) {
		discoveryStore.addOrUpdateService(desc,
				WhisperLinkUtil.getLocalDevice(false));
	}

	/**
	 * Removal is keyed by the local uuid and sid, and is harmless when the sid is absent.
	 */
	private void removeLocalServiceFromStore(String sid) {
		discoveryStore.removeService(WhisperLinkUtil.getLocalDeviceUUID(), sid);
	}

	/**
	 * Returns immediately for sids that are not startable. Otherwise it launches the service once,
	 * even with concurrent callers, and waits on the startable's monitor, which registerService
	 * notifies after recording the route. It throws TransportException if no route appears within
	 * millsec; a millsec of 0 or less skips waiting and throws unless the service is already
	 * registered.
	 */
	public void startAndWait(String serviceId, long millsec)
			throws InterruptedException, TransportException {
		LazyStartable startable = startableServices.get(serviceId);
		boolean isSystem = systemServices.containsKey(serviceId);
		if (null == startable) {
			if (!(isSystem || WhisperLinkUtil
					.isCallback(serviceId))) {
				Log.error(TAG,
						"Expected startAndWait to launch a service, service not found for: "
								+ serviceId);
			}
			return;
		}

		// A startable entry under a system or callback sid is refused rather than launched.
		if (isSystem || WhisperLinkUtil.isCallback(serviceId)) {
			Log.error(TAG, "Bad SID found attempting to start system service: "
					+ serviceId);
			return;
		}

		synchronized (startable) {
			if (registeredServices.containsKey(serviceId)) {
				// service is already registered, nothing to start
				Log.debug(TAG, serviceId + " is already running. Not starting it again.");
				return;
			} else {
				synchronized (launchingServices) {
					// add returns false if another caller is already launching this sid; that
					// caller then only waits.
					if (launchingServices.add(serviceId)) {
						startable.startService();
					} else {
						Log.debug(TAG, serviceId + " is already being started. Waiting for it to start.");
					}
				}
			}

			// Wait until the service registers or the timeout elapses. wait()
			// may return early, so the remaining time is tracked here.
			Log.LogHandler.MetricEventHolder holder = Log.createMetricEventHolder();
			try {
				long now = System.currentTimeMillis();
				long remaining = millsec;
				Log.metric(holder, "SERVICE_LAUNCH_TIME_" + serviceId,
						Log.LogHandler.Metrics.START_TIMER, 0);

				// remaining <= millsec stops the loop if the clock moves backwards. With millsec
				// 5000, a wake-up after 1200 ms leaves 3800, and a later wake-up after 4000 ms
				// makes it -200, ending the loop.
				while ((remaining > 0) && (remaining <= millsec)
						&& !registeredServices.containsKey(serviceId)) {
					Log.debug(TAG, "Waiting on service " + serviceId
							+ " to launch");
					// wait releases the startable's monitor, letting registerService enter its
					// synchronized block and notify.
					startable.wait(remaining);
					long current = System.currentTimeMillis();
					long lapse = current - now;
					remaining = remaining - lapse;
					Log.debug(TAG, "diff=" + lapse + ", remaining timeout="
							+ remaining);
					now = current;
				}

				if (!registeredServices.containsKey(serviceId)) {
					Log.metric(holder, "SERVICE_LAUNCH_TIME_" + serviceId,
							Log.LogHandler.Metrics.REMOVE_TIMER, 0);
					Log.metric(holder, "SERVICE_LAUNCH_TIMED_OUT_" + serviceId,
							Log.LogHandler.Metrics.COUNTER, 1);
					Log.error(TAG, serviceId + " timed out trying to launch.");
					throw new TransportException(serviceId
							+ " timed out trying to launch.");
				} else {
					Log.metric(holder, "SERVICE_LAUNCH_TIME_" + serviceId,
							Log.LogHandler.Metrics.STOP_TIMER, 0);
					Log.debug(TAG, serviceId
							+ " successfully launched, continuing");
				}
			} finally {
				// Runs on both success and timeout, so the metric is recorded and the launching
				// flag cleared, and a later call can try to launch again.
				Log.metric(holder, null, Log.LogHandler.Metrics.RECORD, 0);
				synchronized (launchingServices) {
					launchingServices.remove(serviceId);
				}
			}
		}

		Log.debug(TAG, "Service " + serviceId
				+ " has launched, continuing to process connection");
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
	 * Stops discovery with true, while stopDiscovery passes false; wakeUp simply restarts
	 * discovery.
	 */
	public void sleep() {
		discoveryManager.stop(true);
	}

	public void wakeUp() {
		startDiscovery();
	}
	
	public void startDiscovery() {
		Log.debug(TAG, "start discovery");
		discoveryManager.start();
	}
	
	public void stopDiscovery() {
		Log.debug(TAG, "stop discovery");
		discoveryManager.stop(false);
	}

	@Override
	public void searchAll(Description filter, List<String> types,
			boolean fullSearch) throws ProtocolException {
		try {
			discoveryManager.startSearch(filter, types, fullSearch);
		} catch (IllegalStateException e) {
			if (null != types) {
				throw new ProtocolException("Search for all devices on explorers failed", e);
			} else {
				Log.info(TAG, "Full search on SearchAll that ran into a problem on an individual explorer: "+e.getMessage());
			}
		}
	}

	/**
	 * Synchronized with onServerStart and onServerStop, so started cannot change between the check
	 * and the call.
	 */
	public synchronized void reAnnounceDiscoveryRecords(boolean forceKeepAlive) {
		Log.debug(TAG, "announce discovery records: started=" + started
				+ ",force=" + forceKeepAlive);
		if (started) {
			discoveryManager.reAnnounceDiscoveryRecords(forceKeepAlive);
		}
	}

	@Override
	public void verifyConnectivity(List<Device> devicesToVerify) {
		try {
			discoveryManager.verifyConnectivity(devicesToVerify);
		} catch (Exception e) {
			Log.error(TAG, "Exception in Connectivity Verifier", e);
		}
	}

	@NotNull
	public synchronized Map<String, String> getInstalledDialPackages() {
		Map<String, String> dialPackages = new HashMap<String, String>();
		for (Map.Entry<String, LazyStartable> entry : startableDialServices
				.entrySet()) {
			dialPackages.put(entry.getKey(), entry.getValue()
					.getApplicationId());
		}
		return dialPackages;
	}

	@NotNull
	public synchronized LazyStartable getDialStartable(@Nullable String dialId) {
		return StringUtil.isEmpty(dialId) ? null : startableDialServices
				.get(dialId);
	}

	/**
	 * The callback template is hidden with version 1; its sid is filled per registration in
	 * getCallbackDescription.
	 */
	private static void setUpRegistrarServiceDescription() {
		WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION = WhisperLinkUtil.getRegistrarServiceDescription();
		DEVICE_CB_SERVICE_DESCRIPTION = new Description();
		DEVICE_CB_SERVICE_DESCRIPTION.accessLevel = AccessLevel.HIDDEN
				.getValue();
		DEVICE_CB_SERVICE_DESCRIPTION.version = 1;
	}

	@Override
	protected synchronized <N, T extends Client> void invokeCallback(
			@NotNull Class<?> clsName, @NotNull ClientFactory<T> clientFactory,
			@NotNull Connection.ConnectCompleteHandler<N> handler) {
		Set<DeviceCallback> devCallbacks = callbackConnectionCache
				.getDeviceCallbacks(clsName);
		Log.debug(TAG, "Invoke callback, number of callbacks=" + devCallbacks.size());
		for (DeviceCallback whisperLinkListener : devCallbacks) {
			callbackConnectionCache.invokeCachedCallbackForDevice(
				whisperLinkListener, handler);
		}
	}

	/**
	 * Same dispatch as invokeCallback, except each listener is first checked with
	 * shallInvokeServiceRemovedCallback for the device and sid.
	 */
	private synchronized <N, T extends Client> void invokeCallbackWithReferenceCounting(
			@NotNull Class<?> clsName, @NotNull ClientFactory<T> clientFactory,
			@NotNull Connection.ConnectCompleteHandler<N> handler, String deviceUUID,
			String serviceID) {
		Set<DeviceCallback> deviceCallbacks = callbackConnectionCache
				.getDeviceCallbacks(clsName);
		for (DeviceCallback whisperLinkListener : deviceCallbacks) {
			if (shallInvokeServiceRemovedCallback(whisperLinkListener,
					deviceUUID, serviceID)) {
				callbackConnectionCache.invokeCachedCallbackForDevice(
						whisperLinkListener, handler);
			} else {
				Log.debug(TAG, "Registrar callback skipped, callback="
						+ WhisperLinkUtil
								.getFormattedDeviceCallback(whisperLinkListener)
						+ " for device :" + deviceUUID);
			}

		}
	}

	private static void setUpDACSupportedTransports() {
		DAC_SUPPORTED_TRANSPORTS.add("inet");
		DAC_SUPPORTED_TRANSPORTS.add("cloud");
	}

	/**
	 * The decision depends only on the sid and the device; for sids starting with AIV_SERVICE_NAME
	 * it is true only when the device has no route on any DAC-supported transport.
	 */
	private boolean shallInvokeServiceRemovedCallback(
			DeviceCallback whisperLinkListener, String deviceUUID,
			String serviceID) {
		if (isAIVService(serviceID)) {
			return isDeviceLostOnAllTransports(deviceUUID,
					DAC_SUPPORTED_TRANSPORTS);
		}
		return true;
	}

	// Hack to invoke serviceRemoved callback for AIV service for DAC_SUPPORTED_TRANSPORTS
	// If this device is still present on any of DAC_SUPPORTED_TRANSPORTS then
	// the serviceRemoved callback is skipped.
	boolean isAIVService(@NotNull String serviceID) {
		return serviceID.startsWith(AIV_SERVICE_NAME);
	}

	/**
	 * True when the manager does not know the device, when it has no routes, or when none of its
	 * route keys is in the set. Routes {"inet", "x"} give false; routes {"x"} give true.
	 */
	boolean isDeviceLostOnAllTransports(String deviceUUID,
			Set<String> dacSupportedTransports) {
		Device device = discoveryManager.getDevice(deviceUUID);

		if ((device == null) || (device.getRoutesSize() == 0)) {
			return true;
		}

		for (String route : device.getRoutes().keySet()) {
			if (dacSupportedTransports.contains(route)) {
				return false;
			}
		}

		return true;
	}
}
