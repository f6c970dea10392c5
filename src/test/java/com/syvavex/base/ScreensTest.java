/*
 * Exercises the app's screens under Robolectric. Each test builds an activity, finds widgets by
 * their visible text anywhere in the view tree, clicks them and pumps the main looper. It then
 * checks which activity was started next or which line the stub server received. Tests that need
 * the network start a TestServer, which tearDown closes; the empty-name test runs without one. The
 * flows covered are login, the main hall opening a game for a seat or for watching, chat
 * invitations, editing table options through the create-table screen, and the help page falling
 * back to English.
 */
package com.syvavex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.TestServer;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.help.HelpActivity;
import com.syvavex.base.login.LoginActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.cribbage.game.GameActivity;
import com.syvavex.cribbage.mainhall.CreateTableActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private TestServer server;

    @After
    public void tearDown() throws Exception {
        // The server stays null in tests that never connect, such as the empty-name login.
        if (server != null)
            server.close();
    }

    @Test
    public void emptyNameIsRefused() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the search.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.string.login_button);
        // Refusing the login means three things: an error text is shown, the activity stays open,
        // and no other screen is started.
        assertNotNull(find(login, TextView.class, login.getString(R.string.login_empty_name)));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginReachesMainHallOnMe() throws Exception {
        // This test uses a bare server instead of start() because the login line has to come from
        // the login screen itself.
        server = new TestServer();
        // The port has to be set before the login screen connects, or the login would go
        // elsewhere.
        SettingPreferences.Companion.getInstance().setServerPort(server.getPort());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        find(login, EditText.class, null).setText("Ann");
        click(login, R.string.login_button);
        assertTrue(server.expect("\"login\"").contains("\"Ann\""));
        // The screen only moves on to the main hall, and finishes itself, once the me reply
        // arrives.
        server.send("{\"type\":\"me\",\"player\":{\"pid\":1,\"name\":\"Ann\"}}");
        assertStarted(login, MainHallActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void tableOpensGameOnce() throws Exception {
        server = TestServer.start();
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class).setup().get();
        assertNotNull(find(hall, TextView.class, hall.getString(R.string.mainhall_player_s, "Ann")));
        server.seat(1, 2, 1);
        assertStarted(hall, GameActivity.class);
        // getNextStartedActivity already consumed the first start, so a non-null result here would
        // mean the same seat line opened the game screen twice.
        server.seat(1, 2, 1);
        assertNull(shadowOf(hall).getNextStartedActivity());
    }

    @Test
    public void watchJoinsATableAndOpensGameAsWatcher() throws Exception {
        server = TestServer.start();
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class).setup().get();
        // The first click is made with the field empty; it shows the invalid-table message and
        // sends no join line.
        click(hall, R.string.mainhall_watch);
        assertNotNull(find(hall, TextView.class, hall.getString(R.string.mainhall_table_invalid)));
        find(hall, EditText.class, null).setText("7");
        click(hall, R.string.mainhall_watch);
        String join = server.expect("\"join\"");
        assertTrue(join, join.contains("\"tid\":7") && join.contains("\"WATCH\""));
        assertNull(server.awaitLine("\"join\"", 0)); // the empty field sent none
        // Seats 2 and 3 leave me (pid 1) out of the game, so the game screen opens with me as a
        // watcher.
        server.seat(7, 2, 3);
        assertStarted(hall, GameActivity.class);
        assertTrue(TestServer.data().getMyTable().getGameState().imWatching());
    }

    @Test
    public void chatInvitesOnlyPlayersAwayFromTheTable() throws Exception {
        server = TestServer.start();
        server.send("{\"type\":\"player\",\"player\":{\"pid\":3,\"name\":\"Cy\"}}");
        // Ann sits at table 1 with Bob, while Cy is known but has no seat, so Cy is the player the
        // invite has to reach.
        server.seat(1, 2, 1);
        // The extras give the chat screen its table id and allow it to show the invite button.
        Intent intent = new Intent().putExtra("intent_extra_table_id", 1).putExtra("intent_extra_allow_invites_button", true);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        click(chat, R.string.chat_invite);
        assertTrue(server.expect("\"invite\"").contains("\"pid\":3"));
        // Counts the buttons labelled invite in the whole window; the count has to be exactly one
        // after the click.
        assertEquals(1, count(chat.getWindow().getDecorView(), chat.getString(R.string.chat_invite)));
    }

    @Test
    public void optionsAreEditedAndSent() throws Exception {
        GameActivity game = openGame();
        game.onMenuItemClick(GameActivity.MENU_OPTIONS);
        // The options menu starts the create-table screen for a result, and its intent is replayed
        // into a real activity so the options can be edited.
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        CreateTableActivity create = Robolectric.buildActivity(CreateTableActivity.class, request).setup().get();
        // The five-card and 61 choices go out on the wire as gameType 0 and maxPoints 1, as the
        // check below shows.
        click(create, R.string.create_table_five_card);
        click(create, R.string.create_table_61);
        click(create, R.string.create_table_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Robolectric does not deliver activity results by itself, so the result is fed back to
        // the game screen by hand, which makes it send the table line.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        String line = server.expect("\"table\"");
        assertTrue(line, line.contains("\"gameType\":0") && line.contains("\"maxPoints\":1"));
    }

    @Test
    public void helpShowsEnglishShortPage() throws Exception {
        GameActivity game = openGame();
        game.onMenuItemClick(GameActivity.MENU_HELP);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // The default locale is JVM-wide, so it is saved here and restored in finally to keep
        // other tests from seeing the change.
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("xx")); // no page in that language
        try {
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
            WebView web = find(help, WebView.class, null);
            // When the locale has no page of its own, the help screen loads the English short
            // page.
            assertEquals("file:///android_asset/help/en/help-short.html", shadowOf(web).getLastLoadedUrl());
            // Opening the asset shows the file the URL names is really packaged; a missing file
            // would throw IOException.
            help.getAssets().open("help/en/help-short.html").close();
        } finally {
            Locale.setDefault(saved);
        }
    }

    /**
     * Logs in, seats Bob and Ann at table 1 and opens the game screen, then pumps again so work
     * the screen posted during setup runs first.
     */
    private GameActivity openGame() throws Exception {
        server = TestServer.start();
        server.seat(1, 2, 1);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestServer.pump();
        return game;
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    /**
     * Clicks the button whose text matches the string resource, then pumps so posted work and any
     * sends to the server take place.
     */
    private static void click(Activity activity, int text) {
        find(activity, Button.class, activity.getString(text)).performClick();
        TestServer.pump();
    }

    /**
     * Searches the whole window and fails the test, naming the class and text, when nothing
     * matches.
     */
    private static <T extends View> T find(Activity activity, Class<T> cls, String text) {
        T view = find(activity.getWindow().getDecorView(), cls, text);
        assertNotNull("No " + cls.getSimpleName() + " " + text, view);
        return view;
    }

    /**
     * Depth-first search from view that returns the first match. With text null, any view of the
     * class matches; otherwise its text must be equal, and the cast to TextView holds only for
     * TextView subclasses.
     */
    private static <T extends View> T find(View view, Class<T> cls, String text) {
        if (cls.isInstance(view) && (text == null || text.equals(((TextView)view).getText().toString())))
            return cls.cast(view);
        // Views that are not groups fail the loop condition at once, so leaves end the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            T found = find(((ViewGroup)view).getChildAt(i), cls, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Unlike find, this does not stop at the first match: it adds up every Button in the subtree
     * whose text equals text.
     */
    private static int count(View view, String text) {
        int n = view instanceof Button && text.equals(((Button)view).getText().toString()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
            n += count(((ViewGroup)view).getChildAt(i), text);
        return n;
    }
}
