/*
 * Builds and runs the device's core platform. Initialization creates a pool for external
 * connections and the system service servers: the registrar, discovery, the device manager,
 * configured services and plug-in services. It then fills the explorer map and creates a secure
 * and/or plain thread-pool router for each external channel. start, sleep, wakeUp and stop then
 * drive servers, registrar, channels and routers in a fixed order, all holding the instance lock.
 * The volatile active flag tells background router tasks on the pool whether to keep serving.
 * Sleep stops only the channels and routers that change state on sleep, and wakeUp gives those
 * routers new server transports before serving resumes.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.internal.DeviceManagerService;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ExplorerFactory;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.TThreadPoolServiceRouter;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.PlatformInitializer;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.WPPlatform;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ProtocolException;
import unnamed.SocketServerTransport;
import unnamed.ServerTransport;
import unnamed.TransportException;

public class PlatformCoreManager extends PlatformManager {
    private static final String EXTERNAL_CONN_POOL_EXECUTOR_NAME = "ExternalConnectionPool";
    /**
     * Thread count given to the external connection pool in doInitialization, where it is written
     * as the literal 100.
     */
    private static final int MAX_EXTERNAL_CONNECT_THREADS = 100;
    /**
     * Matches the attempt limit of 3 in getDelegateServerTransportWithRetries.
     */
    private static final int MAX_SERVER_TRANSPORT_CREATION_RETRIES = 3;
    private static final int MAX_SYSTEM_SERVICE_THREADS = 30;
    /**
     * Matches the limit of 4 serve attempts in startRouter.
     */
    private static final int MAX_THREAD_POOL_ROUTER_SERVE_RETRIES = 4;
    private static final String TAG = "PlatformCoreManager";
    /**
     * Set true by start and wakeUp and false by sleep and stop; router tasks on the pool read it
     * through isActive before each serve attempt.
     */
    private volatile boolean active;
    private PlatformCoreInitializer<?> config;
    private Map<String, Explorer> explorers;
    /**
     * Captured once in sleep and not recomputed in wakeUp, so wakeUp restarts exactly the channels
     * and routers that sleep stopped.
     */
    private boolean hasConnectableServiceWhileSleeping;
    /**
     * Extra servers built by SystemServiceFactory plug-ins; they are started before the main
     * server and stopped after super.stop.
     */
    private List<DefaultSystemServiceServer> pluginServers = new LinkedList<>();
    @Concurrency.GuardedBy("this")
    private ArrayList<TThreadPoolServiceRouter> routers;
    private TaskExecutor externalConnectionPool;
    private DefaultSystemServiceServer server;

    @Override
    public synchronized <T extends WPPlatform<?>> void doInitialization(PlatformInitializer<T> config) {
        this.config = (PlatformCoreInitializer) config;
        this.externalConnectionPool = new TaskExecutor(EXTERNAL_CONN_POOL_EXECUTOR_NAME);
        this.externalConnectionPool.initialize(100, null, true);
        super.doInitialization(config);
        loadServices();
        this.explorers = this.config.createExplorers();
        loadFactoryExplorers();
        loadRouters();
    }

    /**
     * Only one platform may exist: a second call throws InvalidParameterException. The singleton
     * is stored before doInitialization runs, so if initialization throws, the partly built
     * instance stays registered.
     */
    public static synchronized PlatformCoreManager initialize(PlatformCoreInitializer<?> config) {
        PlatformCoreManager platformCoreManager;
        synchronized (PlatformCoreManager.class) {
            if (mPlatformManager != null) {
                throw new InvalidParameterException("Platform already initialized!!");
            }
            platformCoreManager = new PlatformCoreManager();
            mPlatformManager = platformCoreManager;
            platformCoreManager.doInitialization(config);
        }
        return platformCoreManager;
    }

    public static synchronized PlatformCoreManager getPlatform() {
        PlatformCoreManager platformCoreManager;
        synchronized (PlatformCoreManager.class) {
            platformCoreManager = getPlatformManager();
        }
        return platformCoreManager;
    }

    /**
     * The cast throws ClassCastException if the stored manager is a different PlatformManager
     * subclass; it returns null if none was initialized.
     */
    public static synchronized PlatformCoreManager getPlatformManager() {
        PlatformCoreManager platformCoreManager;
        synchronized (PlatformCoreManager.class) {
            platformCoreManager = (PlatformCoreManager) mPlatformManager;
        }
        return platformCoreManager;
    }

    /**
     * The whole loop is inside one try, so an exception from one factory skips every remaining
     * factory. Servers added before the failure are kept. Factories that return null are ignored.
     */
    private void loadPluginServices(RegistrarService registrar) {
        Log.info(TAG, "Loading factory system services:");
        List<SystemServiceFactory> factories = this.config.getPlugInStore().getFactories(SystemServiceFactory.class);
        if (factories != null) {
            try {
                for (SystemServiceFactory factory : factories) {
                    DefaultSystemServiceServer pluginServices = factory.createServices(registrar);
                    if (pluginServices != null) {
                        this.pluginServers.add(pluginServices);
                    }
                }
            } catch (Exception e) {
                Log.warning(TAG, "Failed to load factory services", e);
            }
        }
    }

    /**
     * Services are keyed by sid, so entries from config.createServices overwrite a built-in
     * service with the same sid. The registrar handed to the server and to plug-ins is always the
     * one built here.
     */
    private void loadServices() {
        Log.info(TAG, "Loading system services:");
        Map<String, DefaultSystemService> initialServices = new HashMap<>();
        RegistrarService registrar = new RegistrarService();
        initialServices.put(registrar.getDescription().getSid(), registrar);
        Log.info(TAG, "Registrar loaded.");
        DefaultSystemService discovery = registrar.getEndpointDiscovery();
        initialServices.put(discovery.getDescription().getSid(), discovery);
        Log.info(TAG, "ServiceDiscovery loaded.");
        // The device manager shares the registrar's discovery manager rather than making its own.
        DefaultSystemService dms = new DeviceManagerService(registrar.getDiscoveryManager());
        initialServices.put(dms.getDescription().sid, dms);
        Log.info(TAG, "DeviceManagerService loaded");
        initialServices.putAll(this.config.createServices());
        this.server = new DefaultSystemServiceServer(initialServices, 30, registrar);
        loadPluginServices(registrar);
    }

    /**
     * Explorers are keyed by their identifier, so a factory explorer with the same id as an
     * earlier one replaces it.
     */
    private void loadFactoryExplorers() {
        List<ExplorerFactory> factories = this.config.getPlugInStore().getFactories(ExplorerFactory.class);
        if (factories != null) {
            for (ExplorerFactory factory : factories) {
                Explorer[] epes = factory.createExplorers();
                if (epes != null) {
                    for (Explorer epe : epes) {
                        this.explorers.put(epe.getExplorerIdentifier(), epe);
                    }
                }
            }
        }
    }

    /**
     * For each channel a secure router is tried only when SecureTransportFeature is supported, and
     * a plain router is always tried. Example: two channels with secure support and no failures
     * give four routers; on a channel where both attempts fail, the channel is stopped and
     * contributes none.
     */
    private void loadRouters() {
        Log.info(TAG, "loading routers");
        this.routers = new ArrayList(mExternalChannels.size() * 2);
        boolean secureSupported = isFeatureSupported(SecureTransportFeature.class);
        for (TExternalCommunicationChannelFactory commLayerFactory : mExternalChannels.values()) {
            TThreadPoolServiceRouter router1 = null;
            if (secureSupported) {
                router1 = createThreadPoolRouterByTransport(commLayerFactory, true);
                if (router1 != null) {
                    this.routers.add(router1);
                }
            }
            TThreadPoolServiceRouter router2 = createThreadPoolRouterByTransport(commLayerFactory, false);
            if (router2 != null) {
                this.routers.add(router2);
            }
            // Neither router could be created, so the channel is of no use
            if (router1 == null && router2 == null && commLayerFactory != null) {
                commLayerFactory.stop();
            }
        }
    }

    /**
     * Returns null on any failure. That includes the transport still being null after its retries
     * and any exception thrown while wrapping the transport or building the router, which is
     * caught and reported by the closing error log.
     */
    private TThreadPoolServiceRouter createThreadPoolRouterByTransport(TExternalCommunicationChannelFactory commLayerFactory, boolean secure) {
        String channelId = commLayerFactory.getCommunicationChannelId();
        TThreadPoolServiceRouter router = null;
        try {
            ServerTransport transport = getDelegateServerTransportWithRetries(commLayerFactory, secure);
            RegistrarService registrar = getRegistrar();
            if (transport != null) {
                TWhisperLinkServerTransport wlTransport = createServerTransport(transport, channelId, secure);
                // The router shares the manager's external connection pool and carries the channel
                // id and secure flag, which later lookups (sleep, wake, removal) rely on.
                router = new TThreadPoolServiceRouter(wlTransport, registrar, secure, this.externalConnectionPool, channelId);
                Log.info(TAG, "Loaded Service router for external transport=" + channelId + ", secure=" + secure);
                return router;
            }
            Log.error(TAG, "Failed to create ServerTransport");
        } catch (Exception e) {
            if (router != null) {
                router.stop();
            }
        }
        Log.error(TAG, "Failed to start service router for " + channelId + ", secure=" + secure);
        return null;
    }

    private TWhisperLinkServerTransport createServerTransport(ServerTransport delegateServerTransport, String channelId, boolean secure) {
        // The secure path requires the SecureTransportFeature to be present; it is only reached
        // when a secure router was requested.
        if (secure) {
            return getFeature(SecureTransportFeature.class).getSecureWhisperLinkServerTransport(delegateServerTransport, null, channelId, false, false);
        }
        return new TWhisperLinkServerTransport(delegateServerTransport, channelId);
    }

    @Override
    public synchronized void start() throws ProtocolException {
        if (isActive()) {
            Log.info(TAG, "Start request ignored; already started.");
            return;
        }
        this.active = true;
        super.start();
        Log.info(TAG, "Starting system servers...");
        if (this.pluginServers != null) {
            for (DefaultSystemServiceServer dsss : this.pluginServers) {
                dsss.start();
            }
        }
        this.server.start();
        Log.debug(TAG, "Start listening on external connections");
        startRouters();
        Log.info(TAG, "Started.");
    }

    /**
     * Stops only routers whose channel changes state on sleep, so routers on channels kept alive
     * for connectable services keep serving.
     */
    private void sleepRouters() {
        for (TThreadPoolServiceRouter router : this.routers) {
            if (channelChangesStateOnSleep(getExternalChannel(router.getChannel()))) {
                Log.debug(TAG, "sleepRouters - stopping: " + router.getChannel() + ": isSecure :" + router.isSecure());
                router.stop();
            }
        }
    }

    private void stopRouters() {
        for (TThreadPoolServiceRouter router : this.routers) {
            router.stop();
        }
    }

    private void wakeRouters() {
        for (TThreadPoolServiceRouter router : this.routers) {
            if (channelChangesStateOnSleep(getExternalChannel(router.getChannel()))) {
                Log.debug(TAG, "wakeRouters - starting: " + router.getChannel() + ": isSecure :" + router.isSecure());
                startRouter(router);
            }
        }
    }

    private void startRouters() {
        for (TThreadPoolServiceRouter router : this.routers) {
            startRouter(router);
        }
    }

    /**
     * Each secure router is stopped, given a new transport and then scheduled to serve again.
     * startRouter runs whether or not reinitializeRouter succeeded, and its first attempt uses
     * whatever transport the router now holds.
     */
    public synchronized void reStartSecureRouters() {
        for (TThreadPoolServiceRouter router : this.routers) {
            if (router.isSecure()) {
                router.stop();
                reinitializeRouter(router);
                startRouter(router);
            }
        }
    }

    /**
     * Runs on the external connection pool and returns at once; the task makes up to four attempts
     * (i = 0..3). Example: serve fails on attempts 0 and 1 and the rebuild for attempt 2 succeeds;
     * that attempt then serves until the router is stopped, and the task ends.
     */
    private void startRouter(final TThreadPoolServiceRouter router) {
        this.externalConnectionPool.execute("startRouter", new Runnable() {
            @Override
            public void run() {
                int i = 0;
                while (i < 4) {
                    // Re-checked every attempt, so a sleep or stop that cleared active ends the
                    // retry loop. This waits on the instance lock while sleep, wakeUp or stop hold
                    // it.
                    if (!PlatformCoreManager.this.isActive()) {
                        Log.info(PlatformCoreManager.TAG, "Platform is not started, no need to serve thread pool router anymore");
                        return;
                    }
                    // Every retry after the first needs a fresh server transport
                    if (i != 0 ? !PlatformCoreManager.this.reinitializeRouter(router) : false) {
                        Log.info(PlatformCoreManager.TAG, "Fail to recreate thread pool router, try again");
                    } else {
                        try {
                            router.start();
                            // serve blocks the pool thread while the router is serving; it returns
                            // or throws only when serving ends.
                            router.serve();
                        } catch (TransportException e1) {
                            Log.warning(PlatformCoreManager.TAG, "Thread pool serve failed, retry=" + i + ", channel=" + router.getChannel() + ", isSecure=" + router.isSecure(), e1);
                        }
                        // A router stopped from outside (stop, sleep, removal) reports isStopped,
                        // which counts as a normal end rather than a failure.
                        if (router.isStopped()) {
                            Log.info(PlatformCoreManager.TAG, "Thread pool is stopped normally, don't need to retry anymore");
                            return;
                        }
                        // Stops the router after a failed serve so the next attempt starts from a
                        // stopped router with a rebuilt transport.
                        router.stop();
                    }
                    // A failed rebuild also uses up one of the four attempts, so at most three
                    // rebuilds happen per task.
                    i++;
                }
            }
        });
    }

    // A channel keeps running during sleep only if it supports that and some service needs it
    private boolean channelChangesStateOnSleep(TExternalCommunicationChannelFactory channel) {
        // A null channel counts as changing state. Example: if the channel is available on sleep
        // and some service is connectable while sleeping, the result is false and the channel
        // keeps running.
        return channel == null || !this.hasConnectableServiceWhileSleeping || !channel.isAvailableOnSleep();
    }

    @Override
    protected void whisperlinkConsumerInit() {
    }

    @Override
    public synchronized void onNetworkConnected(String network) {
        super.onNetworkConnected(network);
        if (isActive()) {
            RegistrarService registrar = getRegistrar();
            if (registrar != null) {
                registrar.onNetworkConnected(network);
            } else {
                Log.warning(TAG, "Explorer onNetworkConnected change ignored since registrar is null");
            }
        } else {
            Log.debug(TAG, "Explorer onNetworkConnected change ignored while sleeping");
        }
    }

    @Override
    public synchronized void onNetworkDisconnected(String network) {
        super.onNetworkDisconnected(network);
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.onNetworkDisconnected(network);
        } else {
            Log.warning(TAG, "Explorer onNetworkDisconnected change ignored since registrar is null");
        }
    }

    @Override
    public synchronized void sleep() {
        if (!isActive()) {
            Log.info(TAG, "Platform not active. Ignoring request to sleep");
        } else if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep nor wake up, skip");
        } else {
            this.active = false;
            super.sleep();
            this.hasConnectableServiceWhileSleeping = hasConnectableServiceWhileSleeping();
            Log.debug(TAG, "Stopping discovery");
            RegistrarService registrar = getRegistrar();
            if (registrar != null) {
                registrar.sleep();
            }
            sleepExternalChannels();
            sleepRouters();
            // Records a metric with value 0.0 and no tag or name when the platform enters sleep.
            Log.metric(null, null, Log.LogHandler.Metrics.RECORD, 0.0d);
        }
    }

    /**
     * Returns true on the first locally registered service whose flags include
     * CONNECTABLE_WHILE_SLEEPING. A ProtocolException counts as no such service, so every channel
     * that can stop is stopped.
     */
    private boolean hasConnectableServiceWhileSleeping() {
        try {
            for (Description localDescription : getRegistrar().getLocalRegisteredServices()) {
                if (ThriftEnumBitFieldUtil.contains(localDescription.getFlags(), Flags.CONNECTABLE_WHILE_SLEEPING)) {
                    return true;
                }
            }
            return false;
        } catch (ProtocolException e) {
            Log.warning(TAG, "Cannot get local services. Returning no connectable (while sleeping) service.", e);
            return false;
        }
    }

    @Override
    public synchronized void wakeUp() {
        if (isActive()) {
            Log.info(TAG, "Platform active. Ignoring request to wake up");
        } else if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep nor wake up, skip");
        } else {
            this.active = true;
            Log.perf(TAG, "PlatformManager_Wakeup", "Perf Logging", Log.LogHandler.PerfIndicator.START);
            super.wakeUp();
            reinitializeRouters();
            wakeExternalChannels();
            Log.debug(TAG, "Starting discovery");
            RegistrarService registrar = getRegistrar();
            if (registrar != null) {
                registrar.wakeUp();
            }
            wakeRouters();
            Log.perf(TAG, "PlatformManager_Wakeup", "Perf Logging", Log.LogHandler.PerfIndicator.END);
        }
    }

    @Override
    public synchronized void removeExternalChannel(String channel) {
        // Every router on the channel is removed, secure and plain alike. An explorer is removed
        // only when this channel is its sole transport. Example: for channel "a", an explorer on
        // ["a"] is stopped and dropped, while one on ["a","b"] stays.
        if (StringUtil.isEmpty(channel)) {
            Log.warning(TAG, "Cannot remove empty Channel");
            return;
        }
        super.removeExternalChannel(channel);
        // The iterator's remove is used so routers can be dropped while looping without a
        // ConcurrentModificationException.
        Iterator<TThreadPoolServiceRouter> it = this.routers.iterator();
        while (it.hasNext()) {
            TThreadPoolServiceRouter router = it.next();
            if (channel.equals(router.getChannel())) {
                Log.debug(TAG, "removeExternalChannel: Stopping router with secure :" + router.isSecure() + " since the channel :" + channel + " is stopped");
                router.stop();
                it.remove();
            }
        }
        Iterator<Map.Entry<String, Explorer>> explorerIterator = this.explorers.entrySet().iterator();
        while (explorerIterator.hasNext()) {
            Map.Entry<String, Explorer> entry = explorerIterator.next();
            String[] associatedChannels = entry.getValue().getAssociatedTransportIdentifiers();
            if (associatedChannels.length == 1 && channel.equals(associatedChannels[0])) {
                Log.debug(TAG, "Stopping explorer with id :" + entry.getKey() + " since the channel :" + channel + " is stopped");
                entry.getValue().stop(false);
                explorerIterator.remove();
            }
        }
    }

    private void sleepExternalChannels() {
        for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
            if (channelChangesStateOnSleep(channel)) {
                Log.debug(TAG, "sleepExternalChannels - stopping: " + channel.getCommunicationChannelId());
                channel.stop();
            }
        }
    }

    private void wakeExternalChannels() {
        for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
            if (channelChangesStateOnSleep(channel)) {
                Log.debug(TAG, "wakeExternalChannels - starting: " + channel.getCommunicationChannelId());
                channel.start();
            }
        }
    }

    /**
     * Routers with a null channel id are left alone. For channels that change state on sleep, each
     * router is stopped and, when a transport is obtained, given a new one. If all three attempts
     * fail, the router keeps its previous transport and only an error is logged.
     */
    private void reinitializeRouters() {
        for (TThreadPoolServiceRouter router : this.routers) {
            String channelId = router.getChannel();
            boolean isSecure = router.isSecure();
            if (channelId != null) {
                TExternalCommunicationChannelFactory channel = mExternalChannels.get(channelId);
                if (channelChangesStateOnSleep(channel)) {
                    ServerTransport delegateServerTransport;
                    Log.debug(TAG, "reinitializeRouters Reinitializing router for channel :" + channelId + ": Secure? :" + isSecure);
                    router.stop();
                    delegateServerTransport = getDelegateServerTransportWithRetries(channel, isSecure);
                    try {
                        if (delegateServerTransport != null) {
                            router.setServerTransport(createServerTransport(delegateServerTransport, channelId, isSecure));
                        } else {
                            Log.error(TAG, "Can't get delegate server transport after all retries. The code should never reach here.");
                        }
                    } catch (ProtocolException ex) {
                        Log.error(TAG, "Could not re-create server transport:" + ex.getMessage());
                    }
                } else {
                    Log.debug(TAG, "reinitializeRouters - Skipping: " + channelId + ":" + channel);
                }
            }
        }
    }

    /**
     * Returns true only after all of these succeed: the router holds a
     * TWhisperLinkServerTransport, its channel is still registered, and a new transport is
     * obtained. It then starts the channel and re-announces discovery records so peers learn the
     * new endpoint. Every failure path returns false.
     */
    private boolean reinitializeRouter(TThreadPoolServiceRouter router) {
        try {
            if (router.hasTWhisperLinkTransport()) {
                String channelId = router.getChannel();
                TExternalCommunicationChannelFactory channel = mExternalChannels.get(channelId);
                if (channel != null) {
                    boolean isSecure = router.isSecure();
                    ServerTransport delegateServerTransport = getDelegateServerTransportWithRetries(channel, isSecure);
                    if (delegateServerTransport != null) {
                        router.setServerTransport(createServerTransport(delegateServerTransport, channelId, isSecure));
                        channel.start();
                        getRegistrar().reAnnounceDiscoveryRecords(false);
                        return true;
                    }
                    Log.error(TAG, "Fail to get a delegate server transport after retries. ");
                    return false;
                }
                Log.error(TAG, "Invalid external communication channel factory");
                return false;
            }
            Log.error(TAG, "The server transport is not a valid TWhisperLinkServerTransport");
            return false;
        } catch (ProtocolException ex) {
            Log.error(TAG, "Could not re-create server transport:" + ex.getMessage());
            return false;
        }
    }

    /**
     * Calls the channel up to three times. A call that throws and a call that returns null both
     * use up an attempt. Example: an exception, then a transport, means two calls and that
     * transport is returned. Three failures return null.
     */
    private ServerTransport getDelegateServerTransportWithRetries(TExternalCommunicationChannelFactory channel, boolean isSecure) {
        ServerTransport transport = null;
        int retries = 0;
        while (transport == null && retries < 3) {
            try {
                if (isSecure) {
                    transport = channel.getSecureServerTransport();
                    Log.debug(TAG, "Created secure transport:" + transport);
                    if (transport instanceof SocketServerTransport) {
                        Log.debug(TAG, "  A ServerSocket with non-null content?" + (((SocketServerTransport) transport).getServerSocket() != null));
                    }
                } else {
                    transport = channel.getServerTransport();
                }
            } catch (Exception e) {
                Log.warning(TAG, "Exception when creating server transport for channel :" + channel.getCommunicationChannelId() + ": is secure? :" + isSecure + ", retries=" + retries, e);
            } finally {
                retries++;
            }
        }
        return transport;
    }

    /**
     * Scans every explorer and keeps those whose associated transport identifiers include
     * requestedCL; the result is a new list in map iteration order.
     */
    public List<Explorer> getExplorersHavingTransport(String requestedCL) {
        List<Explorer> eligibleExplorers = new ArrayList();
        for (String service : this.explorers.keySet()) {
            Set<String> commLayers = new HashSet();
            commLayers.addAll(Arrays.asList(this.explorers.get(service).getAssociatedTransportIdentifiers()));
            if (commLayers.contains(requestedCL)) {
                eligibleExplorers.add(this.explorers.get(service));
            }
        }
        return eligibleExplorers;
    }

    public Explorer getExplorer(String explorerId) {
        return this.explorers.get(explorerId);
    }

    @Override
    public TInternalCommunicationChannelFactory getInternalChannel(Description desc, String channelId) {
        // A service hosted by this platform's own servers is always reached through the "cache"
        // internal channel, whatever channelId was asked for.
        return super.getInternalChannel(desc, (desc != null && isServiceInternal(desc.sid)) ? "cache" : channelId);
    }

    /**
     * Checks the main server first, then each plug-in server, and returns true on the first that
     * hosts the sid.
     */
    public boolean isServiceInternal(String sid) {
        if (this.server.exists(sid)) {
            return true;
        }
        for (DefaultSystemServiceServer dsss : this.pluginServers) {
            if (dsss.exists(sid)) {
                return true;
            }
        }
        return false;
    }

    public Collection<Explorer> getExplorers() {
        return this.explorers.values();
    }

    public void removeExplorer(String explorerId) {
        // The id must be present: for an unknown id, remove returns null and the stop call throws
        // NullPointerException.
        this.explorers.remove(explorerId).stop(false);
    }

    public synchronized RegistrarService getRegistrar() {
        // Looks the registrar up in the main server by its standard sid; returns null until
        // loadServices has created the server.
        return this.server != null ? (RegistrarService) this.server.getService(WhisperLinkUtil.getRegistrarServiceDescription().sid) : null;
    }

    /**
     * The privacy change is applied later on a WhisperLink thread, not on the caller's thread.
     * Without an initializer or a privacy manager, it only logs.
     */
    public void updateGlobalActivityAccessLevel(final boolean isInPrivateMode) {
        Log.info(TAG, "updateGlobalActivityAccessLevel() level=" + isInPrivateMode);
        if (this.config != null) {
            final ActivityPrivacyManager privacyMgr = this.config.getActivityPrivacyManager();
            if (privacyMgr != null) {
                ThreadUtils.postToWPThread("PlatformCoreManager-ActivityAccess", new Runnable() {
                    @Override
                    public void run() {
                        privacyMgr.setIsInPrivateMode(isInPrivateMode);
                    }
                });
                return;
            } else {
                Log.info(TAG, "Caller tried to update activity access level but ActivityPrivacyManager is not supported in this implementation.");
                return;
            }
        }
        Log.info(TAG, "updateGlobalActivityAccessLevel -- can't update because Initializer hasn't been set!");
    }

    @Override
    public synchronized void stop() {
        this.active = false;
        Log.debug(TAG, "Stopping routers.");
        stopRouters();
        Log.debug(TAG, "Stopping discovery.");
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.stopDiscovery();
        }
        super.stop();
        Log.debug(TAG, "Stopping system servers.");
        if (this.pluginServers != null) {
            for (DefaultSystemServiceServer dsss : this.pluginServers) {
                dsss.stop();
            }
        }
        this.server.stop();
        Log.debug(TAG, "Stopped.");
    }

    /**
     * Synchronized on the instance, so pool threads calling it wait while start, sleep, wakeUp or
     * stop run, and then see the finished state.
     */
    private synchronized boolean isActive() {
        return this.active;
    }

    @Override
    public String getDefaultInternalChannel() {
        return this.config.getDefaultInternalChannel();
    }
}
