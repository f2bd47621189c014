/*
 * Runs a TCP connection on background threads and exposes it through polled queues. connect starts
 * a writer thread that opens the socket, starts a reader thread, then blocks writing whatever send
 * puts on outgoingQueue. The reader copies each received chunk onto incomingQueue for receive,
 * which returns null when nothing is waiting. close, a failed write or the end of the input stream
 * ends both threads. connected, connecting and runningThread are guarded by this object's monitor,
 * and each queue is guarded by its own monitor.
 */
package com.eldator.plugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

public class TcpClient {
    
    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    public synchronized boolean isConnected() {
        return connected;
    }
    
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        
        connecting = true;
        // Calls on connect while the old thread is still shutting down are allowed, because close
        // has already cleared runningThread.
        runningThread = new SocketThread();
        runningThread.start();
    }
    
    public synchronized void close() {
        if (connected || connecting) {
            connected = false;
            connecting = false;
            runningThread.interrupt();
            // Clearing runningThread makes the old thread's later onConnected and onDisconnected
            // calls no-ops, so they cannot change the state of a newer connection.
            runningThread = null;
        }        
    }
    
    /**
     * Data sent before the socket opens waits in the queue and is written once it connects; close
     * does not clear the queue, so unsent data carries over to the next connection.
     */
    public void send(byte[] data) {
        synchronized(outgoingQueue) {
            outgoingQueue.add(data);
            outgoingQueue.notify();
        }
    }
    
    public byte[] receive() {
        synchronized(incomingQueue) {
            return incomingQueue.poll();
        }
    }
    
    private byte[] nextOutgoingData() throws InterruptedException {
        synchronized(outgoingQueue) {
            // The loop guards against spurious wakeups; an interrupt during wait throws
            // InterruptedException, which ends the writer loop.
            while (outgoingQueue.isEmpty()) {
                outgoingQueue.wait();
            }
            return outgoingQueue.poll();
        }
    }
    
    /**
     * The stale-thread check of onDisconnected: only the current SocketThread may mark the client
     * connected.
     */
    private synchronized void onConnected(SocketThread thread) {
        if (thread != runningThread) {
            return;
        }
        
        connecting = false;
        connected = true;
    }
    
    private synchronized void onDisconnected(SocketThread thread) {
        if (thread != runningThread) {
            return;
        }
        
        connecting = false;
        connected = false;
    }
    
    private void onReceive(byte[] data, int dataLength) {
        // The copy is needed because the reader reuses the same buffer for its next read.
        final byte[] receivedData = Arrays.copyOf(data, dataLength);
        synchronized(incomingQueue) {
            incomingQueue.add(receivedData);
        }
    }
    
    public static void main(String args[]) throws Exception{
        TcpClient client = new TcpClient("www.baidu.com", 80);
        for (int i = 0; i < 10; i++) {
            System.out.println("Before connect " + i);
            client.connect();
            // Busy-waits on the synchronized flag; it would spin forever if the connection failed.
            while (!client.isConnected()) {
            }
            
            System.out.println("After connect " + i);
            byte[] data = "GET / HTTP/1.1\r\nHOST: www.baidu.com\r\nConnection: close\r\n\r\n"
                .getBytes(Charset.forName("utf-8"));
            client.send(data);
            
            System.out.println("Waiting for response " + i);
            while ((data = client.receive()) == null) {
            }
            
            System.out.println("Printing response " + i);
            // Prints only the chunks already queued and stops at the first empty poll, so data
            // arriving later stays in incomingQueue for the next round.
            do {
                System.out.println(data.length);
            } while ((data = client.receive()) != null);
            
            client.close();
            System.out.println("Wait for disconnect " + i);
            
            System.out.println("Done " + i);
        }
        
        System.out.println("Done");
    }
    
    private class SocketThread extends Thread {
        
        public void run() {
            try {
                // Blocks until connected; if it throws, client and readThread stay null and the
                // finally block only resets the flags through onDisconnected, allowing a retry.
                client = new Socket(host, port);
                client.setKeepAlive(true);
                client.setTcpNoDelay(true);
                
                onConnected(this);
                
                readThread = new ReadThread(client.getInputStream(), this);
                readThread.start();
                
                OutputStream output = client.getOutputStream();
                // Loops until nextOutgoingData is interrupted (by close() or the ending reader) or a
                // write fails; either way the finally block closes the socket.
                while (true) {
                    output.write(nextOutgoingData());
                }
            } catch (Exception e) {
            } finally {
                if (client != null) {
                    try {
                        // Closing the socket before joining is what unblocks the reader, since
                        // interrupt alone does not stop a blocking socket read.
                        client.close();
                    } catch (Exception e) {}
                }
                
                if (readThread != null) {
                    try {
                        readThread.interrupt();
                        readThread.join();
                    } catch (Exception e) {}
                }
                
                onDisconnected(this);
            }
        }
        
        private Socket client;
        private ReadThread readThread;
    }
    
    private class ReadThread extends Thread {
        
        public ReadThread(InputStream input, Thread writer) {
            this.input = input;
            this.writer = writer;
        }
        
        @Override
        public void run() {
            try {
                byte[] buffer = new byte[4096];
                int readSize = 0;
                // read returns -1 at end of stream; with a 4096-byte buffer it does not return 0,
                // so the loop ends when the peer closes or a read throws.
                while ((readSize = input.read(buffer)) > 0) {
                    onReceive(buffer, readSize);
                }
            } catch (Exception e) {
            } finally {
                // Wakes the writer when the peer closes or the read fails, so it closes the socket
                // and marks the client disconnected even with nothing queued to send.
                writer.interrupt();
            }
        }
        
        private InputStream input;
        private Thread writer;
    }
    
    private boolean connected;
    /**
     * True from connect until the writer thread reports success or failure, so a second connect in
     * that window does nothing.
     */
    private boolean connecting;
    private final String host;
    private final int port;
    
    private SocketThread runningThread;
    private LinkedList<byte[]> outgoingQueue = new LinkedList<byte[]>();
    private LinkedList<byte[]> incomingQueue = new LinkedList<byte[]>();
}
