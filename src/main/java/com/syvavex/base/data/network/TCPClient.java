/*
 * Owns one socket to the game server at a time. connect and send both run on the single writer
 * thread, so a line sent right after connect is written only once the socket is open, or dropped
 * if it never opens. Each socket gets its own reader thread, which posts every received line to
 * the main thread for DataProvider.handle. When the stream ends, the reader posts a lost notice
 * that counts only if that socket is still current. The listener's callbacks all run on the main
 * thread.
 */
package com.syvavex.base.data.network;

import android.os.Handler;
import android.os.Looper;

import com.sebbia.utils.Log;
import com.syvavex.base.misc.DataProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One line-based connection to the game server. Lines are read on a thread of their own and
 * handled on the main thread by the DataProvider; lines are written on a writer thread.
 */
public class TCPClient {
    public interface ConnectionListener {
        void onConnected();
        void onConnectionFailed();
        void onConnectionLost();
    }

    private final DataProvider dataProvider = new DataProvider(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final ConnectionListener connectionListener;
    /**
     * These fields are volatile because the writer, reader and main threads each read or write
     * them.
     */
    private volatile Socket socket;
    private volatile PrintWriter out;
    private volatile boolean connected;

    public TCPClient(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects on the writer thread; the listener hears the outcome on the main thread. */
    public void connect(final String host, final int port) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Socket s = new Socket();
                    // This blocks the writer thread for up to 5000 ms, and queued sends wait
                    // behind it.
                    s.connect(new InetSocketAddress(host, port), 5000);
                    // socket and out are set before connected and before onConnected is posted, so
                    // a login the listener sends finds a writer in place.
                    socket = s;
                    out = new PrintWriter(s.getOutputStream(), true);
                    connected = true;
                    startReader(s);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnected();
                        }
                    });
                } catch (IOException e) {
                    Log.w("Cannot connect to " + host + ":" + port + ": " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnectionFailed();
                        }
                    });
                }
            }
        });
    }

    private void startReader(final Socket s) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    // readLine returns null when the server closes the stream; both that and a
                    // read error fall through to the lost notice below.
                    while ((line = in.readLine()) != null) {
                        final String received = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dataProvider.handle(received);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.w("Connection read failed: " + e);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the socket in use counts; an old one closed by a reconnect is quiet.
                        if (socket == s) {
                            connected = false;
                            connectionListener.onConnectionLost();
                        }
                    }
                });
            }
        }, "tcp-reader").start();
    }

    public void send(final String line) {
        Log.d("Sending " + line);
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // out is read once into a local, so a disconnect on the main thread between the
                // check and the use cannot null it. A line sent while unconnected is silently
                // dropped.
                PrintWriter o = out;
                if (o != null)
                    o.println(line);
            }
        });
    }

    public void disconnect() {
        connected = false;
        // The fields are cleared before the close, so when the closed socket's reader finishes it
        // sees socket != s and stays quiet. disconnect itself never calls the listener.
        final Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w("Close failed: " + e);
            }
        }
    }
}
