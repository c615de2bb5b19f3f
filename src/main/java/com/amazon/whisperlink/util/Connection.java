/*
 * Connects to a service on a device and hands back a client built by the given ClientFactory. The
 * public connect variants all lead into a metric-recording doConnect, which runs a retry loop,
 * which calls doConnectOnce for each attempt. Each attempt asks TTransportManager for a transport,
 * opens it and builds the client. Client, transport, channel and protocol are shared state guarded
 * by the instance lock. A successful client is kept and returned by later connect calls until
 * close() clears it. Failures become WPTException types: retryable ones repeat on the same
 * channel, and types 2 and 1012 exclude the channel and try another.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ClientFactory;
import unnamed.ProtocolException;
import unnamed.Protocol;
import unnamed.ServiceClient;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * This class is to be used by components that need to connect to services. It simplifies the
 * creation of a client and transport and exposes a simple Success/Fail API
 * 
 * Connection class is created by providing
 *   <li>1) Device as a discovered + updated device 
 *   <li>2) Description object as chosen from the discovered
 *     device services list or from DeviceCallback#getCallbackService.
 *   <li>3) ClientFactory.
 *   
 * The logic to get connect to a service from the given device is encapsulated within the connection class.
 * WhisperLink developer will have to just pass Device, Description and ClientFactory to the 
 * connect class as configuration to get a connection to a service on the device. 
 * 
 * Note: Connection class delegates much of the work to TTransportManager.
 * 
 * @param <N> client
 */

public class Connection<N, T extends ServiceClient> {
    private static final String TAG = "Connection";
    
    @Deprecated
    protected DeviceCallback callback;
    /**
     * Builds the client from the opened transport's protocol; a WhisperLink transport also uses it
     * to build the data channel client.
     */
    @Concurrency.GuardedBy("this")
    protected ClientFactory<T> factory;
    @Concurrency.GuardedBy("this")
    protected Device device; // Set to null when device is local.
    @Concurrency.GuardedBy("this")
    protected Description service;
    /**
     * Non-null after a successful connect; while set, the connect loop returns it without creating
     * a new transport.
     */
    @Concurrency.GuardedBy("this")
    protected N client; // Keeps track of client created and returned
    /**
     * Built from the associated transport protocol of a TWhisperLinkTransport; null for other
     * transports or when that protocol is null.
     */
    @Concurrency.GuardedBy("this")
    protected N dataChannelClient;
    /**
     * Cleared by close(); on a failed attempt, close() runs before the next one.
     */
    @Concurrency.GuardedBy("this")
    protected Transport transport; // Keeps track of transport created and used
    /**
     * Connection key for the current attempt. A 501 response replaces it with another supported
     * protocol, and the next loop iteration sends that value.
     */
    @Concurrency.GuardedBy("this")
    protected String protocol;
    /**
     * Overwritten with the transport manager's commID on every getTransport call. It is used in
     * metric names and is the entry added to the excluded set on failover.
     */
    @Concurrency.GuardedBy("this")
    protected String channel;
    
    /**
     * Copy of the constructor's channel list, or null when that list is null or empty; read only
     * by connect(options, ...) for FILTERED_CHANNELS.
     */
    private List<String> limitToChannels;
    
    /**
     * Matched as a substring of exception messages, not as an exception type.
     */
    private static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    private static final String SOCKET_CONNECTION_REFUSED = "Connection refused";
    
    private Log.LogHandler.MetricEventHolder metricEventHolder;
    private String serviceIdForMetrics;
    
    /**
     * Substrings searched, in this order, in an exception message; the first match names the
     * unreachable-device metric.
     */
    private static final String[] DEVICE_UNREACHABLE_ERROR_CODES =
            new String[] {"ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED"};

    /**
     * The attempt counter rises on each RetryableException and the loop throws once it reaches
     * this value. So a channel gets at most two attempts: a failure leaves 1 and retries, a second
     * failure makes 2 and throws.
     */
    private static final int MAX_ATTEMPTS_PER_TRANSPORT = 2;
    
    /**
     * Callback form of connect: success receives the client field, failure receives the
     * WPTException type.
     */
    public interface ConnectCompleteHandler<N> {
        void connectSuccess(N client) throws ProtocolException;
        void connectFail(int type); // WPTException type
    }
    
