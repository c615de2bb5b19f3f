/*
 * Checks generated service clients against their processors with no network: serve joins two pipes
 * so that a client protocol's writes reach a server protocol, which a processor loop reads on a
 * daemon thread. handler builds an Iface proxy that logs each call with its arguments into calls
 * and replies from name/value pairs, throwing an answer that is a RuntimeException instead of
 * returning it. Each test compares client results with the canned answers and the logged calls
 * with the arguments sent, including a remote failure and a method the processor does not know.
 */
package com.amazon.whisperlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.ApplicationException;
import unnamed.BinaryProtocol;
import unnamed.Processor;
import unnamed.Protocol;
import unnamed.StreamTransport;
import unnamed.TransportException;

/** Service clients calling processors through the binary protocol over a pair of pipes. */
public class ServiceCallTest {
    /**
     * Entries are name[args] in call order, for example seek[1500].
     */
    private final List<String> calls = new ArrayList<String>();

    /** An Iface that records each call and answers from answers[method], or throws it. */
    @SuppressWarnings("unchecked")
    private <T> T handler(Class<T> iface, final Object... answers) {
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) -> {
            // args is null for methods with no arguments and is logged as []; deepToString prints
            // nested lists and arrays by content.
            calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
            // answers alternates method name and reply, so i steps by 2; the first matching name
            // wins, and an unmatched method gets null.
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(method.getName())) {
                    if (answers[i + 1] instanceof RuntimeException) {
                        // Thrown rather than returned so that the Iface method fails inside the
                        // processor.
                        throw (RuntimeException) answers[i + 1];
                    }
                    return answers[i + 1];
                }
            }
            return null;
        });
    }

    /** Serves processor on a thread; returns the client's protocol. */
    private static Protocol serve(final Processor processor) throws IOException {
        // Two pipes, one for each direction: the client writes toServer and reads toClient, and
        // the server does the reverse.
        PipedOutputStream toServer = new PipedOutputStream();
        PipedOutputStream toClient = new PipedOutputStream();
        final Protocol server = new BinaryProtocol(new StreamTransport(new PipedInputStream(toServer), toClient));
        Protocol client = new BinaryProtocol(new StreamTransport(new PipedInputStream(toClient), toServer));
        Thread t = new Thread(() -> {
            try {
                while (processor.process(server, server)) {
                    // next call
                }
            } catch (TransportException closed) {
                // client went away
            }
        });
        t.setDaemon(true);
        t.start();
        return client;
    }

    @Test
    public void registrarCallCarriesArgumentsAndResult() throws Exception {
        Device tv = StructSerializationTest.device("tv");
        DeviceCallback cb = new DeviceCallback(tv, StructSerializationTest.description("cb"));
        // The answers pair getKnownDevices with [tv] and registerCallback with cb.
        Registrar.Iface impl = handler(Registrar.Iface.class, "getKnownDevices", Arrays.asList(tv), "registerCallback", cb);
        Registrar.Client client = new Registrar.Client.Factory().getClient(serve(new Registrar.Processor<Registrar.Iface>(impl)));

        assertEquals(Arrays.asList(tv), client.getKnownDevices(new DescriptionFilter("amzn.thin.pl", null)));
        assertEquals(cb, client.registerCallback("app", "inet", 2, (short) 3));
        // search has no answer pair, so the proxy returns null for it.
        client.search(null, Arrays.asList("mdns", "bt"));

        // The logged form is the filter's toString, so changing that format breaks this
        // expectation.
        assertEquals("getKnownDevices[DescriptionFilter(sid:amzn.thin.pl, device:null, unavailable:false)]", calls.get(0));
        assertEquals("registerCallback[app, inet, 2, 3]", calls.get(1));
        assertEquals("search[null, [mdns, bt]]", calls.get(2));
    }

    @Test
    public void simplePlayerCallReturnsResultOrRemoteFailure() throws Exception {
        // setMediaSource's answer is an exception that the proxy throws rather than returns.
        SimplePlayer.Iface impl = handler(SimplePlayer.Iface.class, "getStatus", new SimplePlayerStatus(SimplePlayerStatus.PLAYING),
                "getPosition", 42000L, "isMute", true, "getVolume", 0.5, "setMediaSource", new WPTException(1006, "unsupported media"));
        SimplePlayer.Client player = new SimplePlayer.Client(serve(new SimplePlayer.Processor<SimplePlayer.Iface>(impl)));

        assertEquals(SimplePlayerStatus.PLAYING, player.getStatus().state);
        assertEquals(42000L, player.getPosition());
        assertTrue(player.isMute());
        player.seek(1500L);
        try {
            player.setMediaSource("http://host/a.mp4", null, true);
            fail("the player's failure was not reported");
        } catch (ApplicationException e) {
            assertEquals(ApplicationException.INTERNAL_ERROR, e.getType());
            assertTrue(e.getMessage(), e.getMessage().contains("unsupported media"));
        }
        // the connection stays usable after a failed call
        assertEquals(0.5, player.getVolume(), 0.0);
        // Index 3 because getStatus, getPosition and isMute were logged first.
        assertEquals("seek[1500]", calls.get(3));
    }

    @Test
    public void unknownMethodIsRefusedAndConnectionStaysInStep() throws Exception {
        // A registrar processor is sent a player client's call; only getAppId has an answer.
        Protocol toRegistrar = serve(new Registrar.Processor<Registrar.Iface>(handler(Registrar.Iface.class, "getAppId", "com.app")));
        try {
            new SimplePlayer.Client(toRegistrar).seek(5L);
            fail("a registrar served a player call");
        } catch (ApplicationException e) {
            // UNKNOWN_METHOD comes back because the registrar processor has no seek.
            assertEquals(ApplicationException.UNKNOWN_METHOD, e.getType());
        }
        // The same protocol then serves a valid registrar call, which shows the rejected call's
        // bytes were fully consumed.
        assertEquals("com.app", new Registrar.Client(toRegistrar).getAppId("amzn.thin.pl"));
    }
}
