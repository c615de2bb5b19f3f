/*
 * Registers a list of processors (services and callbacks) with the registrar, opens one
 * server-transport listener per supported internal channel, and runs each accepted client
 * connection as a worker task on a shared task executor. The constructor works out which channels
 * each processor accepts and sizes the thread pool from that. start or serve then calls init, then
 * register, which builds the listeners, and then submits the listeners to the executor. Listener
 * threads, worker threads and the server's synchronized methods share the mStopped flag, the
 * listener list, the connection-info list and the set of services under the one-per-remote-device
 * policy; a remote-settings listener replaces that set. stop deregisters from the registrar,
 * interrupts the listeners and shuts down the executor, either blocking or on a worker thread, and
 * then notifies every processor.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheServerTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import unnamed.EventContext;
import unnamed.EventHandler;
import unnamed.Processor;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.Server;
import unnamed.ServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * Implements Executor by forwarding to its own task executor, so callers can run work on the same
 * pool that serves connections.
 */
public class WPServer extends Server implements Executor {
    /**
     * Settings key for the connection policy; start requests its value with
     * connectionPolicySettingListener, and the private stop removes that listener again.
     */
    public static final String SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE = "whisperplay.conn_policy_one_per_remote_device";
    /**
     * dispose splits this timeout into 1500 ms for the close phase and 3000 ms in total.
     */
    private static final long DEFAULT_DISPOSE_TIMEOUT = 3000;
    /**
     * stop() uses 10000 ms for the close phase and this 20000 ms in total; the private stop also
     * falls back to it when given a negative total.
     */
    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 20000;
    private static final String TAG = "WPServer";
    private static final String NULL_VALUE = "NULL";
    /**
     * Set by WorkerProcess.doRun to its client before processing and removed in its finally block,
     * so getCurrentTransport sees the transport of the connection the current thread is serving.
     */
    private static ThreadLocal<Transport> mThreadTransport = new ThreadLocal<Transport>();
    /**
     * Runs the listeners, the per-connection workers and anything passed to execute; init sizes it
     * with numThreads.
     */
    private final TaskExecutor taskExecutor;
    private final int numThreads;
    /**
     * Taken directly from Args; populateSupportedChannels and register skip null entries.
     */
    private final List<WPProcessor> mProcessors;
    /**
     * Filled once by the constructor through populateSupportedChannels; register reads it to
     * decide where to create listeners.
     */
    private final Map<WPProcessor, List<String>> processorSupportedChannels;
    /**
     * Volatile because listener and worker loops on executor threads poll it to decide whether to
     * keep running.
     */
    private volatile boolean mStopped;
    /**
     * Created afresh by init, filled by register and retrieveExternalServerTransport, and set to
     * null by stop once every entry has been interrupted.
     */
    private List<ServerTransportRunnable> mServerTransportListeners;
    /**
     * Created on first use; holds the sids whose processor was installed into the object-cache
     * transport, so cleanObjectCache can remove them on stop.
     */
    private List<String> mObjectCacheListeners;
    /**
     * Synchronized list of the live WhisperLink connections; workers add an entry when they start
     * and remove it when they finish, and the whole list is logged when the pool rejects work.
     */
    private List<ConnectionInfo> connectionInfoList = Collections.synchronizedList(new ArrayList<ConnectionInfo>());
    /**
     * Service ids under the one-per-remote-device policy; the settings listener swaps in a new set
     * rather than changing this one.
     */
    private Set<String> connectionPolicyOnePerRemoteDeviceServices = new HashSet<String>();
    private RemoteSettingsMonitor.Listener connectionPolicySettingListener = new RemoteSettingsMonitor.Listener() {
        // Parses the setting into service ids, making at most two attempts: if the first parse
        // throws, the platform default is parsed instead; if that throws too, newServices stays
        // empty. A change of the set is pushed to every listener so each one switches its policy
        // at once.
        @Override
        public void onValueRetrieved(RemoteSettingsMonitor.Namespace namespace, String key, String value) {
            Set<String> newServices = new HashSet<String>();
            int retries = 0;
            while (retries < 2) {
                try {
                    newServices = PlatformManager.getPlatformManager().getRemoteSettingsMonitor().parseConnectionPolicyOnePerRemoteDevice(value);
                } catch (Throwable t) {
                    Log.error(TAG, "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE parse error on value=" + value, t);
                    value = PlatformManager.getPlatformManager().getRemoteSettingsMonitor().getPlatformSpecificDefault(RemoteSettingsMonitor.Namespace.AppLocal, SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE);
                    retries++;
                    continue;
                }
                break;
            }
            Log.info(TAG, "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE curr services=" + connectionPolicyOnePerRemoteDeviceServices + " new services=" + newServices);
            // The set is replaced and listeners are told only when the content differs. The loop
            // holds the server lock, which start and stop also take, so the listener list cannot
            // be replaced while it is being walked.
            if (!newServices.equals(connectionPolicyOnePerRemoteDeviceServices)) {
                connectionPolicyOnePerRemoteDeviceServices = newServices;
                synchronized (WPServer.this) {
                    for (ServerTransportRunnable sr : mServerTransportListeners) {
                        sr.onRemoteSettingsUpdated();
                    }
                }
            }
        }
    };
    /**
     * Maps service id to channel id to the external server transports made for direct app
     * connections; stop clears it.
     */
    private Map<String, Map<String, ExternalServerTransportInfo>> externalServerTransportInfoMap;

    /**
     * Sizes the pool to at least one thread per supported channel plus one. For example, two
     * processors with two channels each give minThreads 5; with the default maximum of 20 the pool
     * has 20 threads, and with maxWorkerThreads(3) it is raised to 5.
     */
    public WPServer(Args args) {
        super(args);
        mProcessors = args.mmHandlers;
        processorSupportedChannels = new HashMap<WPProcessor, List<String>>();
        this.taskExecutor = new TaskExecutor("WPServer" + "_" + args.mmName);

        int maxThreads = args.mmMaxWorkerThreads;
        // Must run in the constructor, because it both gives the thread minimum and fills
        // processorSupportedChannels, which register later depends on.
        int minThreads = populateSupportedChannels() + 1;
        numThreads = maxThreads > minThreads ? maxThreads : minThreads;

        if (numThreads <= 0) {
            throw new IllegalArgumentException("Cannot initialize thread pool. Threads calculated :" + numThreads + ". Min threads required :" + minThreads + ". Max threads required :" + maxThreads);
        }

        externalServerTransportInfoMap = new HashMap<String, Map<String, ExternalServerTransportInfo>>();
    }

    /**
     * Called by start and serve before register: register appends listeners to the fresh list made
     * here, and the executor has to exist before listeners are submitted to it.
     */
    private void init() {
        mServerTransportListeners = new ArrayList<ServerTransportRunnable>();
        this.taskExecutor.initialize(numThreads, null, true);

        if (mProcessors != null) {
            for (WPProcessor p : mProcessors) {
                p.initialize();
            }
        }
    }

