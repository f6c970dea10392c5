// Stand-in for the game server, which is not rebuilt: a plain relay on this machine's loopback. It
// prints each line the app sends and sends the lines it is given; it never deals, judges or plays.
package com.syvavex.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StubGameServer implements Closeable {
    private final ServerSocket serverSocket;
    private final List<String> received = new ArrayList<>();
    private volatile Socket client;
    private volatile PrintWriter out;

    /** Listens on a free port of the loopback address. */
    public StubGameServer() throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = serverSocket.accept();
                synchronized (this) {
                    client = s;
                    out = new PrintWriter(s.getOutputStream(), true);
                    notifyAll();
                }
                Thread reader = new Thread(() -> readLoop(s), "stub-server-reader");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("app> " + line);
                synchronized (this) {
                    received.add(line);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // dropped
        }
    }

    /** Sends one line to the connected app, waiting up to 5 s for it to connect. */
    public synchronized void send(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (out == null && System.currentTimeMillis() < end)
            wait(100);
        if (out == null)
            throw new IllegalStateException("No app connected");
        System.out.println("server> " + line);
        out.println(line);
    }

    /** Waits up to timeoutMs for a line from the app containing text, after the ones already taken. */
    public synchronized String awaitLine(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).contains(text))
                    return received.remove(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            wait(left);
        }
    }

    /** Lines the app sent that no awaitLine took. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Closes the app's connection, as a network failure would; the app may connect again. */
    public synchronized void dropConnection() throws IOException {
        if (client != null)
            client.close();
        client = null;
        out = null;
    }

    @Override
    public void close() throws IOException {
        dropConnection();
        serverSocket.close();
    }
}
