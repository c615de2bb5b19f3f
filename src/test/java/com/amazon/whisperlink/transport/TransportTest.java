/*
 * Hosts a recording SimplePlayer service in a WPServer and calls it by several paths. These are a
 * Connection over the in-memory channel, a Connection routed over TCP to this device posing as
 * another, raw sockets that fail the handshake, and clients made by a ServiceEndpoint. The static
 * calls list is shared with the recorder, so a test confirms that a call arrived by finding its
 * method name there. TestPlatform.start runs before every test, but the service is hosted only on
 * the first, and stopPlayer stops that one server after all tests.
 */
package com.amazon.whisperlink.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.TestPlatform;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.impl.EndpointConnection;
import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.memory.TWpMemoryChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.ServerTransport;
import unnamed.SocketTransport;
import unnamed.Transport;
import unnamed.TransportException;

/** Calls to a WPServer-hosted service through the WhisperLink transports, in memory and over TCP loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransportTest {
    /**
     * Static, so it collects the method names the hosted service received across every test in the
     * class, not just the current one.
     */
    private static final List<String> calls = TestPlatform.calls();
    private static TestPlatform.Hosted player;
    private static WPServer server;

    @Before
    public void hostPlayer() throws Exception {
        TestPlatform.start();
        // JUnit builds a new instance per test while server is static, so this guard hosts the
        // service once and later tests reuse it.
        if (server != null) {
            return;
        }
        // The recorder answers getVolume with 0.25, the value the call tests assert.
        SimplePlayer.Iface impl = TestPlatform.recorder(SimplePlayer.Iface.class, calls, 0.25d);
        player = new TestPlatform.Hosted("test.transport.player", impl, new SimplePlayer.Processor<SimplePlayer.Iface>(impl));
        server = TestPlatform.host(player);
    }

    @AfterClass
    public static void stopPlayer() {
        // Stops the single server that every test in the class shared.
        server.stop();
    }

    /** This device under another uuid, so connections take its inet route instead of the memory channel. */
    private static Device loopbackPeer() {
        Device peer = WhisperLinkUtil.getLocalDevice(false);
        peer.setUuid("loopback-peer");
        return peer;
    }

    @Test
    public void callOverMemoryChannel() {
        Connection<SimplePlayer.Iface, SimplePlayer.Client> conn = new Connection<SimplePlayer.Iface, SimplePlayer.Client>(
                player.description, new SimplePlayer.Client.Factory());
        try {
            // Given only a description, the connection goes to the local device, and the channel
            // it reports using must be the memory one.
            assertEquals(0.25d, conn.connect().getVolume(), 0);
            assertEquals("memory", conn.getChannel());
        } finally {
            // Closing in finally releases the channel even when an assertion fails.
            conn.close();
        }
    }

    /**
     * A service listening again under its name keeps its connections when the older listener
     * closes; a read that timed out leaves the bytes that come later to the next read.
     */
    @Test
    public void memoryChannelKeepsTheNewestListenerAndLateBytes() throws Exception {
        TWpMemoryChannelFactory memory = new TWpMemoryChannelFactory();
        // Two server transports are made under the same name, so the second listen replaces the
        // first as the target for new clients.
        ServerTransport older = memory.getServerTransport("test.memory.pipe", 200);
        older.listen();
        ServerTransport newer = memory.getServerTransport("test.memory.pipe", 200);
        newer.listen();
        // Closing the older listener must not remove the name, or the client's open below would
        // find no listener.
        older.close();
        Transport client = memory.getTransport("test.memory.pipe", 200);
        client.open();
        Transport peer = newer.accept();
        try {
            // Nothing has been written yet, so this read must end in a TransportException once it
            // times out rather than block forever.
            peer.read(new byte[1], 0, 1);
            fail("read before anything was written");
        } catch (TransportException e) {
            // timed out
        }
        client.write(new byte[] {7}, 0, 1);
        Thread.sleep(1500); // a pipe read still pending from the timed-out call would wake and take it
        byte[] read = new byte[1];
        // The byte must reach this later read; had the timed-out read consumed it, this read would
        // not return it.
        assertEquals(1, peer.read(read, 0, 1));
        assertEquals(7, read[0]);
        client.close();
        peer.close();
        newer.close();
    }

    @Test
    public void callOverTcpLoopbackThroughTheRouter() {
        Device peer = loopbackPeer();
        // Confirms that the peer's inet route points at loopback before the test relies on it.
        assertEquals("127.0.0.1", peer.getRoutes().get("inet").getIpv4());
        Connection<SimplePlayer.Iface, SimplePlayer.Client> conn = new Connection<SimplePlayer.Iface, SimplePlayer.Client>(
                peer, player.description, new SimplePlayer.Client.Factory());
        try {
            // connect("inet") forces the TCP route; pause returns nothing, so the recorder's list
            // is the only evidence that the call arrived.
            conn.connect("inet").pause();
            assertTrue(calls.contains("pause"));
        } finally {
            conn.close();
        }
    }

    @Test
    public void refusedHandshakes() {
        Route inet = loopbackPeer().getRoutes().get("inet");
        // A header that isn't a WhisperLink request: the server answers 400 and closes.
        SocketTransport raw = new SocketTransport("127.0.0.1", inet.getUnsecurePort(), 5000, 5000);
        raw.open();
        raw.write("GET / HTTP/1.0\r\n\r\n".getBytes());
        raw.flush();
        // Reads the status line with the transport's own response-header reader rather than
        // parsing the socket bytes by hand.
        String status = new TWhisperLinkHTTPResponseHeaderProtocol(raw).readString();
        assertTrue(status, status.startsWith("HTTP/1.0 400"));
        raw.close();
        // A request without the service id header: the server refuses it (401), the client's open fails with 1005.
        TWhisperLinkTransport client = new TWhisperLinkTransport(new SocketTransport("127.0.0.1", inet.getUnsecurePort(), 5000, 5000),
                null, new Description(), WhisperLinkUtil.getLocalDevice(true), null, "inet", null, null, 0, null, null, null);
        // The empty Description gives the request no service id, which is what the server refuses.
        try {
            client.open();
            fail("opened without a service id");
        } catch (WPTException e) {
            assertEquals(1005, e.getType());
        }
        // Closes the client even though its open failed.
        client.close();
    }

    @Test
    public void connectionV2ClientThroughServiceEndpoint() throws Exception {
        // The endpoint targets the hosted service's description on the full local device.
        ServiceEndpoint endpoint = new ServiceEndpointImpl.Builder().fromDescription(player.description)
                .fromDevice(WhisperLinkUtil.getLocalDevice(true)).build();
        SimplePlayer.Iface client = endpoint.createClient(SimplePlayer.Iface.class);
        assertEquals(0.25d, client.getVolume(), 0);
        client.stop();
        assertTrue(calls.contains("stop"));
        // The client is handed back and not used after this.
        endpoint.releaseClientResources(client);
        // With an idle timeout, the ConnectionManager closes the unused connection.
        ConnectionManager.getInstance().start();
        // The option value is passed as a string; the 2500 ms sleep below leaves the idle timeout
        // ample time to close the connection before the next call.
        SimplePlayer.Iface idle = endpoint.createClient(SimplePlayer.Iface.class,
                Collections.singletonMap(EndpointConnection.OPTION_IDLE_TIMEOUT, "100"));
        Thread.sleep(2500);
        try {
            idle.getVolume();
            fail("idle connection still open");
        } catch (TransportException e) {
            // NOT_OPEN shows that the transport was closed under the client, rather than the call
            // failing for some other reason.
            assertEquals(TransportException.NOT_OPEN, e.getType());
        }
    }
}
