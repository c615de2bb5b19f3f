/*
 * Receives JmDNS service events and passes them to a JmdnsServiceManager, dropping null names and
 * names that contain the local device uuid. Added and removed events are handled on the calling
 * thread. A resolved event is first checked against the manager's records, then deduplicated
 * through a set of names currently being resolved, and finally processed on a worker thread by
 * ResolveServiceTask. The task removes its name from that set on every exit, so a later resolved
 * event for the same name can be processed again.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JmdnsServiceListener implements ServiceListener {
    private static final String RESOLVE_SERVICE_EXECUTOR_NAME = "ResolveService";
    private static final int RESOLVE_SERVICE_EXECUTOR_NUM_OF_THREADS = 5;
    private static final String TAG = "JmdnsServiceListener";
    @Concurrency.GuardedBy("resolvingServiceNamesLock")
    private Set<String> resolvingServiceNames;
    private JmdnsServiceManager serviceMgr;
    private Object resolvingServiceNamesLock;

    class ResolveServiceTask implements Runnable {
        final ServiceEvent serviceEvent;
        final String serviceName;

        ResolveServiceTask(ServiceEvent serviceEvent, String str) {
            this.serviceEvent = serviceEvent;
            this.serviceName = str;
        }

        public void run() {
            // Every exit removes the name: on success, on an Exception (logged, not rethrown) and
            // on any other Throwable (rethrown after removal); if a name stayed in the set, every
            // later resolved event for it would be dropped as a duplicate.
            try {
                JmdnsServiceListener.this.serviceMgr.processServiceResolved(this.serviceEvent);
                synchronized (JmdnsServiceListener.this.resolvingServiceNamesLock) {
                    Log.debug(JmdnsServiceListener.TAG,
                            String.format("==== Service resolved removed: %s", this.serviceName));
                    JmdnsServiceListener.this.resolvingServiceNames.remove(this.serviceName);
                }
            } catch (Exception e) {
                Log.warning(JmdnsServiceListener.TAG, "Failed resolving service", e);
                synchronized (JmdnsServiceListener.this.resolvingServiceNamesLock) {
                    Log.debug(JmdnsServiceListener.TAG,
                            String.format("==== Service resolved removed: %s", this.serviceName));
                    JmdnsServiceListener.this.resolvingServiceNames.remove(this.serviceName);
                }
            } catch (Throwable th) {
                synchronized (JmdnsServiceListener.this.resolvingServiceNamesLock) {
                    Log.debug(JmdnsServiceListener.TAG,
                            String.format("==== Service resolved removed: %s", this.serviceName));
                    JmdnsServiceListener.this.resolvingServiceNames.remove(this.serviceName);
                }
                throw th;
            }
        }
    }

    public JmdnsServiceListener(Explorer explorer, ThreadSafeJmdnsManager jmdns, DescriptionProvider descriptionProvider) {
        this.resolvingServiceNamesLock = new Object();
        // The synchronized wrapper alone would not make check-then-add atomic, so callers still
        // hold resolvingServiceNamesLock.
        this.resolvingServiceNames = Collections.synchronizedSet(new HashSet());
        this.serviceMgr = new JmdnsServiceManager(explorer, jmdns, descriptionProvider);
    }

    public void serviceAdded(ServiceEvent se) {
        String serviceName = se.getName();
        Log.debug(TAG, String.format("Service Added: Service Name: %s ", serviceName));
        if (shouldResolveService(serviceName)) {
            // Passes the service info's subtype so the manager can request resolution with the
            // same subtype.
            this.serviceMgr.processServiceAdded(se.getType(), serviceName, se.getInfo().getSubtype());
        }
    }

    public void serviceRemoved(ServiceEvent se) {
        String serviceName = se.getName();
        Log.debug(TAG, String.format("Service Removed: Service Name: %s Service Type:  %s",
                serviceName, se.getType()));
        if (shouldResolveService(serviceName)) {
            this.serviceMgr.processServiceRemoved(serviceName);
        }
    }

    public void serviceResolved(ServiceEvent se) {
        String serviceName = se.getName();
        Log.debug(TAG, String.format("Service Resolved: Service Name: %s Service Type:  %s",
                serviceName, se.getType()));
        if (shouldResolveService(serviceName)) {
            // Three cases: a known and completed record ends here; a known record that is not
            // completed continues; an unknown name gets a new NEED_CONNECT record and continues
            // only if that record could be created.
            if (this.serviceMgr.hasRecord(serviceName)) {
                if (this.serviceMgr.isServiceResolved(serviceName)) {
                    Log.debug(TAG, "Service already resolved");
                    return;
                }
            } else {
                Log.debug(TAG, "Service record not exists");
                if (!this.serviceMgr.processNewResolvedService(serviceName)) {
                    Log.debug(TAG, "Service cannot be added during resolved");
                    return;
                }
            }
            // Checking and adding under one lock ensures two simultaneous resolved events for one
            // name start only one task.
            synchronized (this.resolvingServiceNamesLock) {
                if (this.resolvingServiceNames.contains(serviceName)) {
                    Log.debug(TAG, String.format("==== Service resolved deduped: %s", serviceName));
                    return;
                }
                Log.debug(TAG, String.format("==== Service resolved added: %s", serviceName));
                this.resolvingServiceNames.add(serviceName);
            }
            ThreadUtils.runInWorker(TAG + "_svcResolved", new ResolveServiceTask(se, serviceName));
        }
    }

    /**
     * A task still running after this clear later removes its name from the emptied set, which has
     * no effect.
     */
    protected synchronized void clearDiscoveredCache() {
        this.serviceMgr.clearDiscoveredCache();
        synchronized (this.resolvingServiceNamesLock) {
            this.resolvingServiceNames.clear();
        }
    }

    private boolean shouldResolveService(String serviceName) {
        if (serviceName == null) {
            Log.debug(TAG, "Service name is null.");
            return false;
        } else if (serviceName.contains(WhisperLinkUtil.getLocalDeviceUUID())) {
            Log.debug(TAG, "Local device found, skip");
            return false;
        } else {
            return true;
        }
    }
}