    /**
     * Thread-specific method to get the Transport which is associated with the incoming or external connections for a given thread.
     * Can be used to obtain client side details of an active connection.
     */
    public static Transport getCurrentTransport() {
        // Returns null on any thread that is not inside WorkerProcess.doRun, since only that
        // method sets the value and its finally block removes it.
        return mThreadTransport.get();
    }

    /**
     * DENY always excludes the channel and ALLOW always includes it. Any other permission includes
     * every channel, unless the platform's default internal channel is registered; in that case
     * only the factory whose id equals that default is included. For example, if the default "d"
     * is registered, a processor with a neutral permission listens only on "d".
     */
    private boolean useDefaultTransport(TInternalCommunicationChannelFactory transportFactory, WPProcessor.TransportPermission transportPermission) {
        boolean useDefaultTransport = true;
        if (transportPermission == WPProcessor.TransportPermission.DENY) {
            useDefaultTransport = false;
        } else if (transportPermission != WPProcessor.TransportPermission.ALLOW) {
            String internalChannelDefaultName = PlatformManager.getPlatformManager().getDefaultInternalChannel();
            if (TTransportManager.getTransportManager().getInternalChannel(internalChannelDefaultName) != null) {
                useDefaultTransport = transportFactory.getCommunicationChannelId().equals(internalChannelDefaultName);
            }
        }

        return useDefaultTransport;
    }

    /**
     * Records a sid whose processor lives in the object-cache transport instead of behind a
     * listener.
     */
    private void addCacheTransport(String sid) {
        if (mObjectCacheListeners == null) {
            mObjectCacheListeners = new ArrayList<String>();
        }
        mObjectCacheListeners.add(sid);
    }

    /**
     * Removes every processor implementation this server installed in the object-cache transport,
     * then empties the list so a later start begins clean.
     */
    private void cleanObjectCache() {
        if (mObjectCacheListeners != null) {
            for (String sid : mObjectCacheListeners) {
                TWpObjectCacheTransport.removeProcImpl(sid);
            }
            mObjectCacheListeners.clear();
        }

    }

    /**
     * Only acts when not already serving. It marks the server serving before register so that, if
     * register throws a RuntimeException, stop sees a serving server and undoes the state; the
     * exception is then rethrown.
     */
    public synchronized void start() throws ProtocolException {
        if (!this.isServing()) {
            mStopped = false;
            setServing(true);
            init();
            try {
                register();
            } catch (RuntimeException e) {
                stop();
                throw e;
            }

            // Asks for the policy setting, with the platform default as fallback; the answer
            // arrives in connectionPolicySettingListener, which updates the listeners.
            final String defaultValue = PlatformManager.getPlatformManager().getRemoteSettingsMonitor().getPlatformSpecificDefault(RemoteSettingsMonitor.Namespace.AppLocal, SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE);
            PlatformManager.getPlatformManager().getRemoteSettingsMonitor().requestValue(RemoteSettingsMonitor.Namespace.AppLocal, SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE, defaultValue, connectionPolicySettingListener, true);

            // Each listener takes a pool thread for as long as it listens. A rejection counts a
            // start-failure metric, keyed by the app id for callbacks and by the sid otherwise,
            // logs the live connections and aborts the start.
            for (int i = 0; i < this.mServerTransportListeners.size(); i++) {
                try {
                    this.taskExecutor.execute(mServerTransportListeners.get(i));
                } catch (RejectedExecutionException re) {
                    String sid = mServerTransportListeners.get(i).service;
                    Log.metric(null, "SERVER_START_FAILURE_" + (WhisperLinkUtil.isCallback(sid) ? PlatformManager.getPlatform().getAppId() : sid), Log.LogHandler.Metrics.COUNTER, 1.0);
                    Log.error(TAG, "Failed to execute server listener. Thread pool full. Error Message :" + re.getMessage());
                    this.printConnectionInfoList("start(): RejectedExecutionException");
                    throw new RuntimeException("Failed to start listener as the thread pool is full.");
                }
            }

            // Processors are told only after every listener has been handed to the executor.
            for (WPProcessor p : mProcessors) {
                p.onServerStart();
            }

        }
    }

    /**
     * Overridable hook; register and deregister obtain their registrar connection only through
     * this method and the two below.
     */
    protected Connection<Registrar.Iface, Registrar.Client> openRegistarConn() throws WPTException {
        return WhisperLinkUtil.getRegistrarConnection();
    }

    protected void closeRegistarConn(Connection<Registrar.Iface, Registrar.Client> conn) {
        conn.close();
    }

    protected Registrar.Iface getRegistrar(Connection<Registrar.Iface, Registrar.Client> conn) {
        return conn.getClient();
    }

    /**
     * Returns the ids of the channels that useDefaultTransport accepts for this processor, in the
     * order the transport manager lists them.
     */
    private ArrayList<String> buildSupportedCommChannelList(WPProcessor p, TTransportManager transportManager, TInternalCommunicationChannelFactory[] chanFacts) {
        ArrayList<String> returnList = new ArrayList<String>();
        for (TInternalCommunicationChannelFactory chanFact : chanFacts) {
            if (useDefaultTransport(chanFact, p.allowTransport(chanFact))) {
                Log.debug(TAG, "Adding " + chanFact.getCommunicationChannelId() + " for " + p.toString());
                returnList.add(chanFact.getCommunicationChannelId());
            }
        }
        return returnList;
    }

    /**
     * Registers under the app id, with "_" and the prefix appended when the prefix is non-empty;
     * for example, app id "A" with prefix "p" registers as "A_p". The result is handed back to the
     * callback, which is where findProcessor and register later read it from.
     */
    protected void doCallbackRegistration(WPCallback cbk, Registrar.Iface registrar, String channel) {
        Description description = cbk.getDescription();
        final String overridePrefix = cbk.getCallbackPrefix();
        DeviceCallback registeredCallback = registrar.registerCallback(PlatformManager.getPlatformManager().getAppId() + (StringUtil.isEmpty(overridePrefix) ? "" : "_" + overridePrefix), channel, description.accessLevel, description.version);
        cbk.handleCallbackRegistered(registeredCallback);
    }

    protected void doServiceRegistration(WPService wps, Registrar.Iface registrar, List<String> supportedChannels) throws ProtocolException {
        wps.register(registrar, supportedChannels);
    }

