/*
 * Runs HttpClient against an in-process HTTP server bound to a free loopback port, with one
 * handler that records the request's Content-Type and body and replies "pong", one that answers
 * 404, and one that stalls for three seconds. Each post returns an integer id, and the test then
 * polls getPostResult through await until a result appears. Results are checked by reading private
 * fields through field. A fresh server is started before each test and stopped after it.
 */
package com.eldator.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String base;
    /**
     * Volatile because the echo handler writes these on a server executor thread while the test
     * thread reads them.
     */
    private volatile String receivedType;
    private volatile byte[] receivedBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            receivedBody = exchange.getRequestBody().readAllBytes();
            byte[] reply = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("gone".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so the sleeping handler does not hold
        // up the other requests posted in the same test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Built from the port actually bound, since port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postDeliversBodyAndReplyOnceById() throws Exception {
        HttpClient client = new HttpClient();
        byte[] data = {1, 2, 3};

        // A fresh client is expected to number its posts from 1, one higher per call.
        assertEquals(1, client.post(base + "/echo", data));
        assertEquals(2, client.post(base + "/echo", data));

        Object result = await(client, 1);
        assertEquals(0, field(result, "errorCode"));
        assertArrayEquals("pong".getBytes(StandardCharsets.UTF_8), (byte[]) field(result, "data"));
        assertArrayEquals(data, receivedBody);
        assertEquals("application/x-protobuf", receivedType);
        // A second read of the same id gives null, so each result is handed out only once.
        assertNull(client.getPostResult(1));
        // Waits for the second post too, so it finishes before the server is stopped.
        await(client, 2);
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        HttpClient client = new HttpClient();
        int closedPort;
        // Closing the socket frees its port with nothing listening, so a connection to it is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        int missing = client.post(base + "/missing", new byte[0]);
        int refused = client.post("http://127.0.0.1:" + closedPort + "/", new byte[0]);
        // The test expects this timeout to make the post to the three-second handler fail with an
        // error code rather than wait for its reply.
        client.setTimeout(1);
        int late = client.post(base + "/slow", new byte[0]);

        Object result = await(client, missing);
        // A 404 reply is expected to yield code 10404 with no data.
        assertEquals(10404, field(result, "errorCode"));
        assertNull(field(result, "data"));
        // The 404 reply's body is closed, so its connection goes back to the pool.
        assertEquals(1, ((OkHttpClient) field(client, "sharedClient")).connectionPool().idleConnectionCount());
        // A refused connection and a timeout are both expected to give the same code, 11002.
        assertEquals(11002, field(await(client, refused), "errorCode"));
        assertEquals(11002, field(await(client, late), "errorCode"));
    }

    /** Polls as the engine's frame loop does, letting the main looper deliver results. */
    private static Object await(HttpClient client, int postId) throws InterruptedException {
        // Results arrive from other threads, so this waits up to 10 seconds before failing.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs any tasks queued on Robolectric's main looper, since results are delivered
            // there.
            shadowOf(Looper.getMainLooper()).idle();
            Object result = client.getPostResult(postId);
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result for post " + postId);
    }

    /** Reads a private field by reflection, as the engine's JNI does. */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
