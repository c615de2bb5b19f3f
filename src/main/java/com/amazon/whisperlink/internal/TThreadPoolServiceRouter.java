/*
 * Accepts incoming connections on a server transport and routes each one to a locally registered
 * service or callback. serve() blocks in an accept loop and hands each client to a
 * TransportConnection run on a worker thread. That worker checks the requested service against the
 * registrar, gets an internal route, opens it, and submits TransportBridge tasks to the bridge
 * pool to copy bytes in each direction. The stopped_ flag is shared by the accept loop and stop(),
 * start() and setServerTransport(); stop() interrupts the server transport to unblock accept. A
 * router needs a transport, must not be stopped, and then runs serve() on its own thread.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.services.ServiceInfo;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

public class TThreadPoolServiceRouter {
    /**
     * Same value as the literal 5 that serve() compares against its retry counter.
     */
    private static final int MAX_ACCEPT_RETRIES = 5;
    /**
     * Thirty seconds expressed in milliseconds (30000), passed to the registrar when a service
     * must be started before routing.
     */
    private static long LAUNCHER_WAIT_TIME = TimeUnit.SECONDS.toMillis(30L);
    /**
     * Matches the two chances TransportConnection.run gives a non-callback service before giving
     * up.
     */
    static final int MAX_SERVICE_START_ATTEMPTS = 2;
    private static final long TIMEOUT_BEFORE_FORCE = 2000;
    private static final long TOTAL_TIMEOUT = 5000;

    /**
     * Replaced in the constructor by a prefix that carries the upper-cased channel; for example,
     * channel "inet" gives "TThreadPoolServiceRouter: INET: ".
     */
    private String TAG = "TThreadPoolServiceRouter";
    private ServerTransport serverTransport_;
    private TaskExecutor transportBridgePool;
    private final RegistrarService registrar;
    /**
     * Read only after the accept loop ends normally; when true, serve() shuts the bridge pool down
     * before returning.
     */
    private boolean shutdownExecutor;
    /**
     * Written by stop() and start() from other threads while serve() polls it between accepts,
     * hence the atomic.
     */
    private final AtomicBoolean stopped_ = new AtomicBoolean();
    private final boolean isSecure;
    private final String channel;

    public TThreadPoolServiceRouter(ServerTransport serverTransport_, RegistrarService registrar, boolean isSecureChannel, TaskExecutor taskExecutor, String channel) {
        // A null channel is written as the text "null" instead of failing on toUpperCase.
        this.TAG = String.format("%s: %s: ", TAG, ((channel == null) ? "null" : channel.toUpperCase()));
        this.isSecure = isSecureChannel;
        this.shutdownExecutor = false;
        this.transportBridgePool = taskExecutor;
        this.registrar = registrar;
        this.serverTransport_ = serverTransport_;
        this.channel = channel;
    }

    /**
     * A transport may be replaced only when none is set or the router is stopped. A new router has
     * stopped_ false, so once it holds a transport, stop() must come before any swap.
     */
    public void setServerTransport(ServerTransport serverTransport_) {
        if ((this.serverTransport_ != null) && (!this.stopped_.get())) {
            throw new IllegalStateException("Cannot reset an active server transport for channel :" + this.channel + ". is secure? :" + this.isSecure);
        }
        this.serverTransport_ = serverTransport_;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public boolean isStopped() {
        return stopped_.get();
    }

    /**
     * Blocks until stop() is called or the transport fails for good. It throws
     * IllegalStateException when called stopped or without a transport, and wraps a listen failure
     * in TransportException. Every error exit interrupts the server transport first.
     */
    public void serve() throws TransportException {
        Transport client;
        RejectedExecutionException ree;
        if (this.stopped_.get() || this.serverTransport_ == null) {
            stopServerTransport();
            throw new IllegalStateException("Fail to serve the thread pool, stopped=" + stopped_.get() + ", serverTransport=" + serverTransport_);
        }
        try {
            this.serverTransport_.listen();
        } catch (TransportException bei1) {
            stopServerTransport();
            throw new TransportException("Error occurred during listening", bei1);
        }
        // One metric holder per serve() call, shared with every TransportConnection it spawns and
        // recorded again in each worker's finally.
        Log.LogHandler.MetricEventHolder weHolder = Log.createMetricEventHolder();
        int retries = 0;
        try {
            while (!this.stopped_.get()) {
                try {
                    client = this.serverTransport_.accept();
                } catch (WPTException wpte) {
                    Log.metric(weHolder, String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", wpte.getType(), this.channel), Log.LogHandler.Metrics.COUNTER, 1.0D);
                    Log.info(this.TAG, "Incoming connection exception. Code: " + wpte.getType() + " in " + this.channel + ": is secure? " + this.isSecure);
                    // Type 699 is logged at debug level only; every other WPTException type is
                    // logged as a warning.
                    if (wpte.getType() == 699) {
                        Log.debug(this.TAG, "Remote side closed prematurely. Ignoring exception.");
                    } else {
                        Log.warning(this.TAG, "Incoming exception failed: ", wpte);
                    }
                    continue;
                } catch (TransportException bei) {
                    Log.metric(weHolder, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", bei.getType(), this.channel), Log.LogHandler.Metrics.COUNTER, 1.0D);
                    // The counter is checked before the NOT_OPEN test. Five failures in a row are
                    // absorbed (retries goes 1..5), and the sixth consecutive failure throws,
                    // whatever its type.
                    if (retries == 5) {
                        stopServerTransport();
                        throw new TransportException("Threadpool router server transport reaches maximum retry", bei);
                    } else if (bei.getType() == TransportException.NOT_OPEN) {
                        Log.warning(this.TAG, "Server socket is not open, recover router and try again", bei);
                        stopServerTransport();
                        throw new TransportException("Threadpool router server transport is not open", bei);
                    } else {
                        retries++;
                        continue;
                    }
                }
                // Catches a stop() that arrived while accept() was blocked; the freshly accepted
                // client is closed instead of routed.
                if (this.stopped_.get()) {
                    if ((client != null) && (client.isOpen())) {
                        client.close();
                    }
                    // Stopped while accepting: leave without shutting down the executor
                    return;
                }
                // The setup timer starts here and is stopped by the worker once the bridges run
                // (or removed on failure), so it covers accept-to-bridge time. For a WhisperLink
                // client the name is the prefix plus the service package and channel; for any
                // other transport it is just the class simple name.
                String metricName = null;
                try {
                    metricName = generateMetricName(client, "SERVER_CONNECTION_SETUP_TIME_");
                    Log.metric(weHolder, metricName, Log.LogHandler.Metrics.START_TIMER, 0.0D);
                    Log.metric(weHolder, generateMetricName(client, "ROUTER_ACCEPT_"), Log.LogHandler.Metrics.COUNTER, 1.0D);
                    TransportConnection connection = new TransportConnection(client);
                    connection.setMetricEventHolder(weHolder);
                    ThreadUtils.runInWorker(this.TAG + generateTransportConnectionThreadName(client), connection);
                } catch (RejectedExecutionException e) {
                    ree = e;
                    Log.metric(weHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0D);
                    Log.metric(weHolder, null, Log.LogHandler.Metrics.RECORD, 0.0D);
                    Log.error(this.TAG, "Execution Rejected, this should not be possible if shutdowns are called correctly", ree);
                    if ((client instanceof TWhisperLinkTransport)) {
                        ((TWhisperLinkTransport) client).setResponseCode(504);
                    }
                    if ((client != null) && (client.isOpen())) {
                        client.close();
                    }
                }
                // Any accept that got past the exception handlers resets the counter, even if its
                // worker was rejected, so only consecutive transport failures reach the limit.
                retries = 0;
            }
        } catch (Exception e) {
            Log.warning(this.TAG, "Exception while Serving...", e);
            throw e;
        } finally {
            try {
                Log.metric(weHolder, null, Log.LogHandler.Metrics.RECORD, 0.0D);
            } catch (Exception e) {
                Log.error(this.TAG, "Metrics bug", e);
            }
        }
        if (this.shutdownExecutor) {
            this.transportBridgePool.shutDown(2000, 5000);
        }
        return;
    }

    /**
     * Interrupts rather than closes the transport, which is what unblocks a pending accept(); a
     * null transport is only logged.
     */
    private void stopServerTransport() {
        if (this.serverTransport_ != null) {
            Log.debug(this.TAG, "Server socket stopping :" + this.channel + ": is secure? :" + this.isSecure);
            this.serverTransport_.interrupt();
        } else {
            Log.debug(this.TAG, "Server socket null when stopping :" + this.channel + ": is secure? :" + this.isSecure);
        }
    }

    /**
     * compareAndSet makes only the first of several stop() calls interrupt the transport; later
     * calls just log.
     */
    public void stop() {
        if (this.stopped_.compareAndSet(false, true)) {
            Log.debug(this.TAG, "stop(), secure=" + this.isSecure);
            stopServerTransport();
        } else {
            Log.debug(this.TAG, "stop(), server socket already closed, secure=" + this.isSecure);
        }
    }

    /**
     * Only clears the flag; it neither reopens the transport nor restarts the loop, so serve()
     * must be called again.
     */
    public void start() {
        this.stopped_.compareAndSet(true, false);
    }

    public boolean hasTWhisperLinkTransport() {
        return this.serverTransport_ instanceof TWhisperLinkServerTransport;
    }

    /**
     * Returns null for a null transport. WhisperLink transports get prefix + package part of the
     * service id + "_" + channel; for example, prefix "ROUTER_ACCEPT_" and channel "inet" give
     * "ROUTER_ACCEPT_<package>_inet".
     */
    private static String generateMetricName(Transport target, String prefix) {
        String metricName;
        if (target == null) {
            metricName = null;
        } else if (!(target instanceof TWhisperLinkTransport)) {
            metricName = target.getClass().getSimpleName();
        } else {
            TWhisperLinkTransport whisperLinkTransport = (TWhisperLinkTransport) target;
            String handshake = whisperLinkTransport.getChannel();
            metricName = String.format("%s%s_%s", prefix, WhisperLinkUtil.extractPackageName(whisperLinkTransport.getServiceId()), handshake);
        }
        return metricName;
    }

    /**
     * Yields only a suffix such as "_ConnId=<id>", or "_ConnId=?" for non-WhisperLink transports;
     * serve() prepends the tag to form the worker thread name.
     */
    private static String generateTransportConnectionThreadName(Transport target) {
        String suffix;
        if ((target instanceof TWhisperLinkTransport)) {
            suffix = "_ConnId=" + ((TWhisperLinkTransport) target).getConnectionIdentifier();
        } else {
            suffix = "_ConnId=" + "?";
        }
        return suffix;
    }

    /**
     * Copies bytes one way, from in_ to out_, until a read yields no data or throws.
     * executeConnection pairs two of these, one per direction, over the same two transports.
     */
    private static class TransportBridge
            implements Runnable {
        private static final String TAG = "TThreadPoolServiceRouter.TransportBridge";
        private final Transport in_;
        private final Transport out_;
        private final String ident_;
        private final String metricName;
        private final Log.LogHandler.MetricEventHolder MetricEventHolder;

        public TransportBridge(Transport in, Transport out, String ident) {
            this.in_ = in;
            this.out_ = out;
            this.ident_ = ident;
            // The name derives from the source transport, so the bridge reading from the service
            // side gets a class-name metric instead of the prefixed one.
            this.metricName = TThreadPoolServiceRouter.generateMetricName(in, "SERVER_METHOD_CALL_PROCESSING_TIME_");
            this.MetricEventHolder = Log.createMetricEventHolder();
        }

        @Override
        public void run() {
            Log.debug(TAG, "Starting bridge " + this.ident_ + ", in=" + this.in_ + ", out_=" + this.out_);
            // With either end missing it returns without closing anything or recording metrics.
            if ((this.in_ == null) || (this.out_ == null)) {
                return;
            }
            try {
                byte[] buf = new byte[4096];
                int i;
                // A read result of zero or less ends the copy; each chunk of up to 4096 bytes is
                // timed from before write to after flush.
                while ((i = this.in_.read(buf, 0, buf.length)) > 0) {
                    Log.metric(this.MetricEventHolder, this.metricName, Log.LogHandler.Metrics.START_TIMER, 0.0D);
                    this.out_.write(buf, 0, i);
                    this.out_.flush();
                    Log.metric(this.MetricEventHolder, this.metricName, Log.LogHandler.Metrics.STOP_TIMER, 0.0D);
                }
            } catch (TransportException bei) {
                // The timer started for the failing chunk is discarded so a partial transfer is
                // not recorded as a completed one.
                Log.metric(this.MetricEventHolder, this.metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0D);
                // End of file and not open are ordinary peer closes and are logged only at debug
                // level.
                if (bei.getType() == TransportException.END_OF_FILE) {
                    Log.debug(TAG, this.ident_ + " closed connection. EOF Reached. Message : " + bei.getMessage());
                } else if (bei.getType() == TransportException.NOT_OPEN) {
                    Log.debug(TAG, this.ident_ + " closed connection. Socket Not Open. Message : " + bei.getMessage());
                } else {
                    Log.error(TAG, "Transport error on " + this.ident_, bei);
                }
            } catch (Exception e) {
                Log.metric(this.MetricEventHolder, this.metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0D);
                Log.error(TAG, "Error occurred during processing of message in " + this.ident_ + " message:" + e.getMessage(), e);
            } finally {
                // Both ends are closed whatever ended the copy, so one direction finishing also
                // tears down the transports the opposite bridge uses.
                this.out_.close();
                this.in_.close();
                Log.metric(this.MetricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0D);
            }
        }
    }

    /**
     * Runs on a worker thread per accepted client and does the setup that could block: registrar
     * lookups, service start-up and opening the route, before handing data transfer to bridges.
     */
    class TransportConnection
            implements Runnable {
        private final Transport client;
        private Log.LogHandler.MetricEventHolder MetricEventHolder;

        public TransportConnection(Transport client) {
            this.MetricEventHolder = null;
            this.client = client;
        }

        public void setMetricEventHolder(Log.LogHandler.MetricEventHolder eventHolder) {
            this.MetricEventHolder = eventHolder;
        }

        @Override
        public void run() {
            // Same name serve() used to start the setup timer, so STOP_TIMER or REMOVE_TIMER here
            // acts on that timer in the shared holder.
            String metricName = TThreadPoolServiceRouter.generateMetricName(this.client, "SERVER_CONNECTION_SETUP_TIME_");
            Transport service = null;
            try {
                // Only WhisperLink transports carry the headers needed for routing; anything else
                // is closed through the outer catch.
                if (!(this.client instanceof TWhisperLinkTransport)) {
                    throw new TransportException("Wrong TTransport returned from server.  Does not implement TWhisperLinkTransport.");
                }
                TWhisperLinkTransport whisperTransport = (TWhisperLinkTransport) this.client;
                // The registrar learns of the remote device before any service check, so even
                // connections that are then rejected report the device.
                TThreadPoolServiceRouter.this.registrar.deviceFoundFromConnection(whisperTransport.getDeviceFromHeader(), whisperTransport.getServicesHash());
                String sid = whisperTransport.getServiceId();
                Log.info(TThreadPoolServiceRouter.this.TAG, String.format("Forwarding connection to Service: %s from Device: %s Connection Id: %s Channel: %s", sid, whisperTransport.getUUID(), whisperTransport.getConnectionIdentifier(), whisperTransport.getChannel()));
                // Failures here and in handleService or handleCallback sit outside the inner try,
                // so they are never retried and close the connection at once.
                Description description = validateServiceOrCallbackDescription(sid, whisperTransport);

                // A service gets up to two attempts; a callback gets one, because setting
                // isCallback ends the loop after its first pass. The description is fetched once
                // and reused on the retry.
                int chances = 2;
                Transport associatedTransport = null;
                boolean isCallback = false;

                boolean success = false;
                while ((chances > 0) && (!isCallback)) {
                    chances--;
                    int flags = description.getFlags();
                    if (WhisperLinkUtil.isCallback(description)) {
                        service = handleCallback(whisperTransport, sid, flags);
                        isCallback = true;
                    } else {
                        service = handleService(whisperTransport, sid, flags);
                        // The associated route is a second getInternalRoute for the same sid and
                        // flags, fetched only when the client carries an associated transport.
                        if (whisperTransport.hasAssociatedTransport()) {
                            associatedTransport = TThreadPoolServiceRouter.this.registrar.getInternalRoute(sid, flags);
                        }
                    }
                    try {
                        executeConnection(whisperTransport, service, associatedTransport);
                        // Runs only after all bridges were submitted; success is set only once
                        // this returns without throwing.
                        whisperTransport.checkAndWrite();
                        Log.metric(this.MetricEventHolder, metricName, Log.LogHandler.Metrics.STOP_TIMER, 0.0D);
                        success = true;
                        break;
                    } catch (WPTException wpte) {
                        Log.metric(this.MetricEventHolder, String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", wpte.getType(), TThreadPoolServiceRouter.this.channel), Log.LogHandler.Metrics.COUNTER, 1.0D);
                        Log.metric(this.MetricEventHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0D);
                        // Type 1002 maps to 503 and all other types to 500. A pool rejection in
                        // executeConnection raises type 1001, so it reaches the client as 500.
                        switch (wpte.getType()) {
                            case 1002:
                                whisperTransport.setResponseCode(503);
                                break;
                            default:
                                whisperTransport.setResponseCode(500);
                        }
                        throw wpte;
                    } catch (TransportException bei) {
                        Log.metric(this.MetricEventHolder, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", bei.getType(), TThreadPoolServiceRouter.this.channel), Log.LogHandler.Metrics.COUNTER, 1.0D);
                        Log.metric(this.MetricEventHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0D);
                        // Not open means the service endpoint could not be opened. The stale
                        // registration is dropped and the loop may try again. Any other transport
                        // error ends the connection with 500.
                        if (bei.getType() == TransportException.NOT_OPEN) {
                            Log.info(TThreadPoolServiceRouter.this.TAG, "Unable to connect to service, deregistering: " + description);

                            // Callbacks are dropped by sid, services by full description. For a
                            // service the next pass calls handleService again, which asks the
                            // registrar to start it anew.
                            if (WhisperLinkUtil.isCallback(description))
                                TThreadPoolServiceRouter.this.registrar.deregisterCallback(description.getSid());
                            else
                                TThreadPoolServiceRouter.this.registrar.deregisterService(description);
                        } else {
                            whisperTransport.setResponseCode(500);
                            throw bei;
                        }
                    }
                }

                // Traces: a service failing NOT_OPEN twice leaves chances at 0, and a callback
                // failing once leaves isCallback true; both end with 500 here.
                if ((!success) && ((chances == 0) || (isCallback))) {
                    whisperTransport.setResponseCode(500);
                    throw new TransportException("Can't connect to the service after retry, sid=" + sid);
                }
                return;
            } catch (Exception e) {
                // Any failure closes both the service route, if one was obtained, and the client;
                // response codes were set on the client before the throw.
                Log.info(TThreadPoolServiceRouter.this.TAG, "Connection received but execution failed", e);
                if (service != null) {
                    service.close();
                }
                if (this.client != null) {
                    this.client.close();
                }
            } finally {
                // Runs whether setup succeeded or failed, recording the holder shared with
                // serve().
                Log.metric(this.MetricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0D);
            }
        }

        /**
         * Waits up to LAUNCHER_WAIT_TIME for the registrar to start the service, then requires a
         * route; a missing route gives 404.
         */
        private Transport handleService(TWhisperLinkTransport whisperLinkTransport, String sid, int flags)
                throws InterruptedException, TransportException {
            TThreadPoolServiceRouter.this.registrar.startAndWait(sid, LAUNCHER_WAIT_TIME);

            Transport service = TThreadPoolServiceRouter.this.registrar.getInternalRoute(sid, flags);
            if (service == null) {
                Log.warning(TThreadPoolServiceRouter.this.TAG, "Service is null: " + sid);
                whisperLinkTransport.setResponseCode(404);
                throw new TransportException("No running service found for connection, sid=" + sid);
            }
            return service;
        }

        /**
         * Callbacks are not started; a missing route both deregisters the callback and answers
         * 404.
         */
        private Transport handleCallback(TWhisperLinkTransport whisperLinkTransport, String sid, int flags)
                throws TransportException {
            Transport transport = TThreadPoolServiceRouter.this.registrar.getInternalRoute(sid, flags);
            if (transport == null) {
                TThreadPoolServiceRouter.this.registrar.deregisterCallback(sid);
                whisperLinkTransport.setResponseCode(404);
                throw new TransportException("No running callback found for connection, sid=" + sid);
            }

            return transport;
        }

        /**
         * Checks run in order and the first failure sets the code. Unregistered sid gives 404.
         * Symmetric discovery from an unknown device gives 505. A local-only service gives 404. An
         * encryption mismatch gives 404. A direct connection the service forbids gives 506.
         */
        private Description validateServiceOrCallbackDescription(String sid, TWhisperLinkTransport whisperLinkTransport)
                throws TransportException {
            Description description = TThreadPoolServiceRouter.this.registrar.getServiceDescription(sid);
            if (description == null) {
                whisperLinkTransport.setResponseCode(404);
                throw new TransportException("No runnable service found for sid=" + sid);
            }
            ServiceInfo info = new ServiceInfo(description);
            String deviceUUID = whisperLinkTransport.getUUID();
            boolean requireSymmetricDiscoveryService = info.requireSymmetricDiscovery();
            Log.debug(TThreadPoolServiceRouter.this.TAG, "Service: " + info.getServiceId() + " requires symmetric discovery=" + requireSymmetricDiscoveryService);
            if ((requireSymmetricDiscoveryService) && (WhisperLinkUtil.getDevice(deviceUUID) == null)) {
                whisperLinkTransport.setResponseCode(505);
                throw new TransportException("Incoming connection is from unknown device=" + deviceUUID);
            }
            if (info.isLocalAccessLevel()) {
                whisperLinkTransport.setResponseCode(404);
                throw new TransportException("Local service " + sid + " can't be executed from remote device!");
            }
            // The comparison goes both ways: a service not needing encryption is also refused on a
            // secure router, not just the reverse.
            if (info.requireExternalEncryption() != TThreadPoolServiceRouter.this.isSecure) {
                whisperLinkTransport.setResponseCode(404);
                throw new TransportException("This service requires a secure connection.");
            }
            if ((whisperLinkTransport.isDirectAppConnectionRequested()) && (!WhisperLinkUtil.serviceAllowsDirectConnection(description.flags))) {
                whisperLinkTransport.setResponseCode(506);
                throw new TransportException("Service does not allow direct application connection");
            }
            return description;
        }

        /**
         * Connection headers go to a WhisperLink service before open(), and response headers go
         * back to the client after it, so the client sees headers only once the service is
         * reachable.
         */
        private void executeConnection(TWhisperLinkTransport whisperLinkTransport, Transport service, Transport associatedTransport) throws TransportException {
            if ((service instanceof TWhisperLinkTransport)) {
              ((TWhisperLinkTransport)service).writeConnectionHeaders(whisperLinkTransport);
            }

            // A NOT_OPEN failure here is the case run() treats as a stale registration and
            // retries.
            service.open();
            if ((service instanceof TWhisperLinkTransport)) {
              whisperLinkTransport.writeResponseHeaders((TWhisperLinkTransport)service);
            }
            try
            {
              TransportBridge fromExternalBridge = new TransportBridge(whisperLinkTransport, service, "External->Service Connection Id: " + whisperLinkTransport.getConnectionIdentifier());
              TransportBridge fromServiceBridge = new TransportBridge(service, whisperLinkTransport, "Service->External Connection Id: " + whisperLinkTransport.getConnectionIdentifier());
              if ((associatedTransport != null) && (whisperLinkTransport.hasAssociatedTransport())) {
                // The associated route is opened before any bridge is submitted, so its failure
                // leaves no bridges running.
                associatedTransport.open();
              }
              TThreadPoolServiceRouter.this.transportBridgePool.execute("Ext-Svc:" + whisperLinkTransport.getConnectionIdentifier(), fromExternalBridge);
              TThreadPoolServiceRouter.this.transportBridgePool.execute("Svc-Ext:" + whisperLinkTransport.getConnectionIdentifier(), fromServiceBridge);
              // The associated channel gets a single bridge, from the client's associated
              // transport toward the service, with no return direction.
              if ((associatedTransport != null) && (whisperLinkTransport.hasAssociatedTransport())) {
                TransportBridge fromAssociatedExternalBridge = new TransportBridge(whisperLinkTransport.getAssociatedTransport(), associatedTransport, "External(Associated)->Service");
                TThreadPoolServiceRouter.this.transportBridgePool.execute("Assoc-Svc:" + whisperLinkTransport.getConnectionIdentifier(), fromAssociatedExternalBridge);
              }
            }
            catch (RejectedExecutionException e)
            {
              Log.error(TThreadPoolServiceRouter.this.TAG, "Transport bridge thread pool full. Connection Id: " + whisperLinkTransport.getConnectionIdentifier() + " Cannot execute connection :" + e.getMessage());
              // A full pool becomes a WPTException so run() answers the client instead of leaving
              // the connection half-bridged.
              throw new WPTException(1001);
            }
        }
    }
}
