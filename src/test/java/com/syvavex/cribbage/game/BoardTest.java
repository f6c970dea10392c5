/*
 * Tests the game board through its touch, manual-scoring and rendering entry points. open logs in,
 * seats Bob at seat 0 and me at seat 1 at table 5 with the given options, replays server lines
 * such as a deal or a load, and opens the game screen. The board's private card layouts are read
 * by reflection, and taps turn board positions, which grow upward, into view coordinates. The peg
 * test renders the score board into a GL10 proxy that records the first vertex of each vertex
 * pointer, so peg positions can be compared across scores.
 */
package com.syvavex.cribbage.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gcgames.cribbage.R;
import com.syvavex.TestServer;
import com.syvavex.cribbage.game.model.Card;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.game.model.Side;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The board of the game screen, drawn by the GL stand-in; I (pid 1) deal from seat 1. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private TestServer server;
    private GameActivity activity;
    private GameBoard board;

    @After
    public void close() throws Exception {
        // Every test sets server, either through open or directly in the peg test, before close
        // runs.
        server.close();
    }

    private void open(String options, String... lines) throws Exception {
        server = TestServer.start();
        server.send("{\"type\":\"player\",\"player\":{\"pid\":2,\"name\":\"Bob\"}}");
        server.send("{\"type\":\"table\",\"tid\":5,\"owner\":1,\"options\":" + options + ",\"seats\":[2,1]}");
        for (String line : lines)
            server.send(line);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestServer.pump();
        board = activity.findViewById(R.id.gameBoard);
        // The layouts and taps below can only be used once the board is initialized.
        assertTrue(board.isInitialized());
    }

    private CardsLayout layout(String name) throws Exception {
        // The layouts are private fields of GameBoard reached by name, so renaming either field
        // breaks these tests.
        Field field = GameBoard.class.getDeclaredField(name);
        field.setAccessible(true);
        return (CardsLayout) field.get(board);
    }

    private CardView find(CardsLayout layout, String card) {
        return layout.find(Card.fromString(card));
    }

    /** Touches are in view coordinates, y down; the board's are y up. */
    private void tap(CardView card) {
        // Flips y into view coordinates; for example, a card at board y 100 on a board 600 high is
        // touched at view y 500.
        float y = board.getHeight() - card.getPosition().getY();
        board.onDragStarted(card.getPosition().getX(), y);
        // The drag starts and stops at the same point with zero velocity, so the board sees a tap
        // rather than a drag.
        board.onDragStoped(card.getPosition().getX(), y, 0, 0);
        TestServer.pump();
    }

    @Test
    public void tapDropsToTheCribFaceDownAndDragBackUndoes() throws Exception {
        // The deal line gives me six cards, so after the first tap five remain.
        open("{}", "{\"type\":\"action\",\"pid\":1,\"action\":\"start\"}", "{\"type\":\"deal\",\"kind\":2,\"cards\":\"5H5SJDJC2C3D\"}");
        CardsLayout mine = layout("myCards"), centre = layout("centerCards");
        tap(find(mine, "2C"));
        // A card sent to the crib goes out face down, and the move names it as ##.
        assertTrue(server.expect("\"move\"").contains("SC##"));
        assertEquals(5, mine.getCards().size());
        assertEquals(1, centre.getCards().size());
        assertTrue(centre.getCards().get(0).isHidden());

        CardView dropped = centre.getCards().get(0);
        float startY = board.getHeight() - dropped.getPosition().getY();
        float endY = board.getHeight() - mine.getFrame().centerY();
        // Drags the face-down card from the centre to the middle of my hand's frame; this sends
        // the reverse move and brings my hand back to six cards.
        board.onDragStarted(dropped.getPosition().getX(), startY);
        board.onDragMoved(0, endY - startY);
        board.onDragStoped(mine.getFrame().centerX(), endY, 0, 0);
        TestServer.pump();
        assertTrue(server.expect("\"move\"").contains("CS##"));
        assertEquals(6, mine.getCards().size());
        assertEquals(0, centre.getCards().size());
        assertEquals(6, activity.getState().getMyPile().size());

        // Two cards down with undo allowed: the crib waits for the status line's Confirm.
        tap(find(mine, "2C"));
        tap(find(mine, "3D"));
        // Neither tap has sent a move yet; Confirm sends both crib moves and then hides itself.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmButton).getVisibility());
        activity.findViewById(R.id.confirmButton).performClick();
        assertTrue(server.expect("SC2C") != null && server.expect("SC3D") != null);
        assertEquals(View.GONE, activity.findViewById(R.id.confirmButton).getVisibility());
    }

    @Test
    public void cardPassingThirtyOneSnapsBack() throws Exception {
        open("{}", "{\"type\":\"load\",\"gameStatus\":1,\"active\":1,\"scores\":[0,0],"
                + "\"status\":\"1:3:0:5H5SJDJC:0:####:TS6S5C5D:JH:N:-1:-1:-1:5H5SJDJC:##\"}");
        CardsLayout mine = layout("myCards");
        // The centre holds TS 6S 5C 5D, a count of 26, so the jack (10) would reach 36 and has to
        // snap back, while 5H reaches exactly 31.
        CardView jack = find(mine, "JD");
        // Copies the coordinates before the tap, so the check below compares against the card's
        // old place.
        CardView.Position before = new CardView.Position(jack.getPosition().getX(), jack.getPosition().getY(), 0);
        tap(jack);
        assertTrue(mine.getCards().contains(jack));
        assertEquals(before.getX(), jack.getPosition().getX(), 0.5f);
        // Waits up to 200 for a move line, and the test expects none to arrive.
        assertNull(server.awaitLine("\"move\"", 200));
        tap(find(mine, "5H"));
        assertTrue("a card that makes 31 goes", server.expect("\"move\"").contains("SC5H"));
    }

    @Test
    public void bottomManualPanelKeepsMyHandsPickedPoints() throws Exception {
        // With manualScoring on and the load in the show phase, the bottom manual-scoring panel is
        // visible.
        open("{\"manualScoring\":true}", "{\"type\":\"load\",\"gameStatus\":1,\"active\":1,\"scores\":[0,0],"
                + "\"status\":\"1:7:0:JH5H5SJDJC:0:JHTS6SKHAS:JH2C3D4H9C:JH:N:-1:-1:-1:5H5SJDJC:##\"}");
        assertEquals(GameState.Phase.SHOW, activity.getState().getPhase());
        ManualScoringView bottom = activity.findViewById(R.id.bottomManualScoring);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // Opening the picker from the bottom panel and then picking 8 stores the points on that
        // panel.
        board.onSelectPoints(bottom);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manualPointPicker).getVisibility());
        board.onScorePicked(8);
        // A game-start callback comes between picking and confirming, and the picked 8 has to
        // survive it.
        board.onGameStarted();
        TestServer.pump();
        assertEquals(activity.getString(R.string.manual_scoring_points_d, 8), ((TextView) bottom.getChildAt(0)).getText().toString());
        board.confirmFinalScore();
        // The score command's data has to begin with the picked 8.
        assertTrue(server.expect("\"command\"").contains("\"8:-1:"));
    }

    /** Pegs are drawn as quads: the lower left corner of each pin drawn, in board units. */
    private final List<float[]> quads = new ArrayList<>();
    /**
     * Answers every GL call with 0, false or null according to its return type; each
     * glVertexPointer call also records the x and y at the start of the buffer passed as its
     * fourth argument.
     */
    private final GL10 recordingGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glVertexPointer")) {
                    FloatBuffer b = (FloatBuffer) args[3];
                    quads.add(new float[] {b.get(0), b.get(1)});
                }
                Class<?> type = method.getReturnType();
                // int and boolean returns need non-null defaults, because returning null for a
                // primitive return type throws when it is unboxed.
                return type == int.class ? 0 : type == boolean.class ? false : null;
            });

    private float[] pegs(ScoreBoard scoreBoard) {
        // Clears the record so that indexes 1 and 2 refer to this render only.
        quads.clear();
        scoreBoard.render(recordingGl);
        // background, red peg, black peg, two labels, then the rear pegs
        return new float[] {quads.get(1)[0], quads.get(1)[1], quads.get(2)[0], quads.get(2)[1]};
    }

    @Test
    public void pegsFollowTheScore() throws Exception {
        server = TestServer.start();
        ScoreBoard scoreBoard = new ScoreBoard(recordingGl);
        // The frame is 50 wide and runs from y 320 at the top down to 0.
        scoreBoard.setFrame(new android.graphics.RectF(0, 320, 50, 0));
        scoreBoard.setScore(0, 30, 0, 5);
        float[] at30and5 = pegs(scoreBoard);
        scoreBoard.setScore(0, 31, 0, 5);
        float[] at31 = pegs(scoreBoard);
        assertEquals("31 turns into the second red column, same row", at30and5[1], at31[1], 0.01f);
        assertTrue(at31[0] > at30and5[0]);

        // Moving black by one is animated, so the sleep lets the animation finish before the
        // positions are read.
        scoreBoard.increaseScore(Side.BLACK, 1);
        Thread.sleep(900);
        // The first render after the sleep is discarded and only the second is read; by then
        // isAnimating has to be false.
        pegs(scoreBoard);
        float[] at6 = pegs(scoreBoard);
        // An equal x and a different y mean the black peg stayed in its column and moved to
        // another hole.
        assertEquals("black moved one hole along its column", at30and5[2], at6[2], 0.01f);
        assertTrue(at6[3] != at30and5[3]);
        assertTrue(!scoreBoard.isAnimating());
    }
}
