/*
 * Drives the app's network layer end to end against the stub server. setUp logs in as Ann,
 * announces Bob as pid 2 and seats both players at table 5, so each test starts with a table whose
 * game state is the cribbage GameState. Tests feed server JSON lines through TestServer.send,
 * which pumps until the data provider reports a change, and they read the app's outgoing lines
 * with expect. Between them the tests cover a saved game being restored and advanced, the wire
 * fields of each outgoing message kind, and the connection-problem callbacks around a dropped
 * link.
 */
package com.syvavex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvavex.TestServer;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TableOpMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.game.model.GameState.PileType;
import com.syvavex.cribbage.game.model.Side;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The base library as the app joins it: server lines in, app lines out, through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {
    /**
     * setUp creates a new server for every test, and tearDown closes it.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Bob is announced before the table line that names pid 2, and the load test later checks
        // that the seat holds this same Player instance.
        server.send("{\"type\":\"player\",\"player\":{\"pid\":2,\"name\":\"Bob\"}}");
        // Seat 0 is Bob and seat 1 is Ann, which is why the load test expects Bob as the red
        // player and Ann as black.
        server.seat(5, 2, 1);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * The cast is needed because the base table returns the base game state type, and it only
     * works after setUp has seated me at a table.
     */
    private GameState state() {
        return (GameState) TestServer.data().getMyTable().getGameState();
    }

    @Test
    public void loadRebuildsGameAndOpponentMoveReachesItWithOnePlayerInstance() throws Exception {
        // The assertions below are what this load line has to rebuild: play phase, scores 12 and
        // 7, my four cards, JH in the stock and four crib cards.
        server.send("{\"type\":\"load\",\"gameStatus\":1,\"active\":0,\"scores\":[12,7],"
                + "\"status\":\"1:3:12:5H5SJDJC:7:####:TS:JH:N:-1:-1:-1:5H5SJDJC:##\"}");
        GameState state = state();
        assertEquals(GameState.Phase.PLAY, state.getPhase());
        assertEquals(12, state.getMyScore());
        assertEquals(7, state.getHisScore());
        assertEquals("5H5SJDJC", state.getMyPile().toString());
        assertEquals("JH", state.getPile(PileType.STOCK).toString());
        assertEquals(4, state.getPile(PileType.CRIB).size());
        assertTrue(state.isGameInProgress());
        assertTrue("north, the pone, is to play", !state.isMyTurn());

        // Bob plays 5C onto TS in the centre, which leaves him one card; ten plus five makes
        // fifteen, so his score goes from 7 to 9 and the turn passes to me.
        server.send("{\"type\":\"move\",\"pid\":2,\"move\":\"NC5C\"}");
        assertEquals("TS5C", state.getPile(PileType.CENTER_CARDS).toString());
        assertEquals(1, state.getHisPile().size());
        assertEquals("fifteen for the opponent", 9, state.getHisScore());
        assertTrue(state.isMyTurn());

        // These use assertSame rather than assertEquals because the data provider, the table seat
        // and the game state have to share one Player instance, not hold equal copies.
        BaseTable table = TestServer.data().getMyTable();
        Player bob = TestServer.data().getPlayer(2);
        assertSame(bob, table.getPlayer(0));
        assertSame(bob, state.getRedPlayer());
        assertSame(TestServer.data().getCurrentPlayer(), table.getPlayer(1));
        assertSame(table.getPlayer(1), state.getBlackPlayer());
        assertEquals("the mover was told apart by ==", Side.RED, state.getPile(PileType.CENTER_CARDS).getCards().get(1).getTag());
    }

    @Test
    public void sendMessageHelperWritesTheProtocolLines() throws Exception {
        // The helper writes through the live TCP client, so every call below produces a line that
        // the stub server receives.
        SendMessageHelper helper = SendMessageHelper.Companion.getInstance(BaseApplication.getInstance().getConnectManager().getTcpClient());
        helper.sendPlay(PlayCommand.START, 1, 5);
        helper.sendMove("SC5H", 5, 1234L);
        helper.sendCommand(1, 5, "score", "6:-1:6");
        helper.sendInvite(-2, 5, InviteType.ALL);
        TableOptions options = new TableOptions();
        options.cost = 3;
        helper.sendTable(5, options);
        helper.sendTableOp(2, 5, TableOpMode.BAR);

        // Each expect finds the line of one message type, and the assertions read back what the
        // send calls put on the wire, such as the elapsed 1234 and the options cost 3.
        JSONObject play = new JSONObject(server.expect("\"play\""));
        assertEquals("START", play.getString("command"));
        assertEquals(5, play.getInt("tid"));
        JSONObject move = new JSONObject(server.expect("\"move\""));
        assertEquals("SC5H", move.getString("move"));
        assertEquals(1234, move.getLong("elapsed"));
        assertEquals("6:-1:6", new JSONObject(server.expect("\"command\"")).getString("data"));
        assertEquals("ALL", new JSONObject(server.expect("\"invite\"")).getString("kind"));
        assertEquals(3, new JSONObject(server.expect("\"table\"")).getJSONObject("options").getInt("cost"));
        JSONObject op = new JSONObject(server.expect("\"tableop\""));
        assertEquals(2, op.getInt("pid"));
        assertEquals("BAR", op.getString("mode"));
    }

    @Test
    public void lostConnectionStartsProblemsAndReconnectEndsThem() throws Exception {
        // Holds the name of every listener callback, in the order the callbacks arrive.
        final List<String> calls = new ArrayList<>();
        // The dynamic proxy implements every method of the listener interface without naming any
        // of them; returning null suits methods that return void or an object.
        OnGameStateChangedListener recorder = (OnGameStateChangedListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OnGameStateChangedListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        state().addOnGameStateChangedListener(recorder);

        server.dropConnection();
        // The client notices the drop asynchronously, so the test pumps until the start callback
        // has been recorded instead of checking straight away.
        TestServer.pumpUntil(() -> calls.contains("onConnectionProblemsStart"));
        assertTrue(!BaseApplication.getInstance().getConnectManager().getTcpClient().isConnected());

        BaseApplication.getInstance().getConnectManager().attemptToReconnect();
        // Reconnecting logs in again, and the me reply completes it; after that reply the most
        // recent callback has to be the end of the connection problems.
        server.expect("\"login\"");
        server.send("{\"type\":\"me\",\"player\":{\"pid\":1,\"name\":\"Ann\"}}");
        assertEquals("onConnectionProblemsEnd", calls.get(calls.size() - 1));
    }
}