    /**
     * Returns the total number of channels over all processors. A processor whose channel list
     * fails to build is logged and gets no map entry.
     */
    protected final int populateSupportedChannels() {
        TInternalCommunicationChannelFactory[] chanFacts = TTransportManager.getTransportManager().getInternalChannels();
        TTransportManager transportManager = TTransportManager.getTransportManager();
        int supportedChannelsCount = 0;
        for (WPProcessor p : mProcessors) {
            final List<String> supportedChannels;
            if (p == null) {
                Log.warning(TAG, "service/callback is null");
                continue;
            }
            try {
                supportedChannels = this.buildSupportedCommChannelList(p, transportManager, chanFacts);
                Log.debug(TAG, "Looking at processor :" + p + ": supported channels :" + supportedChannels);
                supportedChannelsCount += supportedChannels != null ? supportedChannels.size() : 0;

                processorSupportedChannels.put(p, supportedChannels);
            } catch (Exception e) {
                Log.error(TAG, "Failed to Register Processor", e);
            }
        }

        Log.debug(TAG, "Total supported channels :" + supportedChannelsCount);
        return supportedChannelsCount;
    }

    /**
     * Uses one registrar connection for the whole pass and closes it on both success and failure.
     * If any processor fails, every processor registered earlier in the pass is deregistered
     * before a ProtocolException is thrown, so the registrar does not keep a partial set.
     */
    protected final void register() throws ProtocolException {
        Connection<Registrar.Iface, Registrar.Client> conn = openRegistarConn();

        Registrar.Iface registrar = getRegistrar(conn);

        List<WPProcessor> successfulRegistrations = new ArrayList<WPProcessor>();
        for (WPProcessor p : mProcessors) {
            List<String> supportedChannels;
            if (p == null) {
                Log.warning(TAG, "service/callback is null");
                continue;
            }
            try {
                // The channel list was computed by the constructor; the available channels are not
                // read again here.
                supportedChannels = this.processorSupportedChannels.get(p);

                // register all of the objects
                if (p instanceof WPService) {
                    Log.debug(TAG, "Registering service=" + p.getDescription().getSid() + " " + this + " " + registrar);
                    // For a service the description is known up front, so listeners are created
                    // before registration.
                    createTransportListeners(p, supportedChannels, p.getDescription());
                    doServiceRegistration((WPService) p, registrar, supportedChannels);
                } else {
                    // A callback is registered on its first supported channel only, and its
                    // listeners need the callback service description that registration returns,
                    // so listener creation comes after. An empty channel list throws here and goes
                    // through the rollback below.
                    doCallbackRegistration((WPCallback) p, registrar, supportedChannels.get(0));
                    Log.debug(TAG, "Registered callback=" + ((WPCallback) p).getRegisteredCallback().getCallbackService().getSid() + " " + this + " " + registrar);
                    createTransportListeners(p, supportedChannels, ((WPCallback) p).getRegisteredCallback().callbackService);
                }
                successfulRegistrations.add(p);
            } catch (Exception e) {
                Log.error(TAG, "Failed to register " + (p instanceof WPService ? "service" : "callback"), e);
                for (WPProcessor succ : successfulRegistrations) {
                    if (succ instanceof WPService) {
                        doServiceDeregistration((WPService) succ, registrar);
                    } else {
                        doCallbackDeregistration((WPCallback) succ, registrar);
                    }
                }
                closeRegistarConn(conn);
                throw new ProtocolException("Failed to register processor", e);
            }

        }
        closeRegistarConn(conn);
    }

    /**
     * Adds one listener per channel; a null result, meaning an object-cache transport or a
     * transport that failed to load, adds nothing.
     */
    private void createTransportListeners(WPProcessor p, List<String> channels, Description description) {
        for (String chanId : channels) {
            ServerTransportRunnable str = createTransportListener(p, chanId, description);
            if (str != null) {
                this.mServerTransportListeners.add(str);
            }
        }
    }

    /**
     * Object-cache transports get no runnable: the processor implementation is installed directly
     * under the sid and the sid is recorded for cleanup. A TransportException is logged and yields
     * null, so that channel is simply skipped.
     */
    private ServerTransportRunnable createTransportListener(WPProcessor p, String chanId, Description description) {
        ServerTransportRunnable str = null;
        try {
            final TTransportManager transportManager = TTransportManager.getTransportManager();
            TInternalCommunicationChannelFactory chanFact = transportManager.getInternalChannel(chanId);
            ServerTransport innerTransport = transportManager.getInternalServerTransport(description, chanFact, p.getConnectionTimeout());
            if (innerTransport instanceof TWpObjectCacheServerTransport) {
                Log.debug(TAG, "cache transport, sid=" + description.sid);
                this.addCacheTransport(description.sid);
                TWpObjectCacheTransport.setProcImpl(description.sid, p.getProcessorImpl());
            } else {
                Log.debug(TAG, "server transport, sid=" + description.sid);
                str = new ServerTransportRunnable(innerTransport, description.sid, chanId);
            }
        } catch (TransportException te) {
            Log.error(TAG, "Failed to load a transport: " + chanId + " for service: " + (p.getDescription() == null ? p.toString() : p.getDescription().sid));
        }
        return str;
    }

    /**
     * Does nothing for a callback that never got a registration result.
     */
    protected void doCallbackDeregistration(WPCallback cbk, Registrar.Iface registrar) {
        DeviceCallback registeredCallback = cbk.getRegisteredCallback();
        if (registeredCallback != null) {
            Log.debug(TAG, "Deregistering callback=" + registeredCallback.getCallbackService().getSid() + " " + this + " " + registrar);
            registrar.deregisterCallback(registeredCallback);
        }
    }

    protected void doServiceDeregistration(WPService wps, Registrar.Iface registrar) {
        Description description = wps.getDescription();
        if (description != null) {
            Log.debug(TAG, "Deregistering service=" + description.getSid() + " " + this + " " + registrar);
            registrar.deregisterService(description);
        }
    }

    /**
     * Deregisters every processor through one registrar connection, regardless of which ones
     * registered successfully.
     */
    protected final void deregister() throws WPTException {
        Log.debug(TAG, "Deregistering " + this);
        Connection<Registrar.Iface, Registrar.Client> conn = openRegistarConn();

        Registrar.Iface registrar = getRegistrar(conn);

        for (WPProcessor p : mProcessors) {
            if (p instanceof WPService) {
                doServiceDeregistration((WPService) p, registrar);
            } else {
                doCallbackDeregistration((WPCallback) p, registrar);
            }
        }

        closeRegistarConn(conn);
    }

    /**
     * The rejection is logged and passed on, so callers learn that the pool is full.
     */
    @Override
    public void execute(Runnable command) {
        try {
            this.taskExecutor.execute("execute", command);
        } catch (RejectedExecutionException re) {
            Log.error(TAG, "Thread pool full.", re);
            throw re;
        }
    }

