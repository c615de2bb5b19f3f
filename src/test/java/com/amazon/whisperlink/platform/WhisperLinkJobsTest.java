/*
 * Exercises the platform's jobs end to end on the in-process platform that TestPlatform binds
 * before each test: system services in the registrar, sleep and wake of the inet listener, hosting
 * and removing services with registrar callbacks, the lifecycle listener, discovery of a remote
 * device over loopback, property publishing, hash-based service lookup and route building. All
 * tests share the one bound platform, so what one test registers may still be visible in the next;
 * each test uses its own sids and device uuids. Outcomes that arrive asynchronously are polled
 * with await or a blocking queue. Hosted callbacks and the fake peer run on their own threads and
 * record into lists from TestPlatform.calls.
 */
package com.amazon.whisperlink.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.TestPlatform;
import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.JmdnsServiceListener;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.event.PropertyPublisherUtil;
import com.amazon.whisperlink.services.event.PropertySubscriberUtil;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.LifecycleListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.Processor;
import unnamed.Protocol;
import unnamed.SocketServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

/** The WhisperLink jobs, each from its entry, on the in-process platform. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WhisperLinkJobsTest {
    private PlatformCoreManager platform;

    @Before
    public void bind() throws Exception {
        // start binds only for the first test and just waits after that, so the platform and its
        // registrations persist across tests.
        platform = TestPlatform.start();
    }

    /** Waits up to 10 s for the condition. */
    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 200 tries 50 ms apart make the 10 s; the condition is checked once more after the loop,
        // so the assertion sees its final value even if it became true during the last sleep.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    private static Registrar.Iface registrar() {
        // Fetches a registrar client through a new connection from WhisperLinkUtil on each call.
        return WhisperLinkUtil.getRegistrarConnection().getClient();
    }

    /**
     * Linear scan by sid; an empty list gives false.
     */
    private static boolean hasSid(List<Description> services, String sid) {
        for (Description d : services) {
            if (sid.equals(d.getSid())) {
                return true;
            }
        }
        return false;
    }

    /** Bind started the platform; its system services are registered, the local-only ones not public. */
    @Test
    public void bindStartsPlatformWithSystemServices() {
        List<Description> local = registrar().getLocalRegisteredServices();
        assertTrue(hasSid(local, "amzn.dmgr"));
        assertTrue(hasSid(local, "amzn.wpen.sub"));
        assertFalse(hasSid(local, "amzn.wpen.brok"));
        // The UUID that WhisperLinkUtil reports must match the one on the local Device object.
        assertEquals(WhisperLinkUtil.getLocalDeviceUUID(), WhisperLinkUtil.getLocalDevice(true).getUuid());
    }

    /** Sleep closes the inet listener; waking up listens again on a fresh port. */
    @Test
    public void sleepAndWakeUp() throws Exception {
        // The port is recorded before sleeping so the wake check can require a different one.
        int before = WhisperLinkUtil.getLocalDevice(false).getRoutes().get("inet").getUnsecurePort();
        platform.sleep();
        // Polled because closing may lag behind sleep; a refused TCP connect counts as closed.
        await("inet listener closed", () -> !connectable(before));
        platform.wakeUp();
        // The route is read again on each poll because waking publishes a new port; requiring it
        // to differ from before tells a real restart apart from the old socket.
        await("inet listener back", () -> {
            Route r = WhisperLinkUtil.getLocalDevice(false).getRoutes().get("inet");
            return r.getUnsecurePort() != before && connectable(r.getUnsecurePort());
        });
    }

    private static boolean connectable(int port) {
        // A successful loopback connect is the only sign that a socket is listening;
        // try-with-resources closes the probe at once.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** A service a WPServer hosts is found through the registrar and its callback until the server stops. */
    @Test
    public void hostedServiceFoundUntilStopped() throws Exception {
        // The callback is hosted and added as a registrar listener before the player is hosted, so
        // the player's serviceAdded event can be seen.
        RegistrarEvents events = new RegistrarEvents();
        WPServer callbacks = TestPlatform.host(events);
        registrar().addRegistrarListener(events.getRegisteredCallback());
        SimplePlayer.Iface impl = TestPlatform.recorder(SimplePlayer.Iface.class, TestPlatform.calls(), null);
        WPServer server = TestPlatform.host(new TestPlatform.Hosted("test.jobs.player", impl, new SimplePlayer.Processor<SimplePlayer.Iface>(impl)));
        String local = WhisperLinkUtil.getLocalDeviceUUID();
        DescriptionFilter filter = new DescriptionFilter("test.jobs.player", WhisperLinkUtil.getLocalDevice(true));
        // Asserted without polling, so the test expects the service to be registered by the time
        // host returns.
        assertEquals("test.jobs.player", WhisperLinkUtil.quickDescriptionLookup(filter).getSid());
        assertEquals(local, registrar().getKnownDevices(new SimpleFilter.ServiceIdFilter("test.jobs.player")).get(0).getUuid());
        // Callback delivery is asynchronous, so it is polled; each event string is sid@uuid, as
        // RegistrarEvents writes it.
        await("callback told of the added service", () -> events.events.contains("added test.jobs.player@" + local));
        server.stop();
        // The lookup must return null right after stop, while the removal callback is polled
        // below.
        assertEquals(null, WhisperLinkUtil.quickDescriptionLookup(filter));
        await("callback told of the removed service", () -> events.events.contains("removed test.jobs.player@" + local));
        // The callback server is stopped last so it keeps listening until the removal event
        // arrives.
        callbacks.stop();
    }

    /**
     * A WhisperPlay lifecycle listener is told the SDK is ready; once the last listener is
     * removed it shuts down, and a listener added after that is told it is ready again.
     */
    @Test
    public void whisperPlayBecomesReadyAgainAfterShutDown() throws Exception {
        // A blocking queue lets each poll wait up to 10 s for the next lifecycle event, in order.
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        LifecycleListener listener = new LifecycleListener() {
            public void onCreate() {
            }

            public void onReady() {
                events.add("ready");
            }

            public void onNotReady() {
            }

            public void onDestroy(Exception cause) {
                events.add("destroyed");
            }
        };
        WhisperPlayImpl whisperPlay = WhisperPlayImpl.getInstance();
        // A zero teardown delay is set so that removing the last listener leads to onDestroy
        // within the poll window.
        whisperPlay.setTearDownDelay(0);
        whisperPlay.addListener(RuntimeEnvironment.getApplication(), listener);
        // Each poll takes the next event, so the sequence must be ready, destroyed, ready; a
        // missing event gives null and fails.
        assertEquals("ready", events.poll(10, TimeUnit.SECONDS));
        assertTrue(whisperPlay.isReady());
        whisperPlay.removeListener(listener);
        assertEquals("destroyed", events.poll(10, TimeUnit.SECONDS));
        Thread.sleep(500); // the platform's unbind runs on its worker
        whisperPlay.addListener(RuntimeEnvironment.getApplication(), listener);
        assertEquals("ready", events.poll(10, TimeUnit.SECONDS));
        // Removed again so no listener of this test stays registered for later tests.
        whisperPlay.removeListener(listener);
    }

    /** The app's registrar callback, hosted by a WPServer. */
    public static class RegistrarEvents extends WPCallback implements RegistrarCb.Iface {
        /**
         * Appended from the callback server's threads while the test polls it, hence the list from
         * calls.
         */
        final List<String> events = TestPlatform.calls();

        public Description getDescription() {
            return new Description("test.cb", null, AccessLevel.LOCAL.getValue(), 0, 0, (short) 1);
        }

        public Processor createProcessor() {
            // Builds a RegistrarCb processor over this object, so registrar callbacks land in
            // serviceAdded and serviceRemoved below.
            return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
        }

        public void serviceAdded(Device device, Description service, String explorerId) {
            // Entries take the form added sid@uuid, the strings the tests poll for.
            events.add("added " + service.getSid() + "@" + device.getUuid());
        }

        public void serviceRemoved(Device device, Description service, String explorerId) {
            events.add("removed " + service.getSid() + "@" + device.getUuid());
        }

        public void discoveryComplete(String explorerId) {
        }

        public void searchComplete(String explorerId) {
        }
    }

    /**
     * Another device (its DeviceManager on TCP loopback) is resolved by the mDNS
     * explorer's listener, which exchanges services with it; the registrar lists it and tells the
     * hosted callback; once it stops answering, a connectivity check reports it lost.
     */
    @Test
    public void remoteDeviceFoundThenVerifiedLost() throws Exception {
        RegistrarEvents events = new RegistrarEvents();
        WPServer callbacks = TestPlatform.host(events);
        registrar().addRegistrarListener(events.getRegisteredCallback());
        // Port 0 lets the OS pick a free port; the remote's inet route is then filled in from the
        // port actually bound.
        SocketServerTransport socket = new SocketServerTransport("127.0.0.1", 0);
        Device remote = new Device();
        remote.setUuid("remote-1");
        remote.setFriendlyName("Remote");
        remote.setRoutes(new HashMap<String, Route>(Collections.singletonMap("inet",
                RouteUtil.createRoute(null, "127.0.0.1"))));
        remote.getRoutes().get("inet").setUnsecurePort(socket.getServerSocket().getLocalPort());
        remote.getRoutes().get("inet").setSecurePort(socket.getServerSocket().getLocalPort() + 1); // announced; mDNS records need one
        List<String> calls = TestPlatform.calls();
        List<Description> services = Arrays.asList(new Description("test.remote.svc", "svc", AccessLevel.ALL.getValue(), 0, 0, (short) 1));
        // The fake DeviceManager answers every call with the remote device and its one service,
        // and logs each method name in calls.
        DeviceManager.Iface dm = TestPlatform.recorder(DeviceManager.Iface.class, calls, new DeviceServices(remote, services));
        // The peer serves that DeviceManager over the socket on its own thread, so the platform's
        // service exchange reaches dm.
        Thread peer = servePeer(new TWhisperLinkServerTransport(socket, "inet"), new DeviceManager.Processor<DeviceManager.Iface>(dm));
        try {
            // The peer's announcement as jmdns hands it over once resolved (built as ThreadSafeJmdnsManager announces).
            String name = AndroidMdnsUtil.compileAvahiServiceName("amzn.dmgr", "remote-1", DiscoveryStore.getSnapshotHash(services), 1);
            ServiceInfo info = ServiceInfo.create("_amzn-wplay._tcp.local.", name, null, socket.getServerSocket().getLocalPort(), 0, 0,
                    AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp", null, remote, WhisperLinkUtil.getDeviceManagerServiceDescription()));
            // addAddress is reached by reflection and made accessible so the info carries the
            // loopback address a resolved service would have.
            java.lang.reflect.Method addAddress = info.getClass().getDeclaredMethod("addAddress", java.net.Inet4Address.class);
            addAddress.setAccessible(true);
            addAddress.invoke(info, java.net.InetAddress.getByName("127.0.0.1"));
            // The listener is built directly on the mdns explorer and the discovery manager and
            // handed a made-up resolution event, so no multicast traffic takes part.
            new JmdnsServiceListener(platform.getExplorer("mdns"), null, platform.getRegistrar().getDiscoveryManager())
                    .serviceResolved(new ServiceEvent(info) {
                        public JmDNS getDNS() {
                            return null;
                        }

                        public String getType() {
                            return info.getType();
                        }

                        public String getName() {
                            return info.getName();
                        }

                        public ServiceInfo getInfo() {
                            return info;
                        }

                        public ServiceEvent clone() {
                            return this;
                        }
                    });
            await("callback told of the added service", () -> events.events.contains("added test.remote.svc@remote-1"));
            // Exactly one call reached the peer, the service exchange, and nothing else.
            assertEquals(Arrays.asList("exchangeDeviceServices"), calls);
            assertTrue(hasSid(registrar().getServicesByDevice(remote), "test.remote.svc"));

            // Closing the server socket ends servePeer's accept loop; join waits up to 5 s for its
            // thread to exit.
            socket.close();
            peer.join(5000);
            // With the peer gone, the connectivity check cannot reach it and the platform drops
            // the device, which the removal callback and a null getDevice confirm.
            WhisperLinkUtil.verifyConnectivity(Arrays.asList(remote));
            await("callback told of the lost service", () -> events.events.contains("removed test.remote.svc@remote-1"));
            assertEquals(null, WhisperLinkUtil.getDevice("remote-1"));
        } finally {
            // Closed again here so a failure before the first close still releases the port.
            socket.close();
            callbacks.stop();
        }
    }

    /** Accepts WhisperLink connections, answers 200 and runs their calls on the processor, until the server transport closes. */
    private static Thread servePeer(final TWhisperLinkServerTransport server, final Processor processor) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Transport client = server.accept();
                    ((TWhisperLinkTransport) client).checkAndWrite();
                    Protocol p = ((TWhisperLinkTransport) client).getClientProtocol();
                    try {
                        // process returns true while calls keep coming; a transport failure on
                        // this connection closes it and the loop goes back to accept the next one.
                        while (processor.process(p, p)) {
                        }
                    } catch (TransportException e) {
                        client.close();
                    }
                }
            } catch (TransportException closed) {
                // the server transport was closed
            }
        });
        // A daemon thread, so a peer still blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** A published property reaches a subscriber with its latest value. */
    @Test
    public void publishedPropertyReachesSubscriber() {
        // The publisher is only a Description, not a hosted service; its properties are registered
        // under it directly.
        Description publisher = new Description("test.publisher", null, AccessLevel.ALL.getValue(), 0, 0, (short) 1);
        PropertyPublisherUtil.registerProperties(publisher, Arrays.asList(new Property("volume", "1")));
        // The change from 1 to 7 happens before subscribing, so the reply must carry 7, not the
        // registered 1.
        PropertyPublisherUtil.propertiesChanged(publisher, Arrays.asList(new Property("volume", "7")));
        Device local = WhisperLinkUtil.getLocalDevice(true);
        // The subscriber is given as a callback on the local device, and the reply's
        // subscriptionId is what the renewal below uses.
        SubscriptionReply reply = PropertySubscriberUtil.subscribe(
                new com.amazon.whisperlink.service.DeviceCallback(local, new Description("test.subscriber", null, 0, 0, 0, (short) 1)),
                local, publisher, Arrays.asList(new PropertySubscriptionInfo("volume")), false).getReply();
        assertEquals(SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED, reply.result);
        assertEquals(Arrays.asList(new Property("volume", "7")), reply.subscribedProperties);
        assertEquals(SubscriptionResult.RENEWED, PropertySubscriberUtil.renewSubscription(local, reply.subscriptionId).result);
    }

    /** A device announcing a services hash seen before is reported from the database, with no exchange. */
    @Test
    public void knownServicesHashNeedsNoExchange() {
        List<Description> services = Arrays.asList(new Description("test.hashed.svc", null, AccessLevel.ALL.getValue(), 0, 0, (short) 1));
        // The store is seeded under the key hash-1, which is also the device uuid below, and the
        // matching lookup returns that same string.
        DiscoveryStore.addToHashServiceMap("hash-1", services);
        Device device = new Device();
        device.setUuid("hash-1");
        device.setRoutes(new HashMap<String, Route>(Collections.singletonMap("inet", RouteUtil.createRoute(null, "127.0.0.1"))));
        DiscoveryManager discovery = platform.getRegistrar().getDiscoveryManager();
        // An announced hash the store has not seen gives null.
        assertEquals(null, DiscoveryUtil.servicesFoundWithHash(device, "unknown", discovery.getDiscoveryStore(), discovery, platform.getExplorer("mdns"), true));
        // The hash computed from the same list is recognised, and the service is then listed under
        // the device without contacting it; the device has no port to reach anyway.
        assertEquals("hash-1", DiscoveryUtil.servicesFoundWithHash(device, DiscoveryStore.getSnapshotHash(services),
                discovery.getDiscoveryStore(), discovery, platform.getExplorer("mdns"), true));
        assertTrue(hasSid(registrar().getServicesByDevice(device), "test.hashed.svc"));
    }

    /** A route is built from a hardware and an IP address; a bad IP address is dropped. */
    @Test
    public void routeFromAddresses() {
        // An IPv6 literal fills ipv6 and leaves ipv4 null.
        Route v6 = RouteUtil.createRoute("00:11:22:33:44:55", "::1");
        assertEquals("::1", v6.getIpv6());
        assertEquals(null, v6.getIpv4());
        // 999 is out of range for an IPv4 octet, so no route is built at all, rather than one with
        // a null address.
        assertEquals(null, RouteUtil.createRoute(null, "999.1.1.1"));
    }
}
