/*
 * Manages a single client connection to a service on a device: it gets a transport from
 * TTransportManager, opens it, and wraps it in a client that the factory builds for the client
 * class. Every connect overload leads into three doConnect layers. The outer layer counts
 * attempts, successes and failures. The middle layer retries a RetryableException up to two times
 * per transport and moves to another transport after unreachable-device or remote socket errors,
 * adding the failed channel to a shared exclusion set. doConnectOnce makes one attempt and turns
 * failures into WPTException types using exception messages, exception classes and the server's
 * response code. Mutable state is guarded by the instance lock. A successful connect registers the
 * connection with ConnectionManager, close unregisters it, and checkAndAutoClose uses isInUse and
 * lastUsedTime to close idle connections.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.ConnectionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.thrift.TException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ProtocolClient;
import unnamed.ProtocolClientFactory;
import unnamed.Protocol;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * T is the client interface the factory builds. Public methods that read or change connection
 * state synchronize on this instance, so a connect in progress blocks close, isClosed and the
 * getters.
 */
public class ConnectionV2<T> {
    private static final String TAG = "ConnectionV2";

    /**
     * Substring that isSocketTimeout looks for in exception messages; a match adds one extra
     * error-code metric in the retry loop.
     */
    private static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";

    /**
     * Substring that isCallbackUnreachableForLocalConnection looks for in a TransportException
     * message when the target is a local callback.
     */
    private static final String SOCKET_CONNECTION_REFUSED = "Connection refused";

    /**
     * Bound checked by throwIfNoMoreRetryAllowed. The attempt counter resets to zero on failover,
     * so each transport gets at most two tries on retryable errors.
     */
    private static final int MAX_ATTEMPTS_PER_TRANSPORT = 2;

    /**
     * The class of the client.
     */
    protected Class<T> clientClass;

    /**
     * The service.
     */
    @Concurrency.GuardedBy("this")
    protected Description service;

    /**
     * The device.
     */
    @Concurrency.GuardedBy("this")
    protected Device device;

    /**
     * The protocol.
     */
    @Concurrency.GuardedBy("this")
    protected String protocol;

    /**
     * The transport channel.
     */
    @Concurrency.GuardedBy("this")
    protected String channel;

    /**
     * Set by doConnectOnce, either from the factory or from the object-cache transport. A non-null
     * client whose transport is not closed makes the middle doConnect return it without
     * reconnecting.
     */
    @Concurrency.GuardedBy("this")
    protected T client;

    /**
     * Assigned only when the transport is a TWhisperLinkTransport. It is null when that transport
     * has no associated data protocol, and on other transports it keeps whatever value it had
     * before.
     */
    @Concurrency.GuardedBy("this")
    protected T dataChannelClient;

    /**
     * Replaced on every attempt by getTransport; close, isClosed and the reconnect precondition
     * all act on this field.
     */
    @Concurrency.GuardedBy("this")
    protected Transport transport;

    /**
     * Private copy of the constructor's list, or null when that list was null or empty; only
     * connect(ConnectionOptions, int) reads it, for FILTERED_CHANNELS.
     */
    private List<String> limitToChannels;

    /**
     * Built once from the client class in initialize and used to make both the main client and the
     * data-channel client.
     */
    @Concurrency.GuardedBy("this")
    protected ProtocolClientFactory<? extends ProtocolClient> factory;

    /**
     * Checked in array order against exception messages by isDeviceUnreachable; the matched code
     * also becomes part of a metric name.
     */
    private static final String[] DEVICE_UNREACHABLE_ERROR_CODES = new String[]{"ETIMEDOUT",
            "EHOSTUNREACH", "ECONNREFUSED"};
    /**
     * Last options and timeout given to the middle doConnect. reconnect passes them again so a
     * reconnect repeats the original request.
     */
    private ConnectionOptions reconnectOptions;
    private int reconnectTimeout;
    /**
     * All connection metrics for this instance go through this holder; the outer doConnect ends
     * each connect with a RECORD call.
     */
    private Log.LogHandler.MetricEventHolder metricEventHolder;
    private EndpointSerializer endpointSerializer;
    /**
     * Copied from ConnectionOptions in doConnectOnce and used by checkAndAutoClose; stays zero if
     * no options were ever given.
     */
    private int idleTimeout;
    private int readTimeout;
    /**
     * Volatile and set through setInUse; checkAndAutoClose does nothing while it is true.
     */
    private volatile boolean isInUse = false;
    /**
     * Stamped only when use ends or the system time changes. Starting at zero means an idle check
     * on a connection never marked in use compares the current time against the idle timeout
     * alone.
     */
    private volatile long lastUsedTime;
    /**
     * Service key embedded in every metric name: the platform app id for callback services,
     * otherwise the service's sid.
     */
    private String serviceIdForMetrics;

    /**
     * A handler to use for asynchronous connections
     */
    public interface ConnectCompleteHandler<T2> {
        /**
         * Receives the WPTException type of the failure.
         */
        void connectFail(int exceptionType);

        /**
         * Receives the client field after a successful connect.
         */
        void connectSuccess(T2 client);
    }

