/*
 * Robolectric tests of the game screen (GameActivity) against a TestServer, played as pid 1, the
 * table owner. Most tests call open, which starts the server, sends Bob's player record and a seat
 * line for table 5, then builds the activity and pumps. A test then clicks views, presses dialog
 * buttons or calls the activity's handlers, and feeds server JSON lines with send. Checks read
 * view visibility and the status text, and look for the lines the app sent with expect, or use
 * awaitLine to show that none came within a time limit. The server is closed after each test.
 */
package com.syvavex.cribbage.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gcgames.cribbage.R;
import com.syvavex.TestServer;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.MenuView;
import com.syvavex.base.login.LoginActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Started in each test by open or directly; it stays null in the test that runs with no
     * server, which is why close checks it.
     */
    private TestServer server;
    private GameActivity activity;

    @After
    public void close() throws Exception {
        if (server != null)
            server.close();
    }

    /** Ann (pid 1, the owner) sits at seat 0 of table 5; seat 1 holds pid1 (-1: free). */
    private void open(int pid1) throws Exception {
        server = TestServer.start();
        server.send("{\"type\":\"player\",\"player\":{\"pid\":2,\"name\":\"Bob\",\"rating\":1500,\"tickets\":10}}");
        server.seat(5, 1, pid1);
        launch();
    }

    private void launch() {
        // setup() creates, starts, resumes and shows the activity. The pump follows, as after
        // every click in these tests, so the work the launch started has run before the checks.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestServer.pump();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String status() {
        return ((TextView)activity.findViewById(R.id.statusText)).getText().toString();
    }

    /**
     * Presses one of the dialog's buttons (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) and
     * pumps, so any line the button sends can be expected.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestServer.pump();
    }

    @Test
    public void startOnFullTable() throws Exception {
        // Seat 1 holds Bob, so the table is full: Start shows, and the invite and new-game buttons
        // stay hidden.
        open(2);
        assertEquals(View.VISIBLE, visibility(R.id.startButton));
        assertEquals(View.GONE, visibility(R.id.inviteButton));
        assertEquals(View.GONE, visibility(R.id.newGameButton));
        activity.findViewById(R.id.startButton).performClick();
        server.expect("\"command\":\"START\"");
        // After the click the status shows the please-wait text until the server answers; a reject
        // clears it to empty.
        assertEquals(activity.getString(R.string.VARI_PLEASE_WAIT), status());
        server.send("{\"type\":\"reject\"}");
        assertEquals("", status());
        // The server tells everyone that I pressed Start: the button goes.
        server.send("{\"type\":\"action\",\"pid\":1,\"action\":\"start_pressed\"}");
        assertEquals(View.GONE, visibility(R.id.startButton));
        // The opponent pressed Start after me: mine is sent again.
        server.send("{\"type\":\"action\",\"pid\":2,\"action\":\"start_pressed\"}");
        server.expect("\"command\":\"START\"");
    }

    @Test
    public void banBeforeTheGameThenResignAsks() throws Exception {
        open(2);
        assertEquals(View.VISIBLE, visibility(R.id.banButton));
        assertEquals(View.GONE, visibility(R.id.resignButton));
        // A start action by pid 1 begins the game: the ban and start buttons hide, and the resign
        // button, hidden before, is clicked next.
        server.send("{\"type\":\"action\",\"pid\":1,\"action\":\"start\"}");
        assertEquals(View.GONE, visibility(R.id.banButton));
        assertEquals(View.GONE, visibility(R.id.startButton));

        activity.findViewById(R.id.resignButton).performClick();
        // Resign asks first. The negative button sends nothing, as awaitLine gives null after 300
        // ms, while the positive one sends RESIGN.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(server.awaitLine("RESIGN", 300));
        activity.findViewById(R.id.resignButton).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        server.expect("\"command\":\"RESIGN\"");
    }

    @Test
    public void banSendsTheOpponentsPid() throws Exception {
        open(2);
        // The handler is called directly with a null view. The confirmed ban goes out as a tableop
        // line naming Bob's pid 2 and BAR.
        activity.onBanButtonClick(null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        String line = server.expect("\"tableop\"");
        assertTrue(line, line.contains("\"pid\":2") && line.contains("BAR"));
    }

    @Test
    public void newGameAfterTheEndThenStartOnceAccepted() throws Exception {
        open(2);
        server.send("{\"type\":\"action\",\"pid\":1,\"action\":\"start\"}");
        // A gameover after a start swaps Start for New game. The click sends RESTART, and only the
        // server's restart reply brings back the pre-game state, with PLAY_NO_START as the status.
        server.send("{\"type\":\"gameover\"}");
        assertEquals(View.VISIBLE, visibility(R.id.newGameButton));
        assertEquals(View.GONE, visibility(R.id.startButton));
        activity.findViewById(R.id.newGameButton).performClick();
        server.expect("\"command\":\"RESTART\"");
        server.send("{\"type\":\"restart\"}");
        assertEquals(activity.getString(R.string.PLAY_NO_START), status());
        assertEquals(View.VISIBLE, visibility(R.id.startButton));
        assertEquals(View.GONE, visibility(R.id.newGameButton));
    }

    @Test
    public void soundMenuItemFlipsSoundAndIcon() throws Exception {
        open(2);
        // Music is expected to be on at the start. A KEYCODE_MENU key-up opens the menu; index 1
        // of getCompoundDrawables is the top drawable, which holds the item's icon.
        assertTrue(SoundEngine.getInstance().isMusicOn());
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        MenuView.Item item = ((MenuView)activity.findViewById(R.id.menu)).getItemById(GameActivity.MENU_SOUND);
        assertEquals(R.drawable.img_sound_on, shadowOf(item.getCompoundDrawables()[1]).getCreatedFromResId());

        // One click turns the music off, swaps the icon to the off image and closes the menu.
        item.performClick();
        assertFalse(SoundEngine.getInstance().isMusicOn());
        assertEquals(R.drawable.img_sound_off, shadowOf(item.getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals(View.GONE, visibility(R.id.menu));
        // The on-screen Menu button opens it too.
        activity.findViewById(R.id.menuButton).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.menu));
    }

    @Test
    public void backClosesThePickerFirstThenLeaves() throws Exception {
        open(2);
        // The picker is shown by hand; the first back press only hides it and opens no dialog.
        activity.findViewById(R.id.manualPointPicker).setVisibility(View.VISIBLE);
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.manualPointPicker));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second back press asks to leave. Confirming sends leave, starts MainHallActivity and
        // finishes this activity.
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        server.expect("\"leave\"");
        assertEquals(MainHallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionProblemsShowTheIndicator() throws Exception {
        open(2);
        // The indicator shows only after the app notices the dropped link, so pumpUntil waits for
        // it. The status line is then INVISIBLE, not GONE.
        server.dropConnection();
        TestServer.pumpUntil(() -> visibility(R.id.connectionProblemsIndicator) == View.VISIBLE);
        assertEquals(View.INVISIBLE, visibility(R.id.statusLine));
    }

    @Test
    public void inviteEveryoneOncePerSecond() throws Exception {
        // Seat 1 is free (-1): the owner may invite one player or everyone, and the ban, start and
        // join buttons are hidden.
        open(-1);
        assertEquals(View.GONE, visibility(R.id.banButton));
        assertEquals(View.GONE, visibility(R.id.startButton));
        assertEquals(View.VISIBLE, visibility(R.id.inviteButton));
        assertEquals(View.GONE, visibility(R.id.joinButton));
        assertEquals(View.VISIBLE, visibility(R.id.inviteEveryoneButton));
        // The throttle counts whole seconds of the clock: both clicks fall early in one second.
        while (System.currentTimeMillis() % 1000 > 500)
            Thread.sleep(5);
        // The loop lets the clicks start at most 500 ms into a second. At 12.730 s it sleeps until
        // about 13.000 s, so both clicks fall in the same whole second.
        View invite = activity.findViewById(R.id.inviteEveryoneButton);
        invite.performClick();
        invite.performClick();
        // Only one invite line, addressed to ALL, goes out. After the sent notice shows in the
        // mini chat, awaitLine confirms that no second invite came within 300 ms.
        assertTrue(server.expect("\"invite\"").contains("\"ALL\""));
        TestServer.pump();
        String chat = ((TextView)activity.findViewById(R.id.miniChat)).getText().toString();
        assertTrue(chat, chat.contains(activity.getString(R.string.TABLE_INVITATION_SENT)));
        assertNull(server.awaitLine("\"invite\"", 300));
    }

    @Test
    public void watcherJoinsAFreeSeat() throws Exception {
        server = TestServer.start();
        // Here the app first asks to watch table 5, and the server sees the WATCH line. Only then
        // is the table seated with a free seat (-1) and the activity launched.
        TestServer.data().joinTable(null, 5, SendMessageHelper.JoinMode.WATCH, false, null);
        server.expect("\"WATCH\"");
        server.seat(5, 2, -1);
        launch();
        // A watcher sees Join, not invite-everyone, and Join sends a join line in PLAY mode.
        assertEquals(View.VISIBLE, visibility(R.id.joinButton));
        assertEquals(View.GONE, visibility(R.id.inviteEveryoneButton));
        activity.findViewById(R.id.joinButton).performClick();
        assertTrue(server.expect("\"join\"").contains("\"PLAY\""));
    }

    @Test
    public void noTableAndNoConnectionGoesToLogin() {
        // It finishes while resuming, so it is never shown.
        activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
        // No server was started here. Exactly one activity, LoginActivity, is started, since the
        // second getNextStartedActivity gives null, and the game activity finishes.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
