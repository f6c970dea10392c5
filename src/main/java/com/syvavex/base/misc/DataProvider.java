/*
 * Keeps the client's model of players, tables, chat and invitations, and updates it from server
 * JSON lines. handle reads each line's type and either refreshes a player, a table or the
 * invitation list, appends a chat message, or passes a game line to the game state of myTable.
 * readTable sets myTable when the current player is seated at a table or is watching it. Players
 * go through getPlayer, so one object per pid is shared everywhere. joinTable and leaveTable send
 * requests through SendMessageHelper; joining changes myTable only once the server's table line
 * arrives, while leaving drops it at once.
 */
package com.syvavex.base.misc;

import android.app.Activity;

import com.sebbia.utils.Log;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What the client knows: the players (one instance per pid), the tables, my table, the chat
 * messages and the invitations. Each server line is handled here on the main thread and handed
 * on to the one handler that deals with it.
 */
public class DataProvider {
    /**
     * Called after the model changes, with no detail of what changed.
     */
    public interface OnDataChangedListener {
        void onDataChanged();
    }

    public static class Message {
        public final int tid;
        public final String text;
        /**
         * Lines from handle always pass 0 here.
         */
        public final int type;

        Message(int tid, String text, int type) {
            this.tid = tid;
            this.text = text;
            this.type = type;
        }
    }

    /** A message with this tid is not tied to a table and shows in every chat. */
    public static final int NO_TABLE = -2;

    private final TCPClient client;
    /**
     * getPlayer adds entries and this class never removes them, so a pid keeps its instance for
     * the life of the provider.
     */
    private final HashMap<Integer, Player> players = new HashMap<>();
    /**
     * Every table a table line has described, by tid; only readTable adds entries.
     */
    private final HashMap<Integer, BaseTable> tables = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final InviteModule inviteModule = new InviteModule();
    private final List<OnDataChangedListener> listeners = new ArrayList<>();
    private Player currentPlayer;
    /**
     * The table whose game lines are handled. When it is null, handle logs game lines and drops
     * them.
     */
    private BaseTable myTable;
    /**
     * The tid that joinTable asked to watch, or -1 for none; readTable uses it to adopt a table
     * where the current player has no seat.
     */
    private int watchTid = -1;

    public DataProvider(TCPClient client) {
        this.client = client;
    }

    @Nullable
    public Player getCurrentPlayer() {
        return currentPlayer;
    }

    @Nullable
    public BaseTable getMyTable() {
        return myTable;
    }

    public InviteModule getInviteModule() {
        return inviteModule;
    }

    /** The one instance for a pid, made on first sight. */
    public Player getPlayer(int pid) {
        Player player = players.get(pid);
        if (player == null) {
            player = new Player(pid);
            players.put(pid, player);
        }
        return player;
    }

    public List<Player> getPlayers() {
        // A snapshot, so callers can iterate it while later lines add players.
        return new ArrayList<>(players.values());
    }

    public List<Message> getMessages(int tid) {
        List<Message> result = new ArrayList<>();
        // With messages for tids 5, NO_TABLE and 7, asking for 5 returns the first two, in arrival
        // order.
        for (Message m : messages)
            if (m.tid == tid || m.tid == NO_TABLE)
                result.add(m);
        return result;
    }

    public void showMessage(String text, int tid, int type) {
        messages.add(new Message(tid, text, type));
        notifyListeners();
    }

    /** Asks to sit at (or watch) a table, leaving my current one first when asked to. */
    public void joinTable(Activity activity, int tid, SendMessageHelper.JoinMode mode, boolean leaveCurrent, @Nullable String password) {
        // A rejoin of the same tid sends no leave first, so the mode can change at my own table.
        if (leaveCurrent && myTable != null && myTable.getTid() != tid)
            leaveTable();
        // Set before sending so that readTable adopts the server's table line for this tid as
        // myTable.
        if (mode == SendMessageHelper.JoinMode.WATCH)
            watchTid = tid;
        SendMessageHelper.Companion.getInstance(client).sendJoin(tid, mode, password);
    }

    public void leaveTable() {
        // With no table, nothing is sent and listeners are not notified.
        if (myTable == null)
            return;
        SendMessageHelper.Companion.getInstance(client).sendLeave(myTable.getTid());
        // The state is shut down here because myTable is already null when the server's next table
        // line arrives, so readTable will not do it.
        myTable.getGameState().onShutdown();
        myTable = null;
        watchTid = -1;
        notifyListeners();
    }

    public void addListener(OnDataChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnDataChangedListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Iterates a copy so a listener may add or remove listeners from inside onDataChanged.
        for (OnDataChangedListener listener : new ArrayList<>(listeners))
            listener.onDataChanged();
    }

