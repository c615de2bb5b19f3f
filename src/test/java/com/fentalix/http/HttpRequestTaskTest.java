/*
 * Runs HttpRequestTask against a local HttpServer whose /echo handler records the method and
 * X-Test header and replies with the method and the request body. run builds the parameter map the
 * task reads (url, a header entry and an optional body), runs the task on the calling thread and
 * returns what the callback received. The expected strings show the callback gets the status, a
 * newline, the body and a newline, and that a body in the map turns the GET into a POST.
 */
package com.fentalix.http;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpRequestTaskTest {

    private HttpServer server;
    private final StringBuilder seen = new StringBuilder();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which run reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[256];
                // Reads until end of stream, which read reports as -1.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            seen.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestHeaders().getFirst("X-Test"));
            byte[] reply = (exchange.getRequestMethod() + ":" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // Sends the exact length so the client can read the whole reply.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String run(String body) {
        Map<String, String> params = new HashMap<>();
        params.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
        params.put("X-Test", "yes");
        if (body != null) params.put("body", body);
        StringBuilder result = new StringBuilder();
        new HttpRequestTask(params, result::append).run();
        // The task must empty the map it was given, and this holds it to that.
        assertTrue("the task releases its map", params.isEmpty());
        return result.toString();
    }

    @Test
    public void getAndPostHandTheResponseToTheCallback() {
        assertEquals("200\nGET:\n", run(null));
        assertEquals("200\nPOST:a=1\n", run("a=1"));
        // seen accumulates over both requests with no separator, so it also fixes their order.
        assertEquals("GET yesPOST yes", seen.toString());
    }

    @Test
    public void unreachableServerSkipsTheCallback() {
        // With nothing listening at the port, the task cannot connect and never calls back, which
        // leaves the result empty.
        server.stop(0);
        assertEquals("", run(null));
    }
}
