/*
 * Tests GameState as the server's JSON lines reach it through TestServer, playing as pid 1 against
 * Bob (pid 2). A table line creates the state, which is read from the data's table right after it.
 * My moves go through sendMoveToServer, confirmCrib, confirmScore and confirmShow, whose sent
 * lines are checked with expect; Bob's moves come through the opponent helper. A round either
 * starts with a start action and a deal, or jumps ahead with a load line. Checks cover the phase,
 * piles, both scores and messages, under automatic and manual scoring.
 */
package com.syvavex.cribbage.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvavex.TestServer;
import com.syvavex.cribbage.game.model.GameState.Phase;
import com.syvavex.cribbage.game.model.GameState.PileType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A round of cribbage fed through GameState as the server's lines reach it; I (pid 1) deal from seat 1. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    private TestServer server;
    private GameState state;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.send("{\"type\":\"player\",\"player\":{\"pid\":2,\"name\":\"Bob\"}}");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void startTable(String options) throws Exception {
        // Seats [2,1] put Bob at seat 0 and me at seat 1. The state is read only after this line;
        // then the start action and a deal of kind 2 give my six cards, two characters each.
        server.send("{\"type\":\"table\",\"tid\":5,\"owner\":1,\"options\":" + options + ",\"seats\":[2,1]}");
        state = (GameState) TestServer.data().getMyTable().getGameState();
        server.send("{\"type\":\"action\",\"pid\":1,\"action\":\"start\"}");
        server.send("{\"type\":\"deal\",\"kind\":2,\"cards\":\"5H5SJDJC2C3D\"}");
    }

    private void opponent(String line) throws Exception {
        // The first word is the line's type and the rest are its fields: the text move
        // "move":"NCTS" becomes {"type":"move","pid":2,"move":"NCTS"}.
        server.send("{\"type\":\"" + line.split(" ")[0] + "\",\"pid\":2," + line.substring(line.indexOf(' ') + 1) + "}");
    }

    /** Drops 2C 3D, the opponent drops two, the cut turns the jack of hearts. */
    private void dropAndCut() throws Exception {
        assertEquals(Phase.DROP_TO_CRIB, state.getPhase());
        // The two drops send one move line with ## (a face-down card) in it. SC2C and SC3D go out
        // only after Bob's two drops and confirmCrib.
        state.sendMoveToServer(Card.fromString("2C"), false);
        state.sendMoveToServer(Card.fromString("3D"), false);
        assertTrue(server.expect("\"move\"").contains("SC##"));
        opponent("move \"move\":\"NC##\"");
        opponent("move \"move\":\"NC##\"");
        state.confirmCrib(Card.fromString("2C"), Card.fromString("3D"));
        assertTrue(server.expect("SC2C") != null && server.expect("SC3D") != null);
        opponent("move \"move\":\"PCJH\"");
    }

    @Test
    public void roundScoresCutPlayLastCardAndShow() throws Exception {
        startTable("{}");
        dropAndCut();
        assertEquals(Phase.PLAY, state.getPhase());
        assertEquals(4, state.getPile(PileType.CRIB).size());
        assertEquals("jack turned: two for the dealer", 2, state.getMyScore());

        // The count: TS then 5H makes 15 for two (score 4), 6S makes 21, and 5S makes 26. JD would
        // reach 36, past 31, so it cannot be dragged.
        opponent("move \"move\":\"NCTS\"");
        state.sendMoveToServer(Card.fromString("5H"), false);
        assertEquals("fifteen", 4, state.getMyScore());
        opponent("move \"move\":\"NC6S\"");
        state.sendMoveToServer(Card.fromString("5S"), false);
        assertEquals(26, state.getPile(PileType.CENTER_CARDS).getCardsSum());
        assertFalse(state.canDragCardToCenter(Card.fromString("JD")));
        // The pone says go; I cannot play either, so the server clears the count.
        opponent("action \"action\":\"skip\"");
        opponent("action \"action\":\"next\"");
        assertEquals("one for the last goes to me, who played last", 5, state.getMyScore());
        assertEquals(0, state.getHisScore());
        assertEquals(0, state.getPile(PileType.CENTER_CARDS).size());

        // KH, JD, AS and JC bring the count to 10, 20, 21 and 31; two for 31 with the last card
        // takes me from 5 to 7.
        opponent("move \"move\":\"NCKH\"");
        state.sendMoveToServer(Card.fromString("JD"), false);
        opponent("move \"move\":\"NCAS\"");
        state.sendMoveToServer(Card.fromString("JC"), false);
        assertEquals("thirty-one with the last card", 7, state.getMyScore());

        // Show: starter first in each third; my hand 20, the pone's 0, my crib 2C 3D 4H 9C 7.
        server.send("{\"type\":\"deal\",\"kind\":4,\"cards\":\"JH5H5SJDJCJHTS6SKHASJH2C3D4H9C\"}");
        // 34 is the 7 from play, 20 for my hand and 7 for the crib of 2C 3D 4H 9C with JH: two
        // fifteens (2+3+10 and 2+4+9) and the run 2-3-4.
        assertEquals(Phase.SHOW, state.getPhase());
        assertEquals(34, state.getMyScore());
        assertEquals(0, state.getHisScore());
        assertEquals(state.getString(com.gcgames.cribbage.R.string.NOTHING), state.getMessage(state.getHisPileType()));
        state.confirmShow();
        state.confirmShow();
        assertTrue(server.expect("\"play\"").contains("CONTINUE"));
        assertEquals("Continue is sent once", null, server.awaitLine("CONTINUE", 200));
    }

    @Test
    public void showStopsCountingOnceThePoneReachesTheWinningScore() throws Exception {
        server.send("{\"type\":\"table\",\"tid\":5,\"owner\":1,\"options\":{},\"seats\":[2,1]}");
        state = (GameState) TestServer.data().getMyTable().getGameState();
        server.send("{\"type\":\"load\",\"gameStatus\":1,\"active\":1,\"scores\":[0,0],"
                + "\"status\":\"1:3:100:JD:119:KH:5C:JH:N:-1:-1:-1:JD:##\"}");
        // The pone's pair of kings makes 121; my hand's 20 and the crib are not counted.
        server.send("{\"type\":\"deal\",\"kind\":4,\"cards\":\"JH5H5SJDJCJHKCKD2S9SJH2C3D4H9C\"}");
        assertEquals(121, state.getHisScore());
        assertEquals(100, state.getMyScore());
    }

    @Test
    public void manualPlayClaimsSettleExactUnderAndOver() throws Exception {
        startTable("{\"manualScoring\":true}");
        dropAndCut();
        opponent("move \"move\":\"NCTS\"");
        state.sendMoveToServer(Card.fromString("5H"), false);
        assertTrue(state.isWaitingForScore());
        state.confirmScore(6);
        assertTrue(server.expect("\"command\"").contains("6:-1:6"));
        server.send("{\"type\":\"action\",\"pid\":1,\"action\":\"score\",\"data\":\"6:-1:6\"}");
        assertEquals("over-claim: the 2 made, 4 to the opponent", 4, state.getMyScore());
        assertEquals(4, state.getHisScore());

        opponent("move \"move\":\"NC5C\"");
        // 5C pairs 5H at a count of 25, worth 2, but Bob claims 1 and gets only that: 4 + 1 = 5.
        // My 5S then makes a pair royal worth 6, claimed exactly: 4 + 6 = 10.
        opponent("action \"action\":\"score\",\"data\":\"1:-1:1\"");
        assertEquals("under-claim: only the 1 claimed of the pair", 5, state.getHisScore());
        state.sendMoveToServer(Card.fromString("5S"), false);
        server.send("{\"type\":\"action\",\"pid\":1,\"action\":\"score\",\"data\":\"6:-1:6\"}");
        assertEquals("exact claim: pair royal", 10, state.getMyScore());
    }

    @Test
    public void manualShowClaimsSettleEachPile() throws Exception {
        server.send("{\"type\":\"table\",\"tid\":5,\"owner\":1,\"options\":{\"manualScoring\":true},\"seats\":[2,1]}");
        state = (GameState) TestServer.data().getMyTable().getGameState();
        // The load line puts a manual-scoring table straight into the show, with no points yet.
        server.send("{\"type\":\"load\",\"gameStatus\":1,\"active\":1,\"scores\":[0,0],"
                + "\"status\":\"1:7:0:JH5H5SJDJC:0:JHTS6SKHAS:JH2C3D4H9C:JH:N:-1:-1:-1:5H5SJDJC:##\"}");
        assertEquals(Phase.SHOW, state.getPhase());
        assertEquals(0, state.getMyScore());
        // South (mine) 20 claimed 20, north (the pone's) 0 claimed 1, my crib 7 claimed 5.
        opponent("action \"action\":\"score\",\"data\":\"20:1:5\"");
        assertEquals("20 exact, 5 of the crib, 1 overclaimed by the pone", 26, state.getMyScore());
        assertEquals(0, state.getHisScore());
        assertFalse(state.shouldConfirmFinalScore());
    }
}