    /**
     * Blocking form of start. It submits every listener except the last and then runs the last one
     * on the calling thread, so serve returns only when that listener's loop ends. With 3
     * listeners, indices 0 and 1 go to the pool and index 2 runs inline; with none, serve returns
     * right after registration. Unlike start, it neither requests the policy setting nor calls
     * onServerStart.
     */
    @Override
    public void serve() {
        if (!this.isServing()) {
            init();
            mStopped = false;
            setServing(true);
            try {
                register();
            } catch (ProtocolException e) {
                throw new RuntimeException("Failed to register services.", e);
            }

            ServerTransportRunnable mainControlDuty = null;
            synchronized (this) {
                // The bound stops one short of the end so the last listener is kept for the
                // calling thread.
                for (int i = 0; i < this.mServerTransportListeners.size() - 1; i++) {
                    try {
                        this.taskExecutor.execute(mServerTransportListeners.get(i));
                    } catch (RejectedExecutionException re) {
                        String sid = mServerTransportListeners.get(i).service;
                        Log.metric(null, "SERVER_START_FAILURE_" + (WhisperLinkUtil.isCallback(sid) ? PlatformManager.getPlatform().getAppId() : sid), Log.LogHandler.Metrics.COUNTER, 1.0);
                        Log.error(TAG, "Failed to execute server listener. Thread pool full. Error Message :" + re.getMessage());
                        this.printConnectionInfoList("serve(): RejectedExecutionException");
                        throw new RuntimeException("Failed to start listener as the thread pool is full.");
                    }
                }

                if (mServerTransportListeners.size() > 0) {
                    mainControlDuty = mServerTransportListeners.get(mServerTransportListeners.size() - 1);
                }
            }

            // finally run a transport in the main thread

            if (mainControlDuty != null) {
                Log.debug(TAG, "Running servertransport on main thread.");
                mainControlDuty.run();
            }
        }
    }

    /**
     * Blocking stop that gives half of timeoutMs to the close phase.
     */
    public synchronized void stop(long timeoutMs) {
        stop(timeoutMs / 2, timeoutMs, true);
    }

    @Override
    public synchronized void stop() {
        stop(DEFAULT_SHUTDOWN_TIMEOUT / 2, DEFAULT_SHUTDOWN_TIMEOUT, false);
    }

    public synchronized void stop(long timeoutOnClose, long timeoutMs, boolean blockingStop) {
        stop(timeoutOnClose, timeoutMs, blockingStop, true);
    }

    /**
     * Runs at most once per serving period, since mStopped is set here and is cleared only by
     * start and serve. mStopped is set before the listeners are interrupted, so their loops end
     * without counting failures and notifyExit does not restart them. isServing stays true until
     * waitForTermination finishes, and until then start and serve do nothing.
     */
    private synchronized void stop(long timeoutOnClose, long timeoutMs, boolean blockingStop, boolean deregister) {
        if (this.isServing() && !mStopped) {
            PlatformManager.getPlatformManager().getRemoteSettingsMonitor().deregisterListener(RemoteSettingsMonitor.Namespace.AppLocal, SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE, connectionPolicySettingListener);
            if (deregister) {
                try {
                    Log.debug(TAG, "stopping WPServer " + this);
                    deregister();
                } catch (ProtocolException e) {
                    Log.warning(TAG, "Failed to deregister services. " + this, e);
                }
            }
            // Removes the object-cache processors so later cache lookups no longer reach this
            // server's processors.
            cleanObjectCache();
            mStopped = true;

            if (mServerTransportListeners != null) {
                for (ServerTransportRunnable str : mServerTransportListeners) {
                    try {
                        // Each interrupt can block for up to 6666 ms while waiting for that
                        // listener's loop to close its transport.
                        str.interrupt();
                    } catch (Exception e) {
                        Log.warning(TAG, "Problem interrupting server transport. " + this, e);
                    }
                }
                mServerTransportListeners = null;
            }
            externalServerTransportInfoMap.clear();

            // Normalizes the timeouts. A negative total becomes 20000 ms, and a close timeout that
            // is negative or larger than the total becomes half the total: stop(-1, 5000, ...) and
            // stop(8000, 5000, ...) both give a 2500 ms close phase.
            if (timeoutMs < 0L) {
                timeoutMs = DEFAULT_SHUTDOWN_TIMEOUT;
            }

            if (timeoutOnClose < 0 || timeoutOnClose > timeoutMs) {
                timeoutOnClose = timeoutMs / 2;
            }

            final long forceTO = timeoutOnClose;
            final long tTO = timeoutMs;

            if (blockingStop) {
                waitForTermination(forceTO, tTO);
            } else {
                ThreadUtils.runInWorker("WPServer_Stop", new Runnable() {
                    @Override
                    public void run() {
                        waitForTermination(forceTO, tTO);
                    }
                });
            }
        }
    }

    /**
     * Non-blocking stop with short timeouts that leaves the registrar entries in place.
     */
    public synchronized void dispose() {
        Log.debug(TAG, "dispose WPServer");
        stop(DEFAULT_DISPOSE_TIMEOUT / 2, DEFAULT_DISPOSE_TIMEOUT, false, false);
    }

    /**
     * Matches the exact runtime class only, so a subclass of cls does not match; returns the first
     * match or null.
     */
    public WPProcessor findProcessor(Class<?> cls) {
        for (WPProcessor p : this.mProcessors) {
            if (p.getClass() == cls) {
                return p;
            }
        }
        return null;
    }

