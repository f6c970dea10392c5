package com.syvavex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.stubs.StubGameServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The stub game server with the app logged in to it as Ann (pid 1); pumps the main looper while waiting. */
public class TestServer extends StubGameServer {
    public TestServer() throws IOException {
        super();
    }

    public static TestServer start() throws Exception {
        TestServer server = new TestServer();
        SettingPreferences.Companion.getInstance().setServerPort(server.getPort());
        BaseApplication.getInstance().getConnectManager().login("Ann");
        server.expect("\"login\"");
        server.send("{\"type\":\"me\",\"player\":{\"pid\":1,\"name\":\"Ann\",\"rating\":1500,\"tickets\":10}}");
        return server;
    }

    public static DataProvider data() {
        return BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
    }

    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, failing after 5 s. */
    public static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            pump();
            Thread.sleep(10);
        }
        pump();
        if (!condition.getAsBoolean())
            throw new AssertionError("Condition not reached");
    }

    /** Sends a line and pumps until the app has handled it. */
    @Override
    public void send(String line) throws InterruptedException {
        final int[] seen = {0};
        DataProvider.OnDataChangedListener listener = () -> seen[0]++;
        data().addListener(listener);
        super.send(line);
        try {
            pumpUntil(() -> seen[0] > 0);
        } finally {
            data().removeListener(listener);
        }
    }

    /** Pumps until the app sent a line containing text, and returns it. */
    public String expect(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            pump();
            String line = awaitLine(text, 10);
            if (line != null)
                return line;
        }
        assertNotNull("App never sent " + text + "; got " + received(), null);
        return null;
    }

    /** Seats players (pid or -1) at a table with default options. */
    public void seat(int tid, int pid0, int pid1) throws InterruptedException {
        send("{\"type\":\"table\",\"tid\":" + tid + ",\"owner\":1,\"options\":{},\"seats\":[" + pid0 + "," + pid1 + "]}");
    }
}
