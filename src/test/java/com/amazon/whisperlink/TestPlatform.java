/*
 * Shared fixture for the WhisperLink tests: it binds the platform on the first call and blocks
 * until the platform reports it is connected, and it supplies helpers to host services and fake
 * their implementations. start keeps the listener and the latch in static fields, so later calls
 * skip binding and only wait on the same latch, which is already released. Hosted wraps any
 * implementation and its processor as a WPService, and host puts it on a started WPServer.
 * recorder builds dynamic proxies that append method names to a list from calls, which other
 * threads may append to while a test reads it.
 */
package com.amazon.whisperlink;

import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import unnamed.Processor;

/** The in-process platform the WhisperLink tests share (its inet channel on 127.0.0.1), and hosted test services. */
public final class TestPlatform {
    private TestPlatform() {
    }

    /**
     * Set on the first start and never cleared, so bind runs at most once; connected is the latch
     * that its onConnected releases.
     */
    private static WhisperLinkPlatformListener bound;
    private static CountDownLatch connected;

    /** Binds the platform (starting it when it isn't running) and waits for onConnected. */
    public static synchronized PlatformCoreManager start() throws InterruptedException {
        // Set before binding so the platform's inet channel uses the loopback address.
        System.setProperty("whisperlink.inet.host", "127.0.0.1");
        // Setting the wl.log system property routes Robolectric's captured log output to stdout.
        if (System.getProperty("wl.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        if (bound == null) {
            connected = new CountDownLatch(1);
            bound = new WhisperLinkPlatformListener() {
                public void onConnected() {
                    connected.countDown();
                }

                public void onDisconnected() {
                }

                public void onConnectFailed(int errorCode) {
                }

                public void onDisconnectFailed(int errorCode) {
                }
            };
            assertTrue(WhisperLinkPlatform.bind(RuntimeEnvironment.getApplication(), bound));
        }
        // On later calls the latch is already at zero, so await returns true at once; the 20 s
        // bound applies only to the first connection.
        assertTrue("platform connected", connected.await(20, TimeUnit.SECONDS));
        return PlatformCoreManager.getPlatform();
    }

    /** A service that all devices may call, with a processor over the given implementation. */
    public static class Hosted implements WPService {
        public final Description description;
        public final Object impl;
        private final Processor processor;

        public Hosted(String sid, Object impl, Processor processor) {
            // The sid is passed for both of the first two fields, and access level ALL lets any
            // device call the service.
            this.description = new Description(sid, sid, AccessLevel.ALL.getValue(), 0, 0, (short) 1);
            this.impl = impl;
            this.processor = processor;
        }

        public void register(Registrar.Iface registrar, List<String> channels) {
            registrar.registerService(description, channels);
        }

        public void initialize() {
        }

        public void onServerStart() {
        }

        public void onServerStop() {
        }

        public Description getDescription() {
            return description;
        }

        /**
         * Hands back the same processor on every call rather than building a new one.
         */
        public Processor createProcessor() {
            return processor;
        }

        public Object getProcessorImpl() {
            return impl;
        }

        public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
            return TransportPermission.DEFAULT;
        }

        public int getConnectionTimeout() {
            return 0;
        }

        public boolean isDataProvider() {
            return false;
        }
    }

    /** Starts a WPServer hosting the processors. */
    public static WPServer host(WPProcessor... processors) {
        // The server is already started when returned, so callers must stop it themselves.
        WPServer server = WhisperLinkUtil.createDefaultServer(processors);
        server.start();
        return server;
    }

    /** An implementation of iface that records each call's name in calls and answers with answer. */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(Class<T> iface, final List<String> calls, final Object answer) {
        // Object methods are answered here so equals, hashCode and toString never reach the call
        // list: equals compares identity, hashCode is always 0 and toString gives the interface
        // name.
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : iface.getName();
            }
            calls.add(m.getName());
            // Void methods get null, and every other method gets the same answer, so that answer
            // must fit each non-void return type the test calls; for example 0.5d serves
            // getVolume's double.
            return m.getReturnType() == void.class ? null : answer;
        });
    }

    /**
     * A CopyOnWriteArrayList, so server threads can append while the test iterates it.
     */
    public static List<String> calls() {
        return new CopyOnWriteArrayList<String>();
    }
}
