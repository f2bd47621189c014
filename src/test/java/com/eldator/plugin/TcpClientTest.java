/*
 * Drives TcpClient against a real loopback ServerSocket. One test queues bytes before connecting,
 * checks that they arrive, sends a reply that receive picks up, and checks that close ends the
 * peer's stream. The other connects to a freed port and expects no connection, then connects again
 * once a server listens on that port, and expects the client to notice when the peer closes.
 * Connection state and received data change asynchronously, so both are polled with five-second
 * deadlines.
 */
package com.eldator.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TcpClientTest {

    @Test
    public void exchangesBytesAndCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort());
            // Queued before connecting: sent once the socket is open.
            client.send("ping".getBytes(StandardCharsets.UTF_8));
            client.connect();
            try (Socket peer = server.accept()) {
                InputStream input = peer.getInputStream();
                // Blocks until exactly four bytes have arrived.
                assertArrayEquals("ping".getBytes(StandardCharsets.UTF_8), input.readNBytes(4));
                awaitConnected(client, true);

                peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
                byte[] received;
                long deadline = System.currentTimeMillis() + 5000;
                // receive returns null until data is there, so this polls until the reply arrives
                // or five seconds pass.
                while ((received = client.receive()) == null && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
                assertArrayEquals("pong".getBytes(StandardCharsets.UTF_8), received);

                client.close();
                assertFalse(client.isConnected());
                // A read of -1 means end of stream, which shows that close shut the socket on the
                // client's side.
                assertEquals(-1, input.read());
            }
        }
    }

    @Test
    public void refusedConnectionCanBeRetriedAndPeerCloseDisconnects() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The probe is closed on leaving the try block, which frees the port so the first
            // connect is refused.
            port = probe.getLocalPort();
        }
        TcpClient client = new TcpClient("127.0.0.1", port);
        client.connect();
        // Gives the failed attempt time to finish before checking that no connection was made.
        Thread.sleep(500);
        assertFalse(client.isConnected());

        // Binds the same port again so that a second connect on the same client can succeed after
        // the refusal.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            client.connect();
            Socket peer = server.accept();
            awaitConnected(client, true);
            peer.close();
            awaitConnected(client, false);
        }
    }

    /**
     * Polls until the state matches or five seconds pass, then asserts, so a timeout fails showing
     * the actual state.
     */
    private static void awaitConnected(TcpClient client, boolean connected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (client.isConnected() != connected && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(connected, client.isConnected());
    }
}
