package com.syvavex.base.data.network;

import com.sebbia.utils.Log;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.model.BaseTable;

/**
 * Keeps the one connection to the game server: logs in with a name, and logs in again after a
 * lost connection when asked to. The table's game state hears when problems start and end.
 */
public class ConnectManager implements TCPClient.ConnectionListener {
    private final TCPClient tcpClient = new TCPClient(this);
    private String name;
    private boolean connecting;
    private boolean problems;

    public TCPClient getTcpClient() {
        return tcpClient;
    }

    /** Connects to the server in the settings and logs in as name. */
    public void login(String name) {
        this.name = name;
        if (tcpClient.isConnected()) {
            onConnected();
        } else {
            connect();
        }
    }

    private void connect() {
        connecting = true;
        SettingPreferences settings = SettingPreferences.Companion.getInstance();
        tcpClient.connect(settings.getServerHost(), settings.getServerPort());
    }

    /** Drops the connection and logs in again; does nothing before the first login. */
    public void attemptToReconnect() {
        if (name == null || connecting)
            return;
        Log.i("Reconnecting");
        setProblems(true);
        tcpClient.disconnect();
        connect();
    }

    @Override
    public void onConnected() {
        connecting = false;
        SendMessageHelper.Companion.getInstance(tcpClient).sendLogin(name);
    }

    @Override
    public void onConnectionFailed() {
        connecting = false;
        setProblems(true);
    }

    @Override
    public void onConnectionLost() {
        setProblems(true);
    }

    /** The server's `me` line: logged in, so any connection problem is over. */
    public void onLoggedIn() {
        setProblems(false);
    }

    private void setProblems(boolean started) {
        if (problems == started)
            return;
        problems = started;
        BaseTable table = tcpClient.getDataProvider().getMyTable();
        if (table != null)
            table.getGameState().connectionProblems(started);
    }
}