    /**
     * Create a connection
     *
     * @param device        - The device to connect to
     * @param service       - The service to connect to
     * @param clientClass   - The class of the client
     * @param limitChannels - If specified, the connection will only get connected over
     *                      use these channels
     * @param serializer    - If other than <code>null</code> use this serializer
     */
    public ConnectionV2(@NotNull Device device, @NotNull Description service,
            @NotNull Class<T> clientClass, List<String> limitChannels,
            EndpointSerializer serializer) {
        // The public constructor rejects a null device, even though initialize itself would accept
        // one and store it as null.
        if (device == null) {
            throw new IllegalArgumentException("Input Device is null");
        }
        if (service == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (clientClass == null) {
            throw new IllegalArgumentException("Input client interface is null");
        }

        initialize(device, service, clientClass, limitChannels, serializer);
    }

    private void initialize(@Nullable Device device, @NotNull Description service,
            @NotNull Class<T> clientClass, List<String> limitChannels,
            EndpointSerializer serializer) {
        this.client = null;
        this.transport = null;
        this.clientClass = clientClass;
        // The factory depends only on the client class, so it is created once here rather than on
        // each connect.
        this.factory = ClientFactory.createClientFactory(clientClass);

        // A local device is stored as null. Later checks such as
        // isSocketExceptionForLocalConnection treat null as local, and getDevice then returns
        // null.
        this.device = ((device == null) || WhisperLinkUtil.isLocalDevice(device)) ? null : device;

        this.service = service;
        // Copying means later changes to the caller's list have no effect; an empty list is
        // treated the same as no restriction.
        this.limitToChannels =
                ((limitChannels == null) || limitChannels.isEmpty()) ? null : new ArrayList<String>(
                        limitChannels);

        // Callback services are counted under this platform's app id rather than the callback's
        // sid.
        serviceIdForMetrics =
                (WhisperLinkUtil.isCallback(service)) ? PlatformManager
                        .getPlatformManager()
                        .getAppId() : service.getSid();
        this.endpointSerializer = serializer;
        // Each connection gets its own metric holder, so counters from different connections are
        // kept apart.
        this.metricEventHolder = Log.createMetricEventHolder();
    }

    public void connectAsync(ConnectCompleteHandler<T> handler) {
        connectAsync(handler, null);
    }

    /**
     * Connect asynchronously.
     *
     * @param handler    the connection handler. This handler will be called on a background
     *                   thread.
     * @param limitToChannel - Only connect over this channel
     */
    public void connectAsync(final ConnectCompleteHandler<T> handler, final String limitToChannel) {
        // The worker does not hold the lock while it waits, but the synchronized doConnect it
        // calls queues behind any other connect or close on this instance.
        ThreadUtils
                .runInWorker("ConnectionV2_Connect", new Runnable() {
                    @Override
                    public void run() {
                        // Retries are allowed, no protocol is forced and the timeout is 0; the
                        // handler runs on the worker thread.
                        doConnect(handler, limitToChannel, true, null, 0);
                    }
                });
    }

    /**
     * Connect to device.
     *
     * @param handler    the connection handler. This handler will be called on the same
     *                   thread.
     */
    public synchronized void connect(ConnectCompleteHandler<T> handler) {
        // The handler runs on the calling thread while this instance's lock is still held.
        doConnect(handler, null, true, null, 0);
    }

    /**
     * Connect to device.
     *
     * @param channel    - Force a connection on the given channel
     * @return - The client object
     * @throws TException
     */
    public synchronized T connect(String channel) throws WPTException {
        return connect(channel, null, 0);
    }

    /**
     * Connect to device.
     *
     * @param protocol        - Force a connection on the given protocol
     * @param connectTimeout  - Timeout in milliseconds for the connection attempt
     * @return - The client object
     * @throws TException
     */
    public synchronized T connect(String channel, String protocol,
            int connectTimeout) throws WPTException {
        // Passes no ConnectionOptions, so the previously saved reconnect options are cleared to
        // null.
        return doConnect(channel, true, protocol, connectTimeout, null);
    }

    /**
     * Connect to device.
     *
     * @return - The client object
     * @throws TException
     */
    public synchronized T connect() throws WPTException {
        return doConnect(null, true, null, 0, null);
    }

    /**
     * Connect to device.
     *
     * @return - The client object
     * @throws TException
     */
    public synchronized T connect(ConnectionOptions options) {
        return connect(options, 0);
    }

    /**
     * Connect to device.
     *
     * @param connectionOptions options for the connection attempt
     * @param connectTimeout    Timeout in milliseconds for the connection attempt
     * @return - The client object
     * @throws TException
     */
    public synchronized T connect(ConnectionOptions connectionOptions, int connectTimeout) {
        try {
            // FILTERED_CHANNELS tries each channel from the constructor's list in order and
            // returns the first client that connects. For example, with channels [a, b], a
            // TException on a is logged and b is tried; if b succeeds its client is returned.
            if (connectionOptions != null
                    && "FILTERED_CHANNELS".equals(connectionOptions
                    .getCommunicationChannels())
                    && limitToChannels != null && !limitToChannels.isEmpty()) {
                TException lastException = null;
                for (String chan : limitToChannels) {
                    try {
                        return doConnect(chan, true, null, connectTimeout, connectionOptions);
                    } catch (TException e) {
                        lastException = e;
                        Log.warning(TAG, String.format("Connection with %s fails", chan),
                                lastException);
                    }
                }
                // The exception from the last channel tried is the one reported to the caller.
                if (lastException != null) {
                    // Safe to suppress the warning as we have checked for null of lastException
                    @SuppressWarnings("ThrowableInstanceNeverThrown")
                    TException toThrow = lastException;
                    throw toThrow;
                } else {
                    throw new TException("Cannot make connection");
                }
            }
            // Without the filter the channel is left null, so the transport manager picks the
            // channel.
            return doConnect(null, true, null, connectTimeout, connectionOptions);
        } catch (Throwable t) {
            // This overload declares no checked exceptions; sneakyThrow rethrows the TException
            // unchanged instead of wrapping it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Connect to device.
     *
     * @param connectTimeout Timeout in milliseconds for the connection attempt
     * @return - The client object
     * @throws TException
     */
    public synchronized T connect(int connectTimeout) throws WPTException {
        return doConnect(null, true, null, connectTimeout, null);
    }

    /**
     * Connect to device and report the result to the
     * {@link ConnectCompleteHandler ConnectCompleteHandler} on the calling thread.
     *
     * @param handler the connection handler.
     * @param channel Force a connection on the given channel, set to null for a normal
     *                connection
     */
    @Deprecated
    public synchronized void connect(ConnectCompleteHandler<T> handler, String channel) {
        doConnect(handler, channel, true, null, 0);
    }

    /**
     * Turns a WPTException into connectFail with its type. Exceptions of other kinds still
     * propagate, and in that case no handler method is called.
     */
    private synchronized void doConnect(ConnectCompleteHandler<T> handler,
            String channel, boolean shouldRetry, String newProtocol, int connectTimeout) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler can't be null.");
        }

        try {
            doConnect(channel, shouldRetry, newProtocol, connectTimeout, null);
        } catch (WPTException e) {
            handler.connectFail(e.getType());
            return;
        }

        // Reports the client field that the inner doConnect has just set.
        handler.connectSuccess(client);
    }

    /**
     * Metrics layer. It creates the exclusion set that the inner layers fill and records counters
     * under the channel chosen last.
     */
    private synchronized T doConnect(String channel,
            boolean shouldRetry, String newProtocol, int connectTimeout,
            ConnectionOptions connectionOptions)
            throws WPTException {
        // Each connect starts with an empty exclusion set, so channels excluded in an earlier call
        // are tried again.
        Set<String> excludedTransports = new HashSet<String>();
        try {
            Log.metric(metricEventHolder, "CONNECTION_ATTEMPTS_" + serviceIdForMetrics,
                    Log.LogHandler.Metrics.COUNTER, 1.0);

            T client =
                    doConnect(channel, shouldRetry, newProtocol, connectTimeout,
                            connectionOptions, excludedTransports);
            // this.channel holds the commID of the transport that was actually used, as set by
            // getTransport.
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SUCCESS_",
                    serviceIdForMetrics,
                    this.channel), Log.LogHandler.Metrics.COUNTER, 1.0);
            return client;
        } catch (TException e) {
            if (!excludedTransports.isEmpty()) {
                // Each channel excluded by failover counts as one failure, in addition to the
                // failure of the final channel below.
                for (String str : excludedTransports) {
                    Log.metric(metricEventHolder, String.format("%s%s_%s",
                                    "CONNECTION_FAILURE_", serviceIdForMetrics,
                                    str),
                            Log.LogHandler.Metrics.COUNTER, 1.0);
                }
            }
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAILURE_",
                    serviceIdForMetrics,
                    this.channel), Log.LogHandler.Metrics.COUNTER, 1.0);
            throw e;
        } finally {
            // Runs on both success and failure so the holder's RECORD step is never skipped.
            Log.metric(metricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0);
        }
    }

    /**
     * Retry and failover loop. It gives up by throwing a WPTException, and on any exit without a
     * client it closes the transport.
     */
    synchronized T doConnect(String channel,
            boolean shouldRetry, String newProtocol, int connectTimeout,
            ConnectionOptions connectionOptions, Set<String> excludedTransports)
            throws WPTException {
        // Saved before the early return so reconnect always sees the most recent request.
        this.reconnectTimeout = connectTimeout;
        this.reconnectOptions = connectionOptions;
        // isClosed is false when there is no transport, so a client with a null transport is also
        // returned as is.
        if ((client != null) && !isClosed()) {
            return client;
        }
        RetryableException retryableException = null;
        boolean isDone = false;
        try {
            // The protocol field can be changed during an attempt by the 501 handling; each
            // iteration reads this.protocol, so the retry uses the newly chosen protocol.
            this.protocol = newProtocol;
            int attempt = 0;
            do {
                Log.debug(TAG, "Connection Attempt #:" + attempt + ": Excluded transports :" +
                        excludedTransports);
                try {
                    // The first attempt on a transport is never limited; a check happens only
                    // after a retryable failure has occurred.
                    if (attempt > 0 && retryableException != null) {
                        throwIfNoMoreRetryAllowed(shouldRetry, attempt, retryableException);
                    }
                    // A direct connection that the service does not allow throws type 1013, which
                    // is not recoverable on another transport and so is rethrown below.
                    serviceAllowsDirectConnectionIfRequested(connectionOptions);
                    client =
                            doConnectOnce(channel, this.protocol, connectTimeout, connectionOptions,
                                    excludedTransports);
                    // Client must be set by now.
                    isDone = true;
                    break;
                } catch (RetryableException e) {
                    retryableException = e;
                    // Metrics use the wrapped WPTException's type rather than the wrapper's.
                    if (e.getUnderlyingException() instanceof WPTException) {
                        WPTException thriftException =
                                (WPTException) e.getUnderlyingException();
                        Log.metric(metricEventHolder, String.format("%s%d_%s_%s",
                                "CLIENT_WPTE_ERROR_CODE_",
                                thriftException.getType(), this.serviceIdForMetrics, this.channel),
                                Log.LogHandler.Metrics.COUNTER, 1.0);
                    }
                    ++attempt;
                } catch (WPTException e) {
                    Log.metric(metricEventHolder, String.format("%s%d_%s_%s",
                                    "CLIENT_WPTE_ERROR_CODE_", e.getType(),
                                    this.serviceIdForMetrics, this.channel),
                            Log.LogHandler.Metrics.COUNTER, 1.0);
                    // A socket timeout is additionally counted under the fixed code 1007 besides
                    // its own type.
                    if (isSocketTimeout(e)) {
                        Log.metric(metricEventHolder, String.format("%s%d_%s_%s",
                                        "CLIENT_WPTE_ERROR_CODE_",
                                        1007, this.serviceIdForMetrics,
                                        this.channel),
                                Log.LogHandler.Metrics.COUNTER, 1.0);
                    }
                    Log.warning(TAG, "Exception in connection. Exception code :" + e.getType());
                    // Fails over only when no explicit channel was given, the type is 2 or 1012,
                    // and a channel was chosen. Example: channel null, type 2 on "inet": "inet" is
                    // excluded, attempt resets to 0, and the next getTransport is given the
                    // exclusion set.
                    if (hasPreDefinedExternalChannel(channel)
                            || !canRecoverOnDifferentTransport(e) || this.channel == null) {
                        throw e;
                    }
                    Log.info(TAG, "Excluded transport :" + this.channel);
                    Log.metric(metricEventHolder, String.format("%s%s_%s",
                                    "CONNECTION_FAIL_OVER_", this.serviceIdForMetrics,
                                    this.channel),
                            Log.LogHandler.Metrics.COUNTER, 1.0);
                    // Set membership means a channel already excluded is not counted twice.
                    excludedTransports.add(this.channel);
                    // A new transport starts its attempt count from zero.
                    attempt = 0;
                }
                // The failed transport is closed and tracking stopped before the next attempt
                // replaces the transport field.
                if (!isDone) {
                    close();
                }
            } while (true);
            // Reached only through the break, so only a connection that fully succeeded is
            // tracked.
            ConnectionManager.getInstance().startTracking(this, connectionOptions);
            return client;
        } finally {
            // Covers exceptions thrown out of the loop, so a half-open transport is not left
            // behind.
            if (!isDone) {
                close();
            }
        }
    }

    /**
     * Reconnect to a service
     *
     * @throws TException
     */
    public synchronized void reconnect() throws TException {
        // reconnect needs an earlier transport and client. Through connect it returns the current
        // client unchanged if the transport is still open.
        if (transport == null) {
            throw new TException("reconnect without a valid transport");
        }

        if (client == null) {
            throw new WPTException(-1, "Connection client is null");
        }

        connect(reconnectOptions, reconnectTimeout);
        // Tracks again because connect returns early, without tracking, when the transport is
        // still open.
        ConnectionManager.getInstance().startTracking(this, reconnectOptions);
    }

    /**
     * Returns null when the transport has no associated protocol; getDataChannelClient then
     * reports null.
     */
    private T createDataChannelClient(TWhisperLinkTransport transport) {
        Protocol dataProtocol = transport.getAssociatedTransportProtocol();
        if (dataProtocol != null) {
            return (T) getFactory().getClient(dataProtocol);
        }

        return null;
    }

    /**
     * For an object-cache transport the in-process processor of that service becomes the client
     * directly, with no transport open. The field is assigned here, and a null result only logs a
     * warning and a metric.
     */
    private T getClientFromObjectCachedTransport() {
        if (transport instanceof TWpObjectCacheTransport) {
            client =
                    (T) TWpObjectCacheTransport
                            .getProcessor(((TWpObjectCacheTransport) transport).getService());
            if (client == null) {
                Log.metric(metricEventHolder, String.format("%s%s_%s",
                                Log.CLIENT_TWPOCTRANSPORT_ERROR, serviceIdForMetrics,
                                channel),
                        Log.LogHandler.Metrics.COUNTER, 1.0);
                Log.warning(TAG, "Unable to get client for TWpObjectCacheTransport: "
                        + ((TWpObjectCacheTransport) transport).getService());
            }
        }
        // For any other transport type the client field is returned unchanged.
        return client;
    }

    /**
     * Makes a single connection attempt, skipping the excluded transports.
     *
     * @throws WPTException
     */
    synchronized T doConnectOnce(String channel,
            String newProtocol, int connectTimeout, ConnectionOptions connectionOptions,
            Set<String> excludedTransports)
            throws WPTException {
        Log.debug(TAG, "doConnectOnce, device=" + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(
                        device) + ", service=" + service + ", protocol=" + newProtocol
                + ", channel=" + channel + "; excluded=" + excludedTransports);
        try {
            // Without options, read and idle timeouts keep the values from the previous connect.
            if (connectionOptions != null) {
                readTimeout = connectionOptions.getReadTimeout();
                idleTimeout = connectionOptions.getIdleTimeout();
            }
            // For callback services this drops every option except the timeouts; see
            // getConnectionParams.
            ConnectionParams connectionParams = getConnectionParams(channel, connectionOptions);

            // Also updates this.channel, so metrics and failover after this point name the newly
            // chosen channel.
            transport = getTransport(connectionParams, newProtocol, connectTimeout,
                    excludedTransports);
            if (transport == null) {
                // Type 1 is the same type isRouteUnavailable recognizes, so throwIfNetworkError
                // classifies it again in the catch below.
                throw new WPTException(1);
            }
            // The object-cache path applies only to a first connection and returns without opening
            // the transport or starting the setup timer.
            if (client == null) {
                client = getClientFromObjectCachedTransport();
                if (client != null) {
                    return client;
                }
            }
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_",
                    serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.START_TIMER, 0.0);

            // The setup timer has started, so any failure from here on must reach the catch, which
            // removes the timer.
            this.transport.open();
            if (this.transport instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport whisperLinkTransport = (TWhisperLinkTransport) this.transport;
                // A requested direct connection swaps the opened transport for one opened to the
                // route the server advertises; the client is then bound to that transport.
                if (connectionOptions != null && connectionOptions
                        .isDirectAppConnectionRequested()) {
                    whisperLinkTransport = (TWhisperLinkTransport)
                            getDirectApplicationConnectedTransport(whisperLinkTransport,
                                    connectionParams, newProtocol, connectTimeout,
                                    excludedTransports);
                }
                // On a first connection a new client is built. On a reconnection the existing
                // client object is kept and given the new transport's protocol as both arguments.
                if (client == null) {
                    client = (T) getFactory().getClient(whisperLinkTransport.getClientProtocol());
                } else {
                    ((ClientFactory.Client) client).setClientProtocol_(clientClass,
                            whisperLinkTransport.getClientProtocol(),
                            whisperLinkTransport.getClientProtocol());
                }
                // Runs after a possible direct-connection swap, so the data channel follows the
                // final transport.
                dataChannelClient = createDataChannelClient(whisperLinkTransport);
            } else {
                if (client == null) {
                    // Transports that are not WhisperLink transports have no client protocol of
                    // their own, so the platform default protocol wrapping the transport is used.
                    client = (T) getFactory().getClient(WhisperLinkUtil.getDefaultProtocol(transport));
                } else {
                    ((ClientFactory.Client) client).setClientProtocol_(clientClass,
                            WhisperLinkUtil.getDefaultProtocol(transport),
                            WhisperLinkUtil.getDefaultProtocol(transport));
                }
            }
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_",
                    serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.STOP_TIMER, 0.0);
        } catch (Exception e) {
            Log.debug(TAG, "Exception in connection: " + e.getMessage(), e);
            // Discards the setup timer, which was started only if the failure came after the
            // START_TIMER call.
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_",
                    serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.REMOVE_TIMER, 0.0);

            // Order matters: first network classification, then the response code, then a generic
            // error; each helper returns normally when it does not apply.
            throwIfNetworkError(e);
            // Acts only on TWhisperLinkTransport; for other transports it returns and the generic
            // -1 error below is thrown.
            throwUsingResponseCode(transport, newProtocol, e);

            throw new WPTException(-1,
                    "Unknown error, can't create a valid client in connection");
        }

        // Last guard: this point is reached only on the non-cache path, where the factory result
        // could still be null.
        if (client == null) {
            throw new WPTException(-1, "Connection client is null");
        }
        return client;
    }

    /**
     * Indirection over the transport manager singleton; getTransport obtains the manager through
     * this method.
     */
    TTransportManager getTTransportManager() {
        return TTransportManager.getTransportManager();
    }

    private Transport getTransport(ConnectionParams connectionParams, String newProtocol,
            int connectTimeout, Set<String> excludeSet) throws TransportException {
        // The exclusion set goes with every request, so channels that failed earlier in this
        // connect are passed to the manager.
        TTransportManager.TTransportExtended t =
                getTTransportManager().getTransportWithChannel(connectionParams.getDevice(),
                connectionParams
                        .getService(), connectionParams.getChannel(), newProtocol, connectTimeout,
                connectionParams
                        .getOptions(), excludeSet);
        // Records the channel the manager actually picked; failover excludes this value and
        // metrics are keyed by it.
        this.channel = t.commID;
        return t.transport;
    }

    synchronized ConnectionParams getConnectionParams(String newChannel,
            ConnectionOptions connectionOptions) {
        ConnectionOptions otherOptions;
        // For callbacks only the read and idle timeouts are kept; channel filters and
        // direct-connection settings are dropped.
        if (WhisperLinkUtil.isCallback(service) && connectionOptions != null) {
            ConnectionOptions.Builder builder =
                    new ConnectionOptions.Builder().readTimeout(
                            connectionOptions
                                    .getReadTimeout())
                            .idleTimeout(connectionOptions.getIdleTimeout());
            otherOptions = builder.build();
        } else {
            otherOptions = connectionOptions;
        }

        ConnectionParams connectionParams =
                new ConnectionParams(device, service, newChannel, otherOptions);

        return connectionParams;
    }

    /**
     * First match wins. Example: a local TransportException whose message contains "ECONNREFUSED"
     * matches isDeviceUnreachable first and becomes type 2, not the local-connection types 1006 or
     * 1011.
     */
    void throwIfNetworkError(Exception e) throws WPTException {
        if (isRouteUnavailable(e)) {
            throw new WPTException(1, e);
        } else if (isDeviceUnreachable(e)) {
            // Connectivity verification for the target device is triggered before the unreachable
            // error is thrown.
            WhisperLinkUtil.verifyConnectivity(Arrays.asList(device));
            throw new WPTException(2, e);
        } else if (isSocketExceptionForLocalConnection(e)) {
            // For a local TransportException a refused callback gets its own type, 1006; anything
            // else local becomes 1011.
            if (isCallbackUnreachableForLocalConnection(e)) {
                throw new WPTException(1006, e);
            }
            throw new WPTException(1011, e);
        } else if (isSocketExceptionForRemoteConnection(e)) {
            throw new WPTException(1012, e);
        }
    }

    /**
     * Uses the server's response code to choose between a RetryableException, which the retry loop
     * catches, and a plain WPTException; for any non-WhisperLink transport it does nothing.
     */
    void throwUsingResponseCode(Transport currentTransport, String newProtocol,
            Exception e) {
        try {
            if (currentTransport instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport t = (TWhisperLinkTransport) currentTransport;
                // -1 means no code could be read, which falls through to throwWPTException.
                int errorCode = getResponseCode(t);
                if (errorCode != -1) {
                    WPTException wpte = TWhisperLinkTransport.getWPTExceptionByErrorCode(errorCode);
                    // May change state before the retry: revoking tokens, switching this.protocol
                    // or exchanging services.
                    boolean performRetry = isRetryNeededAndSleepIfBusy(t, newProtocol, errorCode);
                    Log.debug(TAG, "Error code obtained from response=" + errorCode + ", performRetry="
                            + performRetry);
                    if (performRetry) {
                        throw new RetryableException("Connection retry is possible", wpte);
                    } else {
                        throw wpte;
                    }
                }
                // Fallback rethrow exception because we couldn't determine response code
                throwWPTException(e);
            }
        } catch (Throwable thrown) {
            // Rethrows the checked WPTException or RetryableException without declaring it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A WPTException of type 0 is not passed on as is; it and any other exception are wrapped as
     * type -1. Example: WPTException(0) becomes WPTException(-1, it).
     */
    void throwWPTException(Exception e) throws WPTException {
        if (e instanceof WPTException) {
            WPTException wpte = (WPTException) e;
            if (wpte.getType() != 0) {
                throw wpte;
            }
        }

        throw new WPTException(-1, e);
    }

    /**
     * Detection is by message text only, so a null or empty message never counts as a timeout.
     */
    boolean isSocketTimeout(Exception e) {
        String msg = e.getMessage();
        return !StringUtil.isEmpty(msg) && msg
                .contains(SOCKET_TIMEOUT_EXCEPTION);
    }

    /**
     * Returns the registrar's current copy of the device only if it has routes and either no route
     * key is given or it still contains that key; otherwise null.
     */
    private Device getCurrentDevice(Device d, String invalidatedRouteKey) {
        if (d != null) {
            Device newDevice = getDeviceFromRegistrar(d.getUuid());
            if ((newDevice != null) && (newDevice.getRoutesSize() != 0)) {
                if (StringUtil.isEmpty(invalidatedRouteKey) || newDevice.getRoutes()
                        .containsKey(invalidatedRouteKey)) {
                    return newDevice;
                }
            }
        }
        return null;
    }

    Device getDeviceFromRegistrar(String deviceId) {
        return WhisperLinkUtil.getDevice(deviceId);
    }

    /**
     * -1 marks the code as unknown; a TransportException while reading it is only logged.
     */
    int getResponseCode(TWhisperLinkTransport transport) {
        int errorCode = -1;
        try {
            errorCode = transport.getResponseCode();
            Log.debug(TAG, "Error code obtained from response :" + errorCode);
        } catch (TransportException e) {
            Log.debug(TAG, "ErrorType: " + e.getType() + " " + e);
        }
        if (errorCode == -1) {
            Log.error(TAG, "Could not get response code for connection failure to :"
                    + this.service + ": on device :" +
                    WhisperLinkUtil.getFormattedDeviceUuid(this.device));
        }
        return errorCode;
    }

    /**
     * Type 1 is treated as no route, and throwIfNetworkError rethrows it as type 1 wrapping the
     * original.
     */
    private boolean isRouteUnavailable(Exception e) {
        if (e instanceof WPTException && ((WPTException) e).getType() == 1) {
            // Route is unavailable to this service.
            Log.warning(TAG, "No route to service :" + this.service + ": on device :"
                    + WhisperLinkUtil.getFormattedDeviceUuid(this.device));
            return true;
        }
        return false;
    }

    /**
     * Only the first matching code is logged and counted, in the order of
     * DEVICE_UNREACHABLE_ERROR_CODES.
     */
    private boolean isDeviceUnreachable(Exception e) {
        String errorMessage = e.getMessage();
        if (errorMessage != null) {
            for (String errorCode : DEVICE_UNREACHABLE_ERROR_CODES) {
                if (errorMessage.contains(errorCode)) {
                    Log.warning(TAG, "Could not reach service :" + this.service + ", on device :" +
                            WhisperLinkUtil.getFormattedDeviceUuid(this.device) + ". Error code :"
                            + errorCode + ". Message :" + errorMessage);
                    Log.metric(metricEventHolder, String.format("%s%s_%s_%s",
                                    "CLIENT_WPTE_ERROR_CODE_", errorCode,
                                    this.serviceIdForMetrics, this.channel),
                            Log.LogHandler.Metrics.COUNTER, 1.0);
                    return true;
                }
            }
        }
        return false;
    }

    boolean isSocketExceptionForLocalConnection(Exception e) {
        // If it is local connection.
        if (device == null || WhisperLinkUtil.isLocalDevice(device)) {
            if (e instanceof TransportException) {
                return true;
            }
        }
        return false;
    }

    boolean isSocketExceptionForRemoteConnection(Exception e) {
        if (device != null && !WhisperLinkUtil.isLocalDevice(device) && e instanceof
                TransportException) {
            TransportException te = (TransportException) e;
            int errorType = te.getType();
            // Only NOT_OPEN and type 3 count as remote socket failures; other remote
            // TransportException types fall through to the response-code step.
            if (errorType == TransportException.NOT_OPEN || errorType == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only to callback services on the local device whose transport error message contains
     * "Connection refused".
     */
    boolean isCallbackUnreachableForLocalConnection(Exception e) {
        if (e instanceof TransportException) {
            String msg = e.getMessage();
            if (WhisperLinkUtil.isCallback(service) && (device == null || WhisperLinkUtil
                    .isLocalDevice(device))) {
                if (msg != null && msg.contains(SOCKET_CONNECTION_REFUSED)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The retry decision depends on the code: 401 revokes tokens for a remote device, 501 switches
     * to another protocol the server advertises, and 505 retries only if services could be
     * exchanged. Any other code gives false; how often it retries is limited by
     * MAX_ATTEMPTS_PER_TRANSPORT in the loop.
     */
    synchronized boolean isRetryNeededAndSleepIfBusy(TWhisperLinkTransport transport,
            String newProtocol, int errorCode) {
        boolean performRetry = false;
        switch (errorCode) {
            case 401:
                Log.info(TAG,
                        "Unable to authenticate with other device, "
                                + "clearing tokens and retrying (once).");
                if (device != null) {
                    revokeAuthenticationToken(device);
                    return true;
                }
                return false;

            case 501:
                // The header holds a comma-separated list of protocols that
                // getNextSupportedProtocol scans.
                String availProts = transport.getResponse("x-amzn-avail-prots");
                Log.info(TAG, "supported headers :" + availProts);
                String supportedProtocol = getNextSupportedProtocol(availProts);
                if (!StringUtil.isEmpty(supportedProtocol)) {
                    Log.info(TAG, "Specified protocol " + newProtocol
                            + " is not supported, attempting connection again with new protocol: "
                            + supportedProtocol);
                    // The retry loop reads this field, so the next attempt uses this protocol.
                    this.protocol = supportedProtocol;
                    return true;
                }
                return false;

            case 505:
                if (device != null) {
                    Log.info(TAG, "Service requires symmetric discovery but "
                            + "the local device is unknown on destination device");
                    // Symmetric discovery on the current channel; a retry happens only if the
                    // exchange reports success.
                    if (ConnectionUtil.exchangeServices(device, getChannel())) {
                        performRetry = true;
                    }
                }
                break;
        }
        Log.debug(TAG, "Error code is not recognized, code=" + errorCode);
        return performRetry;
    }

    boolean isProtocolSupported(String protocol) {
        return WhisperLinkUtil.isProtocolSupported(protocol);
    }

    /**
     * Does nothing when the platform does not support SecureTransportFeature.
     */
    void revokeAuthenticationToken(Device d) {
        if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            SecureTransportFeature feature =
                    PlatformManager.getPlatformManager()
                            .getFeature(SecureTransportFeature.class);
            feature.revokeAuthTokensFor(d.getUuid());
        }
    }

    /**
     * Close the connection.
     */
    public synchronized void close() {
        if (transport != null) {
            printTransportInfo();
            transport.close();
        }
        // Runs even when there is no transport, so close always unregisters the connection from
        // the manager.
        ConnectionManager.getInstance().stopTracking(this);
    }

    public synchronized void checkAndAutoClose() {
        long currentTime = System.currentTimeMillis();
        Log.debug(TAG, "checkAndAutoClose checking connection, current time:" + currentTime
                + "; lastUsedTime:" + lastUsedTime + "; idleTimeout:" + this.idleTimeout);
        if (isInUse) {
            return;
        }
        // Example: lastUsedTime 10000, idleTimeout 5000: at 15001 the connection closes, at
        // exactly 15000 it stays open.
        if (currentTime > lastUsedTime + this.idleTimeout) {
            close();
        }
    }

    /**
     * Returns a boolean value indicating if the connection is closed.
     *
     * @return true if the connection is closed, false if otherwise.
     */
    public synchronized boolean isClosed() {
        // A connection that never got a transport reports not closed, which lets doConnect return
        // a client that has no transport.
        return (transport != null && !transport.isOpen());
    }

    private void printTransportInfo() {
        if (transport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport twTransport = (TWhisperLinkTransport) transport;
            Log.info(TAG, String.format("Closing connection to Service: %s on Device: %s" +
                            " Connection Id: %s Channel: %s",
                    twTransport.getServiceId(),
                    twTransport.getUUID(),
                    twTransport.getConnectionIdentifier(),
                    twTransport.getChannel()));
        }
    }

    /**
     * @return the client
     */
    public synchronized T getClient() {
        return this.client;
    }

    public synchronized T getDataChannelClient() {
        return this.dataChannelClient;
    }

    /**
     * Throws when the transport is null or of another type, rather than returning null.
     */
    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
        if (transport instanceof TWhisperLinkTransport) {
            return ((TWhisperLinkTransport) transport);
        } else {
            throw new IllegalArgumentException(
                    "Invalid tranport class in getWhisperLinkTransport");
        }
    }

    /**
     * @return getChannel
     */
    public synchronized String getChannel() {
        return channel;
    }

    /**
     * @return a deep copy of the device, or null for the local device
     */
    public synchronized Device getDevice() {
        // Callers get a copy, so changing it does not affect the stored device; null means the
        // local device.
        return device == null ? null : device.deepCopy();
    }

    /**
     * Set the device.
     *
     * @param device the device
     */
    synchronized void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Set the transport.
     *
     * @param transport the transport
     */
    synchronized void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * The factory get method.
     *
     * @return the factory
     */
    synchronized ProtocolClientFactory<? extends ProtocolClient> getFactory() {
        return factory;
    }

    public EndpointSerializer getEndpointSerializer() {
        return endpointSerializer;
    }

    /**
     * Returns the first listed protocol that is supported and differs from the current one, or
     * null. Example: "a, b" with current protocol a gives b if b is supported.
     */
    private String getNextSupportedProtocol(String availProtocols) {
        String supportedProtocol = null;
        if (!StringUtil.isEmpty(availProtocols)) {
            String[] supportedProtocols = availProtocols.split(",");
            for (String protocol : supportedProtocols) {
                String proto = protocol.trim();
                if (isProtocolSupported(proto) && !proto.equals(this.protocol)) {
                    supportedProtocol = proto;
                    break;
                }
            }
        }
        return supportedProtocol;
    }

    /**
     * A caller-supplied channel turns off failover, so errors on that channel are rethrown.
     */
    private boolean hasPreDefinedExternalChannel(String channel) {
        return !StringUtil.isEmpty(channel);
    }

    /**
     * Only types 2 and 1012 allow moving to another transport.
     */
    boolean canRecoverOnDifferentTransport(WPTException e) {
        return e.getType() == 2
                || e.getType() == 1012;
    }

    /**
     * Example: attempt 1 passes; attempt 2 throws WPTException(-1) wrapping the last underlying
     * error; with shouldRetry false, any retry throws.
     */
    private void throwIfNoMoreRetryAllowed(boolean shouldRetry, int attempt,
            RetryableException retryableException)
            throws WPTException {
        Log.info(TAG,
                "Attempts per channel :" + attempt + ": channel :" + channel + ": should Retry :"
                        + shouldRetry);
        if (shouldRetry && attempt < MAX_ATTEMPTS_PER_TRANSPORT) {
            return;
        }
        throw new WPTException(-1, retryableException.getUnderlyingException());
    }

    /**
     * Method to be used to let the ConnectionManager know that the client
     * Connection started getting used.
     */
    public synchronized void setInUse(boolean inUse) {
        // The timestamp moves only on a true-to-false change, so the idle time counts from when
        // use ended.
        boolean reset = isInUse && !inUse;
        isInUse = inUse;
        if (reset) {
            lastUsedTime = System.currentTimeMillis();
        }
    }

    /**
     * After a clock change the stored time is reset so the idle timeout is not measured across the
     * jump.
     */
    public synchronized void handleSystemTimeChange() {
        // reset the last used time to now
        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * Checked before each attempt; failing here throws type 1013 without any transport being
     * requested.
     */
    private void serviceAllowsDirectConnectionIfRequested(ConnectionOptions connectionOptions)
            throws WPTException {
        if (connectionOptions != null && connectionOptions.isDirectAppConnectionRequested()) {
            if (!WhisperLinkUtil.serviceAllowsDirectConnection(service.getFlags())) {
                throw new WPTException(1013,
                        "Service does not allow direct connection: " + service.getSid());
            }
            Log.debug(ConnectionV2.TAG, "Direct application connection requested and allowed");
        }
    }

    /**
     * Needs the current channel to be "inet". It closes the first transport, reads the
     * connection-info URI, uses its scheme to pick an external channel factory, parses a route,
     * then opens a new transport that becomes this.transport.
     */
    private Transport getDirectApplicationConnectedTransport(Transport currentTransport,
            ConnectionParams params, String connectProtocol, int timeout, Set<String> exclude)
            throws TransportException {
        if (!isChannelSupportedForDirectAppConnection(channel)) {
            throw new WPTException(1013,
                    "Direct application for connection for channel: "
                            + channel + " not supported");
        }
        currentTransport.close();

        String connectionInfo =
                ((TWhisperLinkTransport) currentTransport).getDirectAppConnectionInfo();
        if (connectionInfo == null) {
            throw new WPTException(1013,
                    "Failed to get direct connection "
                            + "information from server, check server logs");
        }
        Log.info(ConnectionV2.TAG, "Direct application connection info: " + connectionInfo);
        // URI.create throws IllegalArgumentException on malformed text; doConnectOnce's catch
        // turns that into a generic error.
        URI directConnUri = URI.create(connectionInfo);
        // This local variable hides the channel field; from here on, the URI scheme is used as the
        // channel name.
        String channel = directConnUri.getScheme();
        TExternalCommunicationChannelFactory externalTransportFactory =
                PlatformManager
                        .getPlatformManager()
                        .getExternalChannel(channel);
        if (externalTransportFactory == null) {
            throw new WPTException(1013,
                    "Failed to obtain communication channel factory for: " + directConnUri
                            .getScheme());
        }
        Route route;
        try {
            Log.debug(ConnectionV2.TAG,
                    "Parsing direct connection information for channel: " + this.channel);
            route = externalTransportFactory.parseRoute(connectionInfo);
            Log.debug(ConnectionV2.TAG,
                    "Direct application connection route: " + route.toString());
        } catch (TransportException e) {
            throw new WPTException(1013,
                    "Failed to parse direct connection info");
        }
        if (connectionInfo == null) {
            throw new WPTException(1013,
                    "Failed to get route for direct connection info: " + connectionInfo);
        }

        // options is non-null here because this path runs only when connectionOptions requested a
        // direct connection.
        ConnectionOptions options = params.getOptions();
        ConnectionOptions.Builder builder = new ConnectionOptions.Builder();
        builder.dataChannel(options.isDataChannelRequested());
        // The second transport is requested with the direct flag cleared and with the parsed route
        // as its destination.
        builder.directAppConnection(false);
        builder.communicationChannels(options.getCommunicationChannels());
        builder.readTimeout(options.getReadTimeout());
        builder.idleTimeout(options.getIdleTimeout());
        builder.directConnectionRoute(route);
        options = builder.build();
        params = getConnectionParams(channel, options);
        // Updates both the local variable and the field; getTransport also resets this.channel to
        // the channel actually picked.
        currentTransport = transport =
                getTransport(params, connectProtocol, timeout, exclude);
        if (currentTransport == null) {
            throw new WPTException(1, "No route for direct application "
                    + "connection");
        }
        currentTransport.open();
        return currentTransport;
    }
    /**
     * Only the "inet" channel can start a direct application connection.
     */
    private boolean isChannelSupportedForDirectAppConnection(String channel) {
        return "inet".equals(channel);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Immutable value passed from getConnectionParams to getTransport; device and channel may be
     * null.
     */
    final static class ConnectionParams {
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
