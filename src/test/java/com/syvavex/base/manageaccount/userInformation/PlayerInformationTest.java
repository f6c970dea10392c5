/*
 * Checks the player information screen and its three tabs. open(true) logs in as Ann and sends her
 * account, ladder and statistics data; open(false) opens the screen with no server, so every field
 * falls back to a default. Helpers read a row's data text, read a plain text view, or switch tabs
 * by clicking and pumping. Other tests check the screens that the invite and edit buttons start,
 * and the invitations badge as it follows the invites list.
 */
package com.syvavex.base.manageaccount.userInformation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvavex.TestServer;
import com.syvavex.base.R;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player information screen as the main hall opens it, with Ann's player line from the server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInformationTest {
    private TestServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null)
            server.close();
    }

    /**
     * The player line comes after start so it adds details to pid 1, which start has already made
     * Ann with 10 tickets and rating 1500.
     */
    private Activity open(boolean loggedIn) throws Exception {
        if (loggedIn) {
            server = TestServer.start();
            server.send("{\"type\":\"player\",\"player\":{\"pid\":1,\"account\":{\"gender\":\"M\",\"realName\":"
                    + "{\"firstName\":\"Ann\",\"lastName\":\"\"},\"yob\":1990,\"email\":\"ann@example.org\","
                    + "\"address\":{\"country\":\"UK\"}},\"ladder\":{\"weekWon\":7,\"weekLost\":3,\"monthWon\":9,"
                    + "\"rank\":4,\"nTrnGamesWon\":6},\"statistics\":{\"nGames\":12,\"nWin\":8}}}");
        }
        // Pumps once after setup so updates posted to the main looper are shown before the fields
        // are read.
        Activity activity = Robolectric.buildActivity(PlayerInformationActivity.class, new Intent()).setup().get();
        TestServer.pump();
        return activity;
    }

    private static String row(Activity activity, int id) {
        // Each row is an included layout whose value is the child with id data; its label is the
        // child with id description.
        return ((TextView) activity.findViewById(id).findViewById(R.id.data)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tab(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestServer.pump();
    }

    @Test
    public void playerInfoTabShowsAccount() throws Exception {
        Activity activity = open(true);
        assertEquals("Ann", text(activity, R.id.playerName));
        // Tickets and rating come from the me line sent by start, not from the later player line.
        assertEquals("10", text(activity, R.id.ticketsTextView));
        assertEquals("★ 1500", text(activity, R.id.ratingTextView));
        assertEquals("Ann", row(activity, R.id.firstName));
        // An empty last name shows as ?, the same placeholder as absent fields such as city and
        // phone.
        assertEquals("?", row(activity, R.id.lastName));
        assertEquals("1990", row(activity, R.id.birthday));
        assertEquals(activity.getString(R.string.male), row(activity, R.id.gender));
        assertEquals("ann@example.org", row(activity, R.id.email));
        assertEquals("?", row(activity, R.id.city));
        assertEquals("?", row(activity, R.id.phone));
    }

    @Test
    public void withoutLoginFieldsShowPlaceholders() throws Exception {
        Activity activity = open(false);
        // With no logged-in player, the tickets field shows the literal text null.
        assertEquals("null", text(activity, R.id.ticketsTextView));
        assertEquals("?", row(activity, R.id.birthday));
        assertEquals("Unknown", row(activity, R.id.gender));
        assertEquals("?", row(activity, R.id.firstName));
        tab(activity, R.id.gameStatisticTab);
        assertEquals("?", row(activity, R.id.games));
        assertEquals("1", row(activity, R.id.weekWonLost));
    }

    @Test
    public void gameStatisticTabShowsWonLostRatio() throws Exception {
        Activity activity = open(true);
        tab(activity, R.id.gameStatisticTab);
        assertEquals(activity.getString(R.string.rating), ((TextView) activity.findViewById(R.id.rating)
                .findViewById(R.id.description)).getText().toString());
        assertEquals("1500", row(activity, R.id.rating));
        assertEquals("12", row(activity, R.id.games));
        assertEquals("8", row(activity, R.id.gamesWon));
        // The week row shows 2 for weekWon 7 and weekLost 3, and the month row shows 9 for
        // monthWon 9 with no monthLost given.
        assertEquals("2", row(activity, R.id.weekWonLost));
        assertEquals("9", row(activity, R.id.monthWonLost));
    }

    @Test
    public void ladderStatisticTabShowsLadder() throws Exception {
        Activity activity = open(true);
        tab(activity, R.id.ladderStatisticTab);
        assertEquals("4", row(activity, R.id.ladderRank));
        assertEquals("6", row(activity, R.id.tourneysGamesWon));
        // The player line gives no tournament count, so this row shows 0.
        assertEquals("0", row(activity, R.id.tourneys));
    }

    @Test
    public void inviteAndEditOpenTheirScreens() throws Exception {
        Activity activity = open(true);
        // Each click starts one activity, and getNextStartedActivity takes them one at a time, so
        // the second check sees only the edit screen.
        activity.findViewById(R.id.inviteButton).performClick();
        assertEquals(InvitesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.editButton).performClick();
        assertEquals(ManageAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeFollowsPendingInvitations() throws Exception {
        Activity activity = open(true);
        TextView badge = activity.findViewById(R.id.invitationsCountBadge);
        assertEquals(View.GONE, badge.getVisibility());
        // The list has two invitations, and one of them has no pid; the badge still counts 2.
        server.send("{\"type\":\"invites\",\"list\":[{\"tid\":5,\"pid\":2},{\"tid\":6}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // An empty list hides the badge instead of showing 0.
        server.send("{\"type\":\"invites\",\"list\":[]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