    /** Handles one line from the server. */
    public void handle(String line) {
        Log.d("Received " + line);
        try {
            JSONObject msg = new JSONObject(line);
            String type = msg.getString("type");
            switch (type) {
                case "me":
                    // currentPlayer is set before onLoggedIn runs, so code started there sees the
                    // logged-in player.
                    currentPlayer = readPlayer(msg.getJSONObject("player"));
                    BaseApplication.getInstance().getConnectManager().onLoggedIn();
                    break;
                case "player":
                    readPlayer(msg.getJSONObject("player"));
                    break;
                case "table":
                    readTable(msg);
                    break;
                case "message":
                    showMessage(msg.getString("text"), msg.optInt("tid", NO_TABLE), 0);
                    // Returns instead of breaking because showMessage has already notified, which
                    // avoids a second notification.
                    return;
                case "invites":
                    readInvites(msg.getJSONArray("list"));
                    break;
                default:
                    // A game line needs a table; without one it is logged and dropped, and
                    // listeners are not told.
                    BaseGameState state = myTable == null ? null : myTable.getGameState();
                    if (state == null) {
                        Log.w("No table for " + line);
                        return;
                    }
                    handleGameLine(state, type, msg);
            }
            notifyListeners();
        } catch (JSONException e) {
            Log.e("Bad server line " + line + ": " + e);
        }
    }

    private Player readPlayer(JSONObject json) throws JSONException {
        // Going through getPlayer keeps one instance per pid, so the update reaches every holder
        // of that player.
        Player player = getPlayer(json.getInt("pid"));
        player.update(json);
        return player;
    }

    private void readTable(JSONObject msg) throws JSONException {
        int tid = msg.getInt("tid");
        BaseTable table = tables.get(tid);
        boolean isNew = table == null;
        if (isNew) {
            // The application supplies the concrete table type.
            table = BaseApplication.getInstance().createTable(tid);
            tables.put(tid, table);
        }
        // An absent owner keeps the current value, which is 0 for a new table.
        table.setOwner(msg.optInt("owner", table.getOwner()));
        JSONArray seats = msg.getJSONArray("seats");
        // A negative pid is an empty seat: seats [-1, 12] leave seat 0 empty and put player 12 in
        // seat 1.
        int pid0 = seats.getInt(0), pid1 = seats.getInt(1);
        table.setPlayers(pid0 < 0 ? null : getPlayer(pid0), pid1 < 0 ? null : getPlayer(pid1));
        if (msg.has("options")) {
            TableOptions options = TableOptions.fromJson(msg.getJSONObject("options"));
            // Comparing the JSON text skips setOpt, and the listeners it calls, when the options
            // are unchanged. A new table always takes them.
            if (isNew || !options.toJson().toString().equals(table.getOpt().toJson().toString()))
                table.setOpt(options);
        }
        // Decided from the seats just set, so a reseat in this same line counts.
        boolean seated = currentPlayer != null && currentPlayer.getSeat(table) >= 0;
        // Adopting a table first shuts down the previous table's state, so game lines reach only
        // the new one.
        if ((seated || tid == watchTid) && myTable != table) {
            if (myTable != null)
                myTable.getGameState().onShutdown();
            myTable = table;
        } else if (!seated && tid != watchTid && myTable == table) {
            // The server took me off my table.
            table.getGameState().onShutdown();
            myTable = null;
        }
    }

    private void readInvites(JSONArray list) throws JSONException {
        // The list replaces the old one whole, so an empty list clears every invitation. An item
        // without a pid has a null sender.
        List<InviteModule.Invitation> invitations = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            invitations.add(new InviteModule.Invitation(item.getInt("tid"), item.has("pid") ? getPlayer(item.getInt("pid")) : null));
        }
        inviteModule.setInvitations(invitations);
    }

    private void handleGameLine(BaseGameState state, String type, JSONObject msg) throws JSONException {
        switch (type) {
            case "load": {
                JSONArray s = msg.getJSONArray("scores");
                int[] scores = new int[s.length()];
                for (int i = 0; i < scores.length; i++)
                    scores[i] = s.getInt(i);
                // The casts keep the low eight bits, so 300 arrives as 44.
                state.loadGame((byte) msg.getInt("gameStatus"), (byte) msg.getInt("active"), scores, msg.getString("status"));
                break;
            }
            case "deal":
                state.onDealRecieved(msg.getInt("kind"), msg.getString("cards"));
                break;
            case "move":
                state.onMoveRecieved(getPlayer(msg.getInt("pid")), msg.getString("move"));
                break;
            case "action":
                state.onActionRecieved(getPlayer(msg.getInt("pid")), BaseGameState.Action.fromValue(msg.getString("action")),
                        msg.optString("data", "").getBytes());
                break;
            case "scores": {
                JSONArray s = msg.getJSONArray("scores");
                int[] scores = new int[s.length()];
                for (int i = 0; i < scores.length; i++)
                    scores[i] = s.getInt(i);
                // A missing orientation reads as 0.
                state.onScoresRecieved(msg.optInt("orientation"), scores);
                state.scoresChanged();
                break;
            }
            case "reject":
                state.reject();
                break;
            case "restart":
                state.restartAccepted();
                break;
            case "gameover":
                state.gameOver();
                break;
            case "roundover":
                state.roundOver();
                break;
            case "connection":
                // Only other players' connection changes reach the state. Before the me line has
                // set currentPlayer, every pid passes.
                if (currentPlayer == null || msg.getInt("pid") != currentPlayer.getPid())
                    state.opponentConnection(msg.getBoolean("lost"));
                break;
            case "command":
                // valueOf needs the exact constant name of the command.
                state.commandRecieved(BaseGameState.Command.valueOf(msg.getString("command")),
                        getPlayer(msg.getInt("pid")), msg.optString("data"));
                break;
            default:
                // The line is dropped here, but handle still notifies listeners afterwards.
                Log.w("Unknown server line type " + type);
        }
    }
}