    /**
     * This is the connection class constructor. It takes in parameters needed
     * to create a client and connection/transport.
     * 
     * @param deviceCallback
     *            Which in turn is set of Device and Description pair for
     *            Callback service.
     *            
     * @param factory
     *            Which is responsible for creating the client of type specified 
     *            by the service.
     */
    public Connection(@NotNull DeviceCallback deviceCallback, @NotNull ClientFactory<T> factory) {
        if (deviceCallback == null) {
            throw new IllegalArgumentException("Input DeviceCallback is null");
        }
        if (deviceCallback.getCallbackService() == null) {
        	throw new IllegalArgumentException("Input DeviceCallback has null description");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        // The device may be null or local here; initialize stores null in either case.
        initialize(deviceCallback.getDevice(), deviceCallback.getCallbackService(), factory, null);
    }
    
    public Connection(@NotNull Device device, @NotNull Description service, @NotNull ClientFactory<T> factory) {
    	this(device, service, factory, null);
    }

    /**
     * commChannels limits which channels the FILTERED_CHANNELS option tries, in list order.
     */
    public Connection(@NotNull Device device, @NotNull Description service,
            @NotNull ClientFactory<T> factory, List<String> commChannels) {
        if (device == null) {
            throw new IllegalArgumentException("Input Device is null");
        }
        if (service == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        initialize(device, service, factory, commChannels);
    }
    
    
    /**
     * This is the connection class constructor. It takes in parameters needed
     * to create a client and connection/transport.
     * It should be used when device cannot be discovered or is local.
     * 
     * @param service
     *            which is responsible for providing the necessary client 
     *               information to construct the connection class.
     *            
     * @param factory
     *            Which is responsible for creating the client of type specified 
     *            by the service.
     */
    public Connection(@NotNull Description service, @NotNull ClientFactory<T> factory) {
        if (service == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        // A null device makes every later check treat the connection as local.
        initialize(null, service, factory, null);        
    }

    private void initialize(@Nullable Device d, @NotNull Description s, 
                            @NotNull ClientFactory<T> f, List<String> channels) {
        this.client = null;
        this.transport = null;
        this.factory = f;
        // A local device is stored as null, so the local-connection checks only need to test for
        // null.
        this.device = (d == null || WhisperLinkUtil.isLocalDevice(d)) ? null : d;
        this.service = s;
        // Copied so later changes to the caller's list have no effect; an empty list counts as no
        // limit.
        this.limitToChannels = (channels == null || channels.isEmpty()) ?
                null : new ArrayList<String>(channels);
        // Reads the service field set on the line above, so that assignment must come first.
        // Callback services are counted under the app id instead of a service id.
        this.serviceIdForMetrics = WhisperLinkUtil.isCallback(service) ?
                PlatformManager.getPlatformManager().getAppId() : service.getSid();
        this.metricEventHolder = Log.createMetricEventHolder();
    }
    
    /* package */ synchronized void setCallback(DeviceCallback callback) {
        // Unlike initialize, the device is stored as given, even when it is the local device.
        this.device = callback.getDevice();
        this.service = callback.getCallbackService();
    }

    
    public void connectAsync(final ConnectCompleteHandler<N> handler) {
        connectAsync(handler, null);
    }

    /**
     * Runs the whole connection on a worker thread; the outcome reaches the caller only through
     * the handler. A non-empty extChannel pins the channel, so no failover to other transports
     * happens.
     */
    public void connectAsync(final ConnectCompleteHandler<N> handler, final String extChannel) {
        ThreadUtils.runInWorker("Connection_Cnct", new Runnable() {
            @Override
            public void run() {
                try {
                    // Retries enabled, no connection key, no transport options.
                    doConnect(handler, extChannel, true, null, 0);
                } catch (ProtocolException e) {
                    // Failures thrown by the handler's connectSuccess are ignored
                }
            }
        });
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void connect(ConnectCompleteHandler<N> handler) throws ProtocolException {
        // Holds the instance lock for the whole attempt, so other synchronized calls on this
        // object wait until it finishes.
        doConnect(handler, null, true, null, 0);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public synchronized void connect(ConnectCompleteHandler<N> handler, String extChannel)
            throws ProtocolException {
        doConnect(handler, extChannel, true, null, 0);
    }

    /**
     * Any WPTException from the connect loop is reported as connectFail with its type. A
     * ProtocolException thrown by connectSuccess goes back to the caller.
     */
    private synchronized void doConnect(ConnectCompleteHandler<N> handler,
            String externalChannel, boolean performRetry, String connectionKey, int transportOptions)
                throws ProtocolException {
        if (handler == null) {
            throw new IllegalArgumentException("Handler can't be null.");
        }
        
        try {
            doConnect(externalChannel, performRetry, connectionKey, transportOptions, null);
        } catch (WPTException e) {
            handler.connectFail(e.getType());
            return;
        }
        
        // Passes the client field, which the successful loop has just set or reused.
        handler.connectSuccess(client);
    }

    public synchronized N connect(String externalChannel) throws WPTException {
        return connect(externalChannel, null, 0);
    }
    
    /**
     * This API is blocking and will block until the connection is established or fails.
     * 
     * @param externalChannel
     *            It is an optional param, where an external channel can be passed for
     *            making the connection.
     * @param connectionKey
     *            It is an optional param, used as the protocol of the new connection.
     * @param transportOptions
     *            optional parameter to pass options when creating transport. Set it 0 for no
     *            options
     * @return handle to a service
     * @throws WPTException
     */
    @SuppressWarnings("unchecked")
    public synchronized N connect(String externalChannel, String connectionKey,
            int transportOptions) throws WPTException {
        // connectionKey becomes the first protocol sent; a 501 response may change it for later
        // attempts.
        return doConnect(externalChannel, true, connectionKey, transportOptions, null);
    }

    @SuppressWarnings("unchecked")
    public synchronized N connect() throws WPTException {
        return doConnect(null, true, null, 0, null);
    }

    @SuppressWarnings("unchecked")
    public synchronized N connect(ConnectionOptions options) {
        return connect(options, 0);
    }

    @SuppressWarnings("unchecked")
    public synchronized N connect(ConnectionOptions options, int transportOptions) {
        try {
            if (options == null) {
                // Without options this behaves as connect(transportOptions).
                return connect(transportOptions);
            }
            String connectOverChannels = options.getCommunicationChannels();

            // Each listed channel is passed as an external channel, so the inner loop never fails
            // over by itself; failover across the list happens here instead, and the first success
            // is returned.
            if ("FILTERED_CHANNELS".equals(connectOverChannels)
                    && limitToChannels != null && !limitToChannels.isEmpty()) {
                ProtocolException lastException = null;
                for (String channel : limitToChannels) {
                    try {
                        // Retries stay enabled per channel; the options go on to the transport
                        // manager unless the service is a callback.
                        return doConnect(channel, true, null, transportOptions, options);
                    } catch (ProtocolException e) {
                        lastException = e;
                        Log.warning(TAG, String.format("Connection with %s fails", channel),
                                lastException);
                    }
                }
                if (lastException != null) {
                    throw lastException;
                } else {
                    String error = "Cannot make connection";
                    throw new ProtocolException(error);
                }
            } else {
                return doConnect(null, true, null, transportOptions, options);
            }
        } catch (Throwable e) {
            // Rethrows the original exception object unchanged.
            throw throwUnchecked(e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized N connect(int transportOptions) throws WPTException {
        return doConnect(null, true, null, transportOptions, null);
    }

    @SuppressWarnings("unchecked")
    private synchronized N doConnect(String externalChannel, boolean performRetry,
            String connectionKey, int transportOptions, ConnectionOptions connOptions)
            throws WPTException {
        // A fresh set for each call; the loop adds each channel it abandons, and the transport
        // manager skips those channels.
        Set<String> failedTransport = new HashSet<String>();
        try {
            Log.metric(metricEventHolder, "CONNECTION_ATTEMPTS_"
                    + serviceIdForMetrics,
                    Log.LogHandler.Metrics.COUNTER, 1.0);
            N client = doConnect(externalChannel, performRetry, connectionKey, transportOptions,
                    connOptions, failedTransport);
            // channel holds whichever channel the last getTransport call chose.
            Log.metric(metricEventHolder, String.format("%s%s_%s",
                    "CONNECTION_SUCCESS_", serviceIdForMetrics,
                    channel), Log.LogHandler.Metrics.COUNTER, 1.0);
            return client;
        } catch (ProtocolException e) {
            if (!failedTransport.isEmpty()) {
                // Every abandoned channel gets its own failure counter, and the channel of the
                // final failure gets one more below.
                for (String failedChannel : failedTransport) {
                    Log.metric(metricEventHolder, String.format("%s%s_%s",
                            "CONNECTION_FAILURE_", serviceIdForMetrics,
                            failedChannel), Log.LogHandler.Metrics.COUNTER, 1.0);
                }
            }
            Log.metric(metricEventHolder,
                    String.format("%s%s_%s", "CONNECTION_FAILURE_",
                            serviceIdForMetrics, channel),
                    Log.LogHandler.Metrics.COUNTER, 1.0);
            throw e;
        } finally {
            // Runs on success and failure alike, so every counter gathered for this call is
            // recorded once.
            Log.metric(metricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0);
        }
    }

    synchronized N doConnect(String externalChannel, boolean performRetry, String connectionKey,
            int transportOptions, ConnectionOptions connOptions, Set<String> failedTransport) throws WPTException {
        if (client == null) {  // client is being reused
            int  attemptsPerChannel =  0;
            boolean exception = true;
            // Each fresh connect starts from the caller's key, replacing any protocol a previous
            // 501 chose.
            this.protocol = connectionKey; // Keeps track of incoming connectionKey
            
            // Left only by the break on success or by a throw.
            while (true) {
                Log.debug(TAG, "Connection Attempt #:" + attemptsPerChannel + 
                        ": Excluded transports :" + failedTransport);
                try {
                    client = doConnectOnce(
                            externalChannel, protocol, transportOptions, connOptions, failedTransport);
                    // Cleared only on success, so the finally block closes the half-built
                    // transport after every failed attempt, including the ones that are retried.
                    exception = false;
                    break;
                } catch (RetryableException e) {
                    // The underlying exception is the WPTException mapped from the server's
                    // response code.
                    if (e.getUnderlyingException() instanceof WPTException) {
                        WPTException ex = (WPTException) e.getUnderlyingException();
                        Log.metric(metricEventHolder, String.format("%s%d_%s_%s",
                                "CLIENT_WPTE_ERROR_CODE_",
                                ex.getType(),
                                serviceIdForMetrics, channel),
                                Log.LogHandler.Metrics.COUNTER, 1.0);
                    }
                    attemptsPerChannel++;
                    // Throws WPTException(-1) when retries are off or the limit is reached;
                    // otherwise the loop repeats with the same channel and the current protocol.
                    throwIfNoMoreRetryAllowed(performRetry, attemptsPerChannel, e);
                } catch (WPTException wte) {
                    Log.metric(metricEventHolder,String.format("%s%d_%s_%s",
                            "CLIENT_WPTE_ERROR_CODE_", wte.getType(),
                            serviceIdForMetrics, channel),
                            Log.LogHandler.Metrics.COUNTER, 1.0);
                    if(isSocketTimeout(wte)) {
                        // 1007: socket timeout
                        Log.metric(metricEventHolder,String.format("%s%d_%s_%s",
                                "CLIENT_WPTE_ERROR_CODE_", 1007,
                                serviceIdForMetrics, channel),
                                Log.LogHandler.Metrics.COUNTER, 1.0);
                    }

                    Log.warning(TAG, "Exception in connection. Exception code :" + wte.getType());
                    // A pinned channel, a type other than 2 or 1012, or an unknown channel ends
                    // the attempt with this exception.
                    if (hasPreDefinedExternalChannel(externalChannel)
                            || !canRecoverOnDifferentTransport(wte) || channel == null) {
                        throw wte;
                    }
            // If one of the transports failed, add it to the list of excluded transports and
            // reset attempts so that another transport will be tried
                    Log.info(TAG, "Excluded transport :" + channel);
                    Log.metric(metricEventHolder, String.format("%s%s_%s",
                            "CONNECTION_FAIL_OVER_",
                            serviceIdForMetrics,
                            channel), Log.LogHandler.Metrics.COUNTER, 1.0);
                    // The transport manager receives this set on the next attempt and picks
                    // another channel. The count restarts, so the new channel gets its own two
                    // attempts.
                    failedTransport.add(channel);
                    attemptsPerChannel = 0;
                    continue;
                } finally {
                    // Also runs after the break on success; exception is false then, so the new
                    // client is kept.
                    if (exception) {
                        close();
                    }
                }
            }
        }
        return client;
    }

    /* package */ synchronized N doConnectOnce(
            String externalChannel, String connectionKey, int transportOptions, 
            ConnectionOptions connOptions, Set<String> failedTransports) 
                    throws WPTException {        
        Log.debug(TAG, "doConnectOnce, device=" + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(device) +
              ", service=" + service + ", protocol=" + connectionKey +
              ", channel=" + externalChannel + "; excluded=" + failedTransports);
        
        // Every exception below, including the WPTException(1) thrown inside this block, is
        // classified by the catch clause.
        try {
            // Get connection params
            ConnectionParams connParams = getConnectionParams(externalChannel, connOptions);
            // Try to connect one time using key
            transport = getTransport(connParams, connectionKey, transportOptions, failedTransports);
            // This WPTException(1) reaches the catch clause, where throwIfNetworkError rethrows it
            // as a missing-route error of type 1.
            if (transport == null) {
                throw new WPTException(1);
            }

            // Return client from cache (TWpObjectCacheTransport only supported transport type)
            client = getClientFromObjectCachedTransport();
            // A cached processor is returned without opening the transport or starting the setup
            // timer.
            if(client != null) {
                return client;
            }

            Log.metric(metricEventHolder,String.format("%s%s_%s",
                    "CONNECTION_SETUP_TIME_",
                    serviceIdForMetrics, channel),
                    Log.LogHandler.Metrics.START_TIMER, 0);
            
            transport.open();
            // A WhisperLink transport supplies its own client protocol and may carry a second
            // protocol for the data channel client.
            if (transport instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport tclnt = (TWhisperLinkTransport) transport;
                client = (N) getFactory().getClient(tclnt.getClientProtocol());
                dataChannelClient = createDataChannelClient(tclnt);
            } else {
                client = (N) getFactory().getClient(WhisperLinkUtil.getDefaultProtocol(transport));
            }
            
            Log.metric(metricEventHolder, String.format("%s%s_%s",
                    "CONNECTION_SETUP_TIME_",
                    serviceIdForMetrics, channel),
                    Log.LogHandler.Metrics.STOP_TIMER, 0);
                        
        } catch (Exception ex) {
            // The timer is removed, not stopped, so a failed setup adds no timing sample.
            Log.debug(TAG, "Exception in connection: " + ex.getMessage(), ex);
            Log.metric(metricEventHolder,String.format("%s%s_%s",
                    "CONNECTION_SETUP_TIME_",
                    serviceIdForMetrics, channel),
                    Log.LogHandler.Metrics.REMOVE_TIMER, 0);

            // Checks run in order: network errors first, then the server's response code; if
            // neither throws, the generic -1 error below applies.
            throwIfNetworkError(ex);
            // Only a TWhisperLinkTransport can throw here; for other transports this returns and
            // the generic error follows.
            throwUsingResponseCode(transport, connectionKey, ex);
            throw new WPTException(-1, 
                    "Unknown error, can't create a valid client in connection");
        }
        
        // Outside the try block, so a factory that returns null yields type -1 without
        // classification.
        if (client == null) {
            throw new WPTException(-1, "Connection client is null");
        }
        return client;
    }
    
    private N createDataChannelClient(TWhisperLinkTransport tclnt) {
        Protocol dataChannelProtocol = tclnt.getAssociatedTransportProtocol();
        // Returns null when the transport has no associated protocol.
        return (dataChannelProtocol != null) ? (N) getFactory().getClient(dataChannelProtocol) : null;
    }
    
    /**
     * For a cache transport, the client is the processor registered for that transport's service.
     * For any other transport it returns the client field unchanged, which is null when reached
     * through the connect loop, so doConnectOnce goes on to open the transport.
     */
    private N getClientFromObjectCachedTransport() {
        if (transport instanceof TWpObjectCacheTransport) {
            Log.debug(TAG, "Returning a cache transport for " + service.getSid());
            client = (N) TWpObjectCacheTransport
                    .getProcessor(((TWpObjectCacheTransport) transport).getService());
            // A missing processor only logs; doConnectOnce then opens the cache transport like any
            // other.
            if(client == null) {
                Log.metric(metricEventHolder,  String.format("%s%s_%s",
                        Log.CLIENT_TWPOCTRANSPORT_ERROR,
                        serviceIdForMetrics,
                        channel), Log.LogHandler.Metrics.COUNTER, 1.0);
                Log.warning(TAG, "Unable to get client for TWpObjectCacheTransport: "
                        + ((TWpObjectCacheTransport) transport).getService());                                                
            }
        }
        return client;
    }


    private Transport getTransport(
            ConnectionParams connParams, String connectionKey, int transportOptions, Set<String> failed) throws TransportException {
        TTransportManager.TTransportExtended tEx = getTTransportManager().getTransportWithChannel(
                connParams.getDevice(), connParams.getService(), connParams.getChannel(),
                connectionKey, transportOptions, connParams.getOptions(), failed);

        channel = tEx.commID;
        return tEx.transport;        
    }

    synchronized ConnectionParams getConnectionParams(String externalChannelParam, 
            ConnectionOptions connOptions) {
        if (WhisperLinkUtil.isCallback(service)) {
            // Callback services connect without the caller's options.
            connOptions = null;
        }
        return new ConnectionParams(device, service, externalChannelParam, connOptions);
    }
    
    TTransportManager getTTransportManager() {
        return TTransportManager.getTransportManager();        
    }

    /**
     * Maps a failure to a WPTException type or returns normally. Type 1 stays 1 (no route). A
     * message with ETIMEDOUT, EHOSTUNREACH or ECONNREFUSED gives 2. A TransportException on a
     * local connection gives 1006 for a refused callback, else 1011. A remote NOT_OPEN or type 3
     * TransportException gives 1012. Types 2 and 1012 are the ones the loop fails over on.
     */
    void throwIfNetworkError(Exception ex) throws WPTException {
        if (isRouteUnavailable(ex)) {
            throw new WPTException(1, ex);
        } else if (isDeviceUnreachable(ex)) {         
            // Checks connectivity to the device before reporting it as unreachable.
            WhisperLinkUtil.verifyConnectivity(Arrays.asList(device));
            throw new WPTException(2, ex);
        } else if (isSocketExceptionForLocalConnection(ex)) {
            if (isCallbackUnreachableForLocalConnection(ex)) {
                throw new WPTException(1006, ex);
            }
            throw new WPTException(1011, ex);
        } else if (isSocketExceptionForRemoteConnection(ex)) {
            throw new WPTException(1012, ex);
        }        
    }
    
    /**
     * For a WhisperLink transport this always throws. With no response code it goes through
     * throwWPTException. Otherwise it maps the code to a WPTException, wrapped in a
     * RetryableException when isRetryNeededAndSleepIfBusy allows a retry. Any other transport
     * makes it return normally.
     */
    void throwUsingResponseCode(Transport transport, String protocol, Exception ex) {
        try {
            if (transport instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport tclnt = (TWhisperLinkTransport) transport;
                int errorCode = getResponseCode(tclnt);
                if (errorCode == -1) {
                    // throwWPTException always throws, so the mapping below runs only with a real
                    // response code.
                    throwWPTException(ex);
                }
                WPTException wpte = TWhisperLinkTransport.getWPTExceptionByErrorCode(errorCode);
                
                boolean performRetry = isRetryNeededAndSleepIfBusy(tclnt, protocol, errorCode);
                Log.debug(TAG, "Error code obtained from response=" + errorCode + ", performRetry="
                        + performRetry);
                if (performRetry) {
                    throw new RetryableException("Connection retry is possible", wpte);
                } else {
                    throw wpte;
                }
            }
        } catch (Throwable e) {
            // Lets the checked WPTException and RetryableException leave a method that declares no
            // exceptions.
            throw throwUnchecked(e);
        }
    }
    
    void throwWPTException(Exception ex) throws WPTException {
        // Any other exception, or a WPTException of type 0, becomes type -1; for example, a
        // WPTException of type 2 is rethrown unchanged.
        boolean exceptionNotWPTException = (!(ex instanceof WPTException))
                || (((WPTException) ex).getType() == 0);
        if (exceptionNotWPTException) {
            throw new WPTException(-1, ex);
        } else {
            throw (WPTException) ex;
        }
    }
    
    boolean isSocketTimeout(Exception ex) {
        String message = ex.getMessage();
        // Null and empty messages count as no timeout.
        return !StringUtil.isEmpty(message) && message.contains(SOCKET_TIMEOUT_EXCEPTION);        
    }
    
    private Device getCurrentDevice(@Nullable Device device, String transportName) {
        if (device != null) {
            Device discoveredDevice = getDeviceFromRegistrar(device.getUuid());
            if (discoveredDevice != null &&
                discoveredDevice.getRoutesSize() != 0 &&
                (StringUtil.isEmpty(transportName)
                || discoveredDevice.getRoutes().containsKey(transportName))) {
                return discoveredDevice;
            }
        }
        return null;
    }
    
    Device getDeviceFromRegistrar(String uuid) {
        return WhisperLinkUtil.getDevice(uuid);
    }

    int getResponseCode(TWhisperLinkTransport tclnt) {
        // Stays -1 when the transport throws while reading the code; the TransportException is
        // only logged.
        int errorCode = -1;
        try {
            errorCode = tclnt.getResponseCode();
            Log.debug(TAG, "Error code obtained from response :" + errorCode);
        } catch (TransportException txpe) {
            Log.debug(TAG, "ErrorType: " + txpe.getType() + " " + txpe);
        }
        if (errorCode == -1) {
            Log.error(TAG, "Could not get response code for connection failure to :" + service +
                    ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
        }
        return errorCode;
    }
    
    /**
     * Checks if the exception reports that no route exists for this service on the device.
     * 
     * @param ex
     * @return true if no route exists
     */
    private boolean isRouteUnavailable(Exception ex) {
        // True only for a WPTException of type 1, which is the type doConnectOnce throws when no
        // transport is available.
        boolean result = true;
        if (ex instanceof WPTException
                && ((WPTException) ex).getType() == 1) {
            Log.warning(TAG, "No route to service :" + service +
                         ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(device));            
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Checks if the device that we are trying to connect to might be out of service.
     * 
     * @param ex
     * @return true if unreachable.
     */
    private boolean isDeviceUnreachable(Exception ex) {
        // A null message means not unreachable. Otherwise the first code found in the message, in
        // array order, decides the result and names the metric.
        boolean result = true;
        String ethrExceptionErrorCode = null;
        String message = ex.getMessage();
        if (message == null) {
            result = false;
        } else {
            for (String errorCode : DEVICE_UNREACHABLE_ERROR_CODES) {
                if (message.contains(errorCode)) {
                    ethrExceptionErrorCode = errorCode;
                    break;
                }
            }
            if (ethrExceptionErrorCode != null) {
                Log.warning(TAG, "Could not reach service :" + service +
                        ", on device :"+ WhisperLinkUtil.getFormattedDeviceUuid(device) + ". Error code :" + ethrExceptionErrorCode + 
                        ". Message :" + message);

                Log.metric(metricEventHolder,String.format("%s%s_%s_%s",
                        "CLIENT_WPTE_ERROR_CODE_",
                        ethrExceptionErrorCode,
                        serviceIdForMetrics, channel),
                        Log.LogHandler.Metrics.COUNTER, 1.0);
            } else {
                result = false;
            }
        }
        return result;
    }
    
    boolean isSocketExceptionForLocalConnection(Exception e) {
        boolean result = false;
        // Local means a null device, the normal case since initialize stores local devices as
        // null; only TransportExceptions count.
        if ((device == null || WhisperLinkUtil.isLocalDevice(device)) && e instanceof TransportException) {
            result = true;
        }
        return result;
    }     
    
    boolean isSocketExceptionForRemoteConnection(Exception e) {
        boolean result = false;
        // Only a remote device and a TransportException of type NOT_OPEN or 3 count.
        if (device != null && !WhisperLinkUtil.isLocalDevice(device) && e instanceof TransportException) {
            int errorType = ((TransportException) e).getType();
            if (errorType == TransportException.NOT_OPEN ||
                errorType == 3) {
                result = true;
            }
         }
        return result;
    }
    
    boolean isCallbackUnreachableForLocalConnection(Exception e) {
        boolean result = false;
        if (e instanceof TransportException) {
            String message = e.getMessage();
            // Requires a callback service, a local connection and "Connection refused" in the
            // message; this picks 1006 over 1011.
            if (WhisperLinkUtil.isCallback(service) && (device == null || WhisperLinkUtil.isLocalDevice(device))
                && message != null && message.contains(SOCKET_CONNECTION_REFUSED)) {
                    result = true;
            }
        }
        return result;
    }

    /**
     * Decides from the error code returned by the server whether the connection should be
     * retried, updating the protocol, authentication tokens or exchanged services when possible.
     * 
     * @param transport
     *            This is the transport object corresponding to this new connection.
     * @param connectionKey
     *            This is protocol that this client will use.
     * @param errorCode
     *            error code returned from server
     * @return true if a retry is required with changed parameters.
     */
    /* package */synchronized boolean isRetryNeededAndSleepIfBusy(TWhisperLinkTransport transport,
            String connectionKey, int errorCode) {
        // 501 and 401 return early; 505 and unlisted codes fall through to the log and return
        // below.
        boolean result = true;
        switch (errorCode) {
        case 501:
            // The response header lists the protocols the server accepts, separated by commas.
            String supportedHeaders = transport.getResponse("x-amzn-avail-prots");
            Log.info(TAG, "supported headers :" + supportedHeaders);
            String supportProtocol = getNextSupportedProtocol(supportedHeaders);
            if (!StringUtil.isEmpty(supportProtocol)) {
                Log.info(TAG, "Specified protocol " + connectionKey
                        + " is not supported, attempting connection again with new protocol: "
                        + supportProtocol);
                // The connect loop passes this field as the connection key on its next attempt.
                protocol = supportProtocol;
            } else {
                result = false;
            }
            return result;

        case 401:
            Log.info(TAG, "Unable to authenticate with other device, clearing tokens and retrying (once).");
            if (device != null) {
                // Tokens are revoked only for a remote device; the retry then counts toward
                // MAX_ATTEMPTS_PER_TRANSPORT.
                revokeAuthenticationToken(device);
            } else {
                result = false;
            }
            return result;
            
        case 505:
            if (device != null) {
                Log.info(TAG, "Service requires symmetric discovery but the local device is unknown on destination device");
                // Exchanges services over the current channel; retries only if the exchange
                // reports success.
                result = ConnectionUtil.exchangeServices(device, getChannel());
            } else {
                result = false;
            }
            break;
            
        default:
            result = false;
            break;
        }
        // Reached only for 505 and unlisted codes.
        Log.debug(TAG, "Error code is not recognized, code=" + errorCode);

        return result;
    }

    /* package */boolean isProtocolSupported(String protocolToCheck) {
        return WhisperLinkUtil.isProtocolSupported(protocolToCheck);
    }

    void revokeAuthenticationToken(Device device) {
        // Without the secure transport feature nothing is revoked, yet the 401 branch still asks
        // for a retry.
        if(PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            SecureTransportFeature control = PlatformManager.getPlatformManager()
                .getFeature(SecureTransportFeature.class);
            control.revokeAuthTokensFor(device.getUuid());
        }
    }      
    
    /**
     * This method lets the user close the connection object. This essentially frees up the
     * transport and client objects that would have been created.
     */
    public synchronized void close() {
        // Also called after each failed attempt. Clearing client makes the next connect build a
        // fresh transport and client instead of reusing the old one.
        if (transport != null) {
            printTransportInfo();
            transport.close();
            transport = null;
        }
        // Reset client
        client = null;
        dataChannelClient = null;
    }
    
    private void printTransportInfo() {
        if(transport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport tclnt = (TWhisperLinkTransport) transport;
            Log.info(TAG, String.format("Closing connection to Service: %s on Device: %s Connection Id: %s Channel: %s", tclnt.getServiceId(), tclnt.getUUID(), tclnt.getConnectionIdentifier(), tclnt.getChannel()));
        }
    }

    /**
     * Provides the client that can attempt to communicate with the service.
     * 
     * @return the client
     */
    public synchronized N getClient() {
        // Null before a successful connect and after close().
        return client;
    }

    public synchronized N getDataChannelClient() {
        return dataChannelClient;
    }
    
    /**
     * Provides the transport object that this connection is currently based on.
     * 
     * @return the transport object
     */
    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
    	// Also throws when no transport exists, because instanceof is false for null.
    	if(!(transport instanceof TWhisperLinkTransport))
    		throw new IllegalArgumentException("Invalid tranport class in getWhisperLinkTransport");
        return (TWhisperLinkTransport) transport;
    }

    /**
     * Returns the short name of the transport this connection is using
     * 
     * @return the short name of the transport this connection is using
     */
    public synchronized String getChannel() {
        return channel;
    }
    
    /**
     * Gets a copy of the device.
     * @return device: the device
     */
    public synchronized Device getDevice() {
        // Callers get a deep copy, so changing it leaves this connection's device untouched; null
        // for local connections.
        return device == null ? null : device.deepCopy();
    }
    
    /* package */synchronized void setDevice(Device device) {
        // Stored as given, without the local-device check initialize applies.
        this.device = device;
    }
    
    /* package */ synchronized void setTransport(Transport tRes) {
        transport = tRes;
    }
    
    synchronized ClientFactory<T> getFactory() {
        return factory;
    }
    
    /**
     * Finds and returns the first supported protocol, other than the current one, from a comma
     * separated list of protocols
     * 
     * @param supportedHeaders:
     *            A comma separated list of protocols
     * @return returns a supported protocol from the list of input protocols
     */
    private String getNextSupportedProtocol(String supportedHeaders) {
        // Returns the first supported protocol that differs from the current one, or null. For
        // example, with current "a" and header "a, b", the trimmed "a" is skipped and "b" is
        // chosen if supported.
        String result = null;
        if (!StringUtil.isEmpty(supportedHeaders)) {
            String[] protocols = supportedHeaders.split(",");
            for (String protocol : protocols) {
                protocol = protocol.trim();
                // The loop variable shadows the field, so the current protocol must be read as
                // this.protocol.
                if (isProtocolSupported(protocol) && !protocol.equals(this.protocol)) {
                    result = protocol;
                    break;
                }
            }
        }
        return result;
    }
    
    private boolean hasPreDefinedExternalChannel(String extChannel) {
        // Null or empty means no pinned channel, so failover stays allowed.
        return !StringUtil.isEmpty(extChannel);
    }

    boolean canRecoverOnDifferentTransport(WPTException wte) {
            // Type 2 comes from an unreachable device and 1012 from a remote socket error in
            // throwIfNetworkError.
            return wte.getType() == 2
                    || wte.getType() == 1012;
    }

    private void throwIfNoMoreRetryAllowed(boolean performRetry, int attemptsPerChannel,
            RetryableException ex) throws WPTException {
        Log.info(TAG, "Attempts per channel :" + attemptsPerChannel + ": channel :" + channel +
                 ": should Retry :" + performRetry);
        // With performRetry false, the first retryable failure already throws.
        if ( !performRetry || attemptsPerChannel >= MAX_ATTEMPTS_PER_TRANSPORT) {
            throw new WPTException(-1, ex.getUnderlyingException());
        }
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws E {
        // E is inferred as an unchecked type at each call site, so the original exception passes
        // through unchanged. The return type lets callers write throw throwUnchecked(e).
        throw (E) thrown;
    }
    
    /**
     * This inner class stores Device and Description for the connection class.
     */
    static final class ConnectionParams {
        /**
         * Device is null for local connections; channel is null unless pinned; options are null
         * for callback services.
         */
        private final Device device;
        private final Description service;
        private final String channel;
        private final ConnectionOptions options;

        public ConnectionParams(@Nullable Device device, @NotNull Description service, 
                @Nullable String channel, @Nullable ConnectionOptions options) {
            this.device = device;
            this.service = service;
            this.channel = channel;
            this.options = options;
        }

        public Device getDevice() {
            return device;
        }

        public Description getService() {
            return service;
        }

        public String getChannel() {
            return channel;
        }

        public ConnectionOptions getOptions() {
            return options;
        }
    }
}