    /**
     * Callbacks match on the sid of their registered callback service and are skipped until they
     * have one; services match on their description sid. The first match in list order wins.
     */
    public WPProcessor findProcessor(String sid) {
        for (WPProcessor p : this.mProcessors) {
            String workSid = null;
            if (p instanceof WPCallback) {
                DeviceCallback registeredCallback = ((WPCallback) p).getRegisteredCallback();
                if (registeredCallback != null) {
                    workSid = registeredCallback.callbackService.sid;
                }
            } else {
                workSid = p.getDescription().sid;
            }
            if (workSid != null && workSid.equals(sid)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Hook for subclasses; with the default false, notifyExit never restarts a listener.
     */
    protected boolean restartServicesOnExit() {
        return false;
    }

    /**
     * Called by a listener when its accept loop ends. While the server is running and restarts are
     * enabled, the exited runnable is replaced with a new listener on the same channel for each
     * processor whose description sid equals the exited service, and the new listener is submitted
     * at once.
     */
    private synchronized void notifyExit(ServerTransportRunnable serverTransportRunnable) {
        Log.debug(TAG, "ServerTransport Exited :" + serverTransportRunnable.service + ". Server stopped? :" + mStopped + ". Restart On Exit? :" + restartServicesOnExit());

        if (!mStopped && restartServicesOnExit() && mServerTransportListeners != null) {
            this.mServerTransportListeners.remove(serverTransportRunnable);
            for (WPProcessor p : this.mProcessors) {
                Description desc = p.getDescription();
                if (desc != null && !StringUtil.isEmpty(desc.sid) && desc.sid.equals(serverTransportRunnable.service)) {
                    ServerTransportRunnable str = createTransportListener(p, serverTransportRunnable.channel, desc);
                    mServerTransportListeners.add(str);
                    Log.debug(TAG, "Attempting a restart of the service since restartOnFailure is set :" + serverTransportRunnable.service);
                    this.taskExecutor.execute(str);
                }
            }
        }

    }

    /**
     * Shuts the executor down first and only then clears serving under the server lock; notifyAll
     * wakes any thread waiting on the server's monitor. An exception from one processor's
     * onServerStop is logged so that the remaining processors are still notified.
     */
    private void waitForTermination(long timeoutOnClose, long timeoutMs) {
        taskExecutor.shutDown(timeoutOnClose, timeoutMs);
        synchronized (this) {
            setServing(false);
            this.notifyAll();
        }
        Log.debug(TAG, "WPServer stopped, notifying listeners. " + this);
        for (WPProcessor p : mProcessors) {
            try {
                p.onServerStop();
            } catch (Exception e) {
                Log.warning(TAG, "Processor exception when handling server stop notification. " + this, e);
            }
        }
    }

    /**
     * Holds the list's own lock for the whole walk, which iterating a Collections.synchronizedList
     * requires, so workers cannot add or remove entries during the walk.
     */
    private void printConnectionInfoList(String reason) {
        synchronized (this.connectionInfoList) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("ConnectionInfos: ").append(reason);
            for (ConnectionInfo connectionInfo : this.connectionInfoList) {
                stringBuilder.append("\n").append(connectionInfo.toString());
            }

            Log.info(TAG, stringBuilder.toString());
        }
    }

    /**
     * Acts only on a WhisperLink client that asks for a direct app connection. It finds the local
     * service's description, decides from its security setting whether to encrypt, gets or creates
     * an external server transport for that sid, channel and mode, and puts the external channel's
     * connection info into the client's response. Any failure in that step becomes a
     * DirectConnectionResponseException, which doRun answers with code 507.
     */
    private void setConnectionInfoIfDirectConnectionRequested(Transport transport, String serviceId) throws DirectConnectionResponseException {
        if (transport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport twt = (TWhisperLinkTransport) transport;
            if (twt.isDirectAppConnectionRequested()) {
                String channel = twt.getChannel();

                Description description = WhisperLinkUtil.quickDescriptionLookup(new DescriptionFilter(serviceId, WhisperLinkUtil.getLocalDevice(false)));
                // the service's security setting determines if the socket connection should be encrypted
                boolean encryptContent = WhisperLinkUtil.connectionRequiresEncryption(description.security);

                String connectionInfo = null;
                try {
                    ServerTransport externalServerTransport = retrieveExternalServerTransport(serviceId, channel, encryptContent);
                    connectionInfo = TTransportManager.getTransportManager().getExternalChannel(channel).getServerTransportConnInfo(((TWhisperLinkServerTransport) externalServerTransport).getUnderlying(), encryptContent);
                } catch (Exception e) {
                    throw new DirectConnectionResponseException("Failed to get direct connection information", e);
                }
                Log.info(TAG, "Direct connection info: " + connectionInfo);
                twt.setDirectAppConnectionInfoResponse(connectionInfo);
            }
        }
    }

    /**
     * Looks up an external server transport in the cache. If not found, creates a new server transport, caches it
     * and starts a listener for it.
     *
     * @param serviceId service ID or registered callback service ID for which we are looking up direct connection information.
     * @param channel communication channel ID.
     * @param connectionRequiresEncryption indicates whether service requires an encrypted socket connection.
     * @return previously built server transport from cache or a new server transport.
     * @throws TransportException indicates various transport layer problems e.g. during creation of a new server transport.
     */
    private synchronized ServerTransport retrieveExternalServerTransport(String serviceId, String channel, boolean connectionRequiresEncryption) throws TransportException {
        // Synchronized so that two concurrent requests for the same sid, channel and mode cannot
        // both create a transport. On a miss the new transport is cached, a listener is created
        // under the same sid so its clients reach the same processor through findProcessor, and
        // that listener is submitted at once.
        ServerTransport externalServerTransport = getCachedExternalServerTransport(serviceId, channel, connectionRequiresEncryption);
        if (externalServerTransport == null) {
            Log.debug(TAG, "Creating external server transport for direct application connection");
            externalServerTransport = TTransportManager.getTransportManager().getExternalServerTransport(channel, connectionRequiresEncryption);
            cacheExternalServerTransport(externalServerTransport, serviceId, channel, connectionRequiresEncryption);
            mServerTransportListeners.add(new ServerTransportRunnable(externalServerTransport, serviceId, channel));
            this.taskExecutor.execute(mServerTransportListeners.get(mServerTransportListeners.size() - 1));
        }
        return externalServerTransport;
    }

    /**
     * Each sid and channel pair has one slot per encryption mode; for example, an encrypted lookup
     * for sid "s" on channel "c" reads externalSecureServerTransport of entry s→c, and a miss at
     * any level returns null.
     */
    private ServerTransport getCachedExternalServerTransport(String serviceId, String channel, boolean connectionRequiresEncryption) {
        ServerTransport externalServerTransport = null;
        Map<String, ExternalServerTransportInfo> serviceMap = externalServerTransportInfoMap.get(serviceId);
        if (serviceMap != null) {
            ExternalServerTransportInfo transportInfo = serviceMap.get(channel);
            if (transportInfo != null) {
                externalServerTransport = connectionRequiresEncryption ? transportInfo.externalSecureServerTransport : transportInfo.externalServerTransport;
            }
        }
        return externalServerTransport;
    }

    /**
     * Creates the nested map and the info entry on demand, then fills only the slot for the
     * requested encryption mode, replacing whatever that slot held.
     */
    private void cacheExternalServerTransport(ServerTransport externalServerTransport, String serviceId, String channel, boolean connectionRequiresEncryption) {
        Map<String, ExternalServerTransportInfo> serviceMap = externalServerTransportInfoMap.get(serviceId);
        if (serviceMap == null) {
            serviceMap = new HashMap<String, ExternalServerTransportInfo>();
            externalServerTransportInfoMap.put(serviceId, serviceMap);
        }

        ExternalServerTransportInfo transportInfo = serviceMap.get(channel);
        if (transportInfo == null) {
            transportInfo = new ExternalServerTransportInfo();
            serviceMap.put(channel, transportInfo);
        }
        if (connectionRequiresEncryption) {
            transportInfo.externalSecureServerTransport = externalServerTransport;
        } else {
            transportInfo.externalServerTransport = externalServerTransport;
        }
    }

    /**
     * Builder for the constructor; setters return the same Args so calls can be chained.
     */
    public static class Args extends AbstractServerArgs<WPServer.Args> {
        /**
         * Upper figure that the constructor raises to one thread per supported channel plus one
         * when it is lower.
         */
        public int mmMaxWorkerThreads = 20;
        public List<WPProcessor> mmHandlers;
        public String mmName = "Unnamed";

        public Args(List<WPProcessor> processors) {
            super(null);
            mmHandlers = processors;
        }

        public Args maxWorkerThreads(int wt) {
            mmMaxWorkerThreads = wt;
            return this;
        }

        /**
         * A null name keeps "Unnamed"; the name becomes part of the task executor's name.
         */
        public Args name(String n) {
            if (n != null) {
                mmName = n;
            }
            return this;
        }
    }

    /**
     * Snapshot of a live connection used only for logging. equals compares all four fields
     * null-safely, so removeConnectionInfo can remove an entry using a newly built instance.
     */
    private static class ConnectionInfo {
        String uuid;
        String serviceId;
        String connectionId;
        String channel;

        public ConnectionInfo(String uuid, String serviceId, String connectionId,
                String channel) {
            this.uuid = uuid;
            this.serviceId = serviceId;
            this.connectionId = connectionId;
            this.channel = channel;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            if (o instanceof ConnectionInfo) {
                ConnectionInfo info = (ConnectionInfo) o;
                if (equals(uuid, info.uuid) && equals(serviceId, info.serviceId) && equals(connectionId, info.connectionId) && equals(channel, info.channel)) {
                    isEqual = true;
                }
            }
            return isEqual;
        }

        /**
         * Convenience method to check for two objects for equality.
         *
         * @param s1
         *            First Object
         * @param s2
         *            Second Object
         * @return true if both are same or if both are non-null and are equal
         */
        public static boolean equals(Object s1, Object s2) {
            // Both null, or the same reference, counts as equal; one null and one non-null counts
            // as unequal. For example, equals(null, null) is true and equals("a", null) is false.
            return ((s1 == s2) || (((s1 == null) || (s2 == null)) ? false : s1.equals(s2)));
        }

        @Override
        public String toString() {
            return String.format("ConnectionInfo: | UUID: %s | Service Id: %s | Connection Id: %s | Channel %s |", uuid, serviceId, connectionId, channel);
        }
    }

    /**
     * Listens on one server transport for one service on one channel and hands each accepted
     * client to a WorkerProcess. While the one-per-remote-device policy is on, it also tracks one
     * worker per remote device UUID.
     */
    private class ServerTransportRunnable extends TaskExecutor.Task {
        private final Object interruptWait = new Object();
        /**
         * The accept loop gives up on the eleventh failure, because the check is strictly greater
         * than this value.
         */
        private static final int MAX_RETRIES = 10;
        private static final int TASKEXECUTE_MAX_ATTEMPTS = 5;
        private static final int TASKEXECUTE_SLEEP_INTERVAL_MILLIS = 500;
        private final String service;
        private final String channel;
        private ServerTransport serverTrans;
        /**
         * Maps remote UUID to its current worker; non-null only while the policy is on, and always
         * read or changed under workersLock.
         */
        private Map<String, WorkerProcess> workers = null;
        private final Object workersLock = new Object();
        /**
         * executeWithRetries waits on this lock; finishing workers notify it so a retry can start
         * early.
         */
        private final Object retryLock = new Object();
        /**
         * Connections from this device's own UUID are exempt from the policy.
         */
        private final String localUuid;
        // Whether CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE is enforced for this service
        private boolean isOnePerRemoteDevice = false;

        /**
         * The task name has the form "svr_<sid>_<channel>".
         */
        public ServerTransportRunnable(ServerTransport serverTrans, String service, String channel) {
            super("svr_" + service + "_" + channel, null);
            this.serverTrans = serverTrans;
            this.service = service;
            this.channel = channel;
            localUuid = WhisperLinkUtil.getLocalDeviceUUID();
        }

        /**
         * Called when the listener starts and again whenever the settings listener sees the
         * service set change.
         */
        public void onRemoteSettingsUpdated() {
            setConnectionPolicyOnePerRemoteDevice(connectionPolicyOnePerRemoteDeviceServices.contains(this.service));
        }

        /**
         * If listen fails, the method returns at once, without closing the transport and without
         * calling notifyExit. Otherwise it accepts clients until the server stops or the failure
         * limit is passed.
         */
        @Override
        protected void doRun() {
            Log.debug(TAG, "Running transport listener for: " + service);
            onRemoteSettingsUpdated();
            try {
                serverTrans.listen();
            } catch (TransportException te) {
                Log.error(TAG, "Error occurred during listening.", te);
                Log.debug(TAG, "Exiting transport listener: " + service);
                return;
            }

            // Never reset on success, so the limit counts failures over the listener's whole life,
            // not only consecutive ones.
            int numFailures = 0;

            try {
                if (eventHandler_ != null) {
                    eventHandler_.preServe();
                }

                while (!mStopped) {
                    Transport client = null;
                    boolean closeClientTransport = false;
                    try {
                        client = serverTrans.accept();
                        // A new Processor is created for each connection, found through the
                        // listener's sid.
                        final Processor processor = findProcessor(service).createProcessor();
                        setConnectionInfoIfDirectConnectionRequested(client, service);
                        if (client != null && processor != null) {
                            final WorkerProcess wp = new WorkerProcess(service, client, processor);
                            // When the policy has just displaced an older worker from the same
                            // device, that worker is being closed and will free a thread, so the
                            // new one is submitted with retries rather than a single attempt.
                            if (enforceConnectionPolicyOnOpen(wp)) {
                                executeWithRetries(wp);
                            } else {
                                taskExecutor.execute(wp);
                            }
                        }
                    } catch (RejectedExecutionException re) {
                        // The client gets a 503 response code and is closed in the finally block.
                        Log.error(TAG, "Failed to execute connection, too many connections active. sid=" + service + " Error Message :" + re.getMessage());
                        if (client instanceof TWhisperLinkTransport) {
                            ((TWhisperLinkTransport) client).setResponseCode(503);
                        }
                        closeClientTransport = true;
                        printConnectionInfoList("doRun(): RejectedExecutionException");
                    } catch (Exception ttx) {
                        // A direct-connection failure is answered with 507 and any other failure
                        // with 500; the client is then closed.
                        if (client instanceof TWhisperLinkTransport) {
                            if (ttx instanceof DirectConnectionResponseException) {
                                ((TWhisperLinkTransport) client).setResponseCode(507);
                            } else {
                                ((TWhisperLinkTransport) client).setResponseCode(500);
                            }
                        }
                        closeClientTransport = true;

                        // Failures seen after stop are not counted, since they come from the
                        // transport being interrupted.
                        if (!mStopped) {
                            ++numFailures;
                            Log.warning(TAG, "Transport error occurred during acceptance of message. #Failure :" + numFailures, ttx);
                        }
                        if (numFailures > MAX_RETRIES) {
                            Log.warning(TAG, "Failure :" + numFailures + " exceeded max retries at :" + MAX_RETRIES + ". Stopping server.");
                            break;
                        }
                    } finally {
                        // A client handed to a worker is not closed here; from then on the worker
                        // owns it.
                        if (client != null && closeClientTransport) {
                            client.close();
                        }
                    }
                }
            } finally {
                // Clearing serverTrans under interruptWait and then notifying releases any
                // interrupt() call that is waiting for this loop to end.
                serverTrans.close();
                synchronized (interruptWait) {
                    serverTrans = null;
                    interruptWait.notifyAll();
                }
            }
            Log.debug(TAG, "Exiting transport listener: " + service);
            // Called only after a normal loop exit or the failure-limit break, so the server can
            // decide whether to restart this listener.
            WPServer.this.notifyExit(this);
        }

        @Override
        public void interrupt() {
            // Interrupts the transport, then waits up to 6666 ms for doRun to clear serverTrans.
            // The second null check, made under the lock, skips the wait when doRun finished
            // between the two checks, since its notification would already have been missed.
            if (serverTrans != null) {
                serverTrans.interrupt();

                synchronized (interruptWait) {
                    if (serverTrans != null) {
                        try {
                            interruptWait.wait(6666);
                        } catch (InterruptedException e) {
                            Log.error(TAG, "Exception when waiting for server transport to interrupt", e);
                        }
                    }
                }
            }
        }

        /**
         * This method is called to enable disable one per remote device feature.
         *
         * @param enabled Enables/Disables Connection Policy
         */
        private void setConnectionPolicyOnePerRemoteDevice(boolean enabled) {
            // Acts only on a real change. Enabling starts an empty worker map and disabling drops
            // the map, so workers tracked before are forgotten rather than closed.
            if (enabled != isOnePerRemoteDevice) {
                Log.info(TAG, "STR.setConnectionPolicyOnePerRemoteDevice() enabled=" + enabled + " service Id: " + this.service);
                isOnePerRemoteDevice = enabled;
                synchronized (workersLock) {
                    if (enabled) {
                        workers = new HashMap<String, WorkerProcess>();
                    } else {
                        workers = null;
                    }
                }
            }
        }

        /**
         * This method returns the TWhisperLinkTransport in case client connection is subject to connection policy.
         *
         * @param worker Instance of WorkerProcess
         * @return null if incoming connection is not subject to connection policy. Returns instance of TWhisperLinkTransport otherwise.
         */
        private TWhisperLinkTransport isSubjectToConnectionPolicy(WorkerProcess worker) {
            if (isOnePerRemoteDevice) {
                Transport transport = worker.getClient();
                if (transport instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport twt = (TWhisperLinkTransport) transport;
                    // Only a WhisperLink client from another device falls under the policy.
                    if (!localUuid.equals(twt.getUUID())) {
                        return twt;
                    }
                }
            }

            return null;
        }

        /**
         * This method should be called while handling doRun method. It enforces connection policy on open and returns false if
         * incoming connection is not subject to CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE. It returns false if the policy is not enabled or incoming connection is from
         * same UUID and application wants to communicate with itself.
         *
         * @param worker Instance of the WorkerProcess object which wraps incoming client connection instance.
         * @return true if there was an existing connection on same connection policy enforced service and hence, the existing connection is closed.
         * Returns false otherwise.
         */
        private boolean enforceConnectionPolicyOnOpen(WorkerProcess worker) {
            final TWhisperLinkTransport twt = isSubjectToConnectionPolicy(worker);
            if (twt != null) {
                WorkerProcess oldWorker = null;
                synchronized (workersLock) {
                    if (workers != null) {
                        // put returns the worker previously tracked for that UUID, so the new
                        // worker takes over the slot in the same step. For example, device U opens
                        // A and then B: the map goes from U→A to U→B, and A is returned and
                        // interrupted.
                        oldWorker = workers.put(twt.getUUID(), worker);
                    }
                }
                if (oldWorker != null) {
                    // Interrupt existing worker
                    final TWhisperLinkTransport oldTwt = (TWhisperLinkTransport) oldWorker.getClient();
                    Log.metric(null, "ONE_PER_REMOTE_DEVICE_" + this.service, Log.LogHandler.Metrics.COUNTER, 1.0);
                    Log.debug(TAG, String.format("CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE Interrupting client: UUID: %s Service Id: %s, Connection Id: %s Channel: %s ", oldTwt.getUUID(), this.service, oldTwt.getConnectionIdentifier(), oldTwt.getChannel()));
                    // Interrupting closes the older client, so its processing loop ends and its
                    // pool thread is freed.
                    oldWorker.interrupt();
                    return true;
                }
            }

            return false;
        }

        /**
         * This method should be called when a worker finishes. If the connection is subject to the connection policy and the
         * worker is still the tracked one for its remote device, it is removed from the tracked workers.
         *
         * @param worker Instance of the WorkerProcess object which wraps incoming client connection instance.
         */
        private void enforceConnectionPolicyOnClose(WorkerProcess worker) {
            // The identity check stops a replaced worker from removing its successor. For example,
            // if A was displaced by B, A's cleanup finds B under U and leaves the entry in place.
            final TWhisperLinkTransport twt = isSubjectToConnectionPolicy(worker);
            if (twt != null) {
                synchronized (workersLock) {
                    if (workers != null && worker == workers.get(twt.getUUID())) {
                        workers.remove(twt.getUUID());
                    }
                }
            }
        }

        /**
         * Makes up to 5 attempts, each followed by a wait of up to 500 ms, about 2500 ms in the
         * worst case. notifyConnectionPolicyRetryLoop wakes the wait early when a worker of this
         * listener finishes. After the fifth rejection the worker's tracking is dropped and
         * RejectedExecutionException is thrown, so the caller closes the client.
         */
        private void executeWithRetries(WorkerProcess worker) {
            for (int i = 0; i < TASKEXECUTE_MAX_ATTEMPTS; i++) {
                try {
                    taskExecutor.execute(worker);
                    return;
                } catch (RejectedExecutionException e) {
                    synchronized (retryLock) {
                        try {
                            retryLock.wait(TASKEXECUTE_SLEEP_INTERVAL_MILLIS);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
            }
            // The worker never ran, so its tracking entry is dropped here, since its own cleanup
            // will never happen.
            enforceConnectionPolicyOnClose(worker);
            throw new RejectedExecutionException("Failed to execute worker after " + TASKEXECUTE_MAX_ATTEMPTS + " attempts.");
        }

        /**
         * Notifies only while the policy is on, since only then can a retry be waiting.
         */
        private void notifyConnectionPolicyRetryLoop() {
            if (isOnePerRemoteDevice) {
                synchronized (retryLock) {
                    retryLock.notifyAll();
                }
            }
        }

        /**
         * Serves one client connection on a pool thread until the processor stops, the server
         * stops or the connection fails.
         */
        private class WorkerProcess extends TaskExecutor.Task {
            private final Transport client_;

            private final Processor processor_;
            private final Object clientLock = new Object();

            /**
             * The task name is the service id.
             */
            private WorkerProcess(String service, Transport client, Processor processor) {
                super(service, null);
                this.client_ = client;
                this.processor_ = processor;
            }

            @Override
            protected void doRun() {
                // The connection is recorded first so that the connection log includes it as soon
                // as it starts.
                addConnectionInfo();
                EventContext eventContext = null;

                // Pending response headers, including any direct-connection info set by the
                // listener, are flushed under clientLock so that a concurrent interrupt cannot
                // close the client in the middle of the write.
                synchronized (clientLock) {
                    if (this.client_ instanceof TWhisperLinkTransport) {
                        try {
                            if (this.client_.isOpen()) {
                                ((TWhisperLinkTransport) this.client_).checkAndWrite();
                            }
                        } catch (TransportException ex_flush_headers) {
                            Log.error(TAG, "Fail to flush the headers back", ex_flush_headers);
                        }
                    }
                }
                mThreadTransport.set(this.client_);

                Transport inputTransport = null;
                Transport outputTransport = null;
                Protocol inputProtocol = null;
                Protocol outputProtocol = null;
                // This local hides the inherited field of the same name, so the finally block
                // deletes the context of the handler fetched here.
                EventHandler eventHandler_ = null;

                try {
                    inputTransport = inputTransportFactory_.getTransport(this.client_);
                    outputTransport = outputTransportFactory_.getTransport(this.client_);
                    inputProtocol = inputProtocolFactory_.getProtocol(inputTransport);
                    outputProtocol = outputProtocolFactory_.getProtocol(outputTransport);
                    Protocol clientProtocol;
                    // Special handling for the TWhisperLinkTransport
                    // to provide the access to combined protocol
                    if (this.client_ instanceof TWhisperLinkTransport) {
                        // A WhisperLink client supplies its own combined protocol; that same
                        // protocol is passed as both the input and the output of process.
                        clientProtocol = ((TWhisperLinkTransport) this.client_).getClientProtocol();
                    } else {
                        clientProtocol = inputProtocol;
                    }

                    eventHandler_ = getEventHandler();
                    if (eventHandler_ != null) {
                        eventContext = eventHandler_.createContext(inputProtocol, outputProtocol);
                    }

                    // processContext runs before every call to process, the first one included;
                    // the loop continues while the server runs and process returns true.
                    do {
                        if (eventHandler_ != null) {
                            eventHandler_.processContext(eventContext, inputTransport, outputTransport);
                        }
                    } while (!mStopped && processor_.process(clientProtocol, clientProtocol));
                } catch (TransportException ttx) {
                    // A peer's early close and the end of file end the connection without a warning.
                    if (ttx.getType() != TransportException.PEER_CLOSED && ttx.getType() != TransportException.END_OF_FILE) {
                        Log.warning(TAG, "Client " + client_ + " has died, closing silently.", ttx);
                    }
                } catch (ProtocolException x) {
                    Log.error(TAG, "Thrift error occurred during processing of message.", x);
                } catch (Exception x) {
                    Log.error(TAG, "Error occurred during processing of message.", x);
                } finally {
                    // Cleanup order: policy tracking, connection log, then the thread-local. The
                    // thread-local must be cleared because pool threads are reused and the next
                    // task would otherwise see this client.
                    enforceConnectionPolicyOnClose(this);
                    removeConnectionInfo();
                    mThreadTransport.remove();
                    if (eventHandler_ != null) {
                        eventHandler_.deleteContext(eventContext, inputProtocol, outputProtocol);
                    }
                    if (inputTransport != null) {
                        inputTransport.close();
                    }
                    // The output transport is closed only when it is a different object, so a
                    // transport shared by both factories is closed once.
                    if (outputTransport != inputTransport && outputTransport != null) {
                        outputTransport.close();
                    }
                }
                // Runs after all cleanup, so a waiting executeWithRetries can try again.
                notifyConnectionPolicyRetryLoop();
            }

            /**
             * Closes the client under clientLock, so the close never overlaps the header flush in
             * doRun.
             */
            @Override
            public void interrupt() {
                synchronized (clientLock) {
                    try {
                        client_.close();
                    } catch (Exception e) {
                        Log.warning(TAG, "Failed to interrupt connection.", e);
                    }
                }
            }

            public Transport getClient() {
                return client_;
            }

            /**
             * Non-WhisperLink clients are described only as "WorkerProcess:".
             */
            private String getClientInfo(boolean isStarting) {
                String retval = "WorkerProcess:";
                if (this.client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport twt = (TWhisperLinkTransport) client_;
                    retval = String.format("WorkerProcess: %s UUID: %s Service Id: %s, Connection Id: %s Channel: %s ", isStarting ? "Starting" : "Closing", twt.getUUID(), twt.getServiceId(), twt.getConnectionIdentifier(), twt.getChannel());
                }
                return retval;
            }

            /**
             * Only WhisperLink clients are recorded, since only they carry the UUID, service,
             * connection and channel fields.
             */
            private void addConnectionInfo() {
                if (this.client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport twt = (TWhisperLinkTransport) client_;
                    connectionInfoList.add(new ConnectionInfo(twt.getUUID(), twt.getServiceId(), twt.getConnectionIdentifier(), twt.getChannel()));
                    Log.info(TAG, getClientInfo(true));
                }
            }

            private void removeConnectionInfo() {
                if (this.client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport twt = (TWhisperLinkTransport) client_;
                    // Removal builds an equal ConnectionInfo from the same four fields, relying on
                    // ConnectionInfo.equals.
                    connectionInfoList.remove(new ConnectionInfo(twt.getUUID(), twt.getServiceId(), twt.getConnectionIdentifier(), twt.getChannel()));
                    Log.info(TAG, getClientInfo(false));
                }
            }
        }
    }

    /**
     * Its own type lets the accept loop tell direct-connection failures (507) apart from other
     * errors (500).
     */
    private static class DirectConnectionResponseException extends Exception {
        DirectConnectionResponseException(String message, Throwable ex) {
            super(message, ex);
        }
    }

    /**
     * One entry per sid and channel pair, holding separate server transports for the encrypted and
     * unencrypted modes.
     */
    private static class ExternalServerTransportInfo {
        ServerTransport externalSecureServerTransport;
        ServerTransport externalServerTransport;
    }
}
