/*
 * Base screen for a game. onCreate inflates the game's layout and looks up the shared views by id,
 * so that layout must contain every one of them. Each resume checks login when the game requires
 * it and listens to the DataProvider for seat changes until pause; onPostResume then sets the Join
 * and invite buttons from table and state. The menu is built once through onCreateMenu, opened and
 * closed by the menu key or button, and refreshed through onUpdateMenu before each opening.
 */
package com.syvavex.base.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.data.network.ConnectManager;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.login.LoginActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;

/**
 * The game screen of any game on this base: the status line, the side column (clocks, buttons, mini
 * chat), the reconnection notice, the connection-problems indicator and the menu. The game sets
 * table and state when it resumes, and listens to the state itself.
 */
public abstract class BaseGameActivity extends Activity implements OnGameStateChangedListener, MenuView.OnMenuItemClickListener {
    /**
     * The game sets these in its onResume; refreshSeatButtons reads table only when state is set.
     */
    protected BaseTable table;
    protected BaseGameState state;
    protected StatusLine statusLine;
    protected ViewGroup rightColumn;
    protected ClockView clockView;
    protected View banButton;
    protected ReconnectionView reconnectionView;
    protected MiniChat miniChat;
    protected MenuView menu;
    protected View connectionProblemsIndicator;
    private View joinButton;
    private View invitePlayersButton;
    private View inviteEveryoneButton;

    /**
     * Registered in onResume and removed in onPause, so the seat buttons follow data changes only
     * while the screen is in front.
     */
    private final DataProvider.OnDataChangedListener seatsListener = new DataProvider.OnDataChangedListener() {
        @Override
        public void onDataChanged() {
            refreshSeatButtons();
        }
    };

    protected abstract int getLayout();

    protected abstract View getLayoutRootElement();

    protected abstract int getMenuColumnsCount();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        statusLine = findViewById(R.id.statusLine);
        rightColumn = findViewById(R.id.rightColumn);
        clockView = findViewById(R.id.clockView);
        banButton = findViewById(R.id.banButton);
        reconnectionView = findViewById(R.id.reconnectionView);
        miniChat = findViewById(R.id.miniChat);
        menu = findViewById(R.id.menu);
        connectionProblemsIndicator = findViewById(R.id.connectionProblemsIndicator);
        joinButton = findViewById(R.id.joinButton);
        invitePlayersButton = findViewById(R.id.invitePlayersButton);
        inviteEveryoneButton = findViewById(R.id.inviteEveryoneButton);

        // The column count is set before onCreateMenu so that the buttons the game adds fall into
        // that grid.
        menu.setColumnCount(getMenuColumnsCount());
        menu.setOnMenuItemClickListener(this);
        onCreateMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Going to login finishes the screen, but the listener below is still added; the onPause
        // that follows removes it.
        if (isAuthorizationRequires() && !isLoggedIn()) {
            switchToLoginScreen();
        }
        getDataProvider().addListener(seatsListener);
    }

    /** Runs after the game's onResume has set table and state. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        refreshSeatButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getDataProvider().removeListener(seatsListener);
    }

    protected BaseTable getTable() {
        return table;
    }

    public BaseGameState getState() {
        return state;
    }

    protected ConnectManager getConnectManager() {
        return BaseApplication.getInstance().getConnectManager();
    }

    private DataProvider getDataProvider() {
        return getConnectManager().getTcpClient().getDataProvider();
    }

    /** Whether the screen needs a logged-in player; without one it goes to login on resume. */
    public boolean isAuthorizationRequires() {
        return false;
    }

    private boolean isLoggedIn() {
        // Logged in means both an open connection and a current player known to the DataProvider;
        // if either is missing, the player counts as logged out.
        return getConnectManager().getTcpClient().isConnected() && getDataProvider().getCurrentPlayer() != null;
    }

    protected void switchToLoginScreen() {
        // Both the base and the game may ask on the same resume; one login screen is enough.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP drops the activities above an existing login screen in the task instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected void showExitDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.game_exit_ask);
        b.setNegativeButton(R.string.no, null);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The table is left before the main hall is shown; CLEAR_TOP with SINGLE_TOP
                // reuses a running main hall rather than starting a new one.
                getDataProvider().leaveTable();
                Intent intent = new Intent(BaseGameActivity.this, MainHallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
        b.create().show();
    }

    protected void reconnect() {
        getConnectManager().attemptToReconnect();
    }

    /** While a seat is free, a watcher is offered Join and a seated player the invitations. */
    private void refreshSeatButtons() {
        // Example: with one seat still free, a watcher sees Join with both invite buttons hidden,
        // and a seated player sees the reverse. With all seats taken, or before the game sets
        // state, all three are hidden.
        boolean seatFree = state != null && !table.isAllPlaying();
        joinButton.setVisibility(seatFree && state.imWatching() ? View.VISIBLE : View.GONE);
        int invites = seatFree && state.imPlaying() ? View.VISIBLE : View.GONE;
        invitePlayersButton.setVisibility(invites);
        inviteEveryoneButton.setVisibility(invites);
    }

    /** Called once, when the menu is built: the game adds its buttons here. */
    protected void onCreateMenu() {
    }

    /** Called each time the menu opens. */
    protected void onUpdateMenu() {
    }

    @Override
    public void onMenuItemClick(int id) {
    }

    private void toggleMenu() {
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
        }
        else {
            // onUpdateMenu runs before the menu shows, so the game can update its items to the
            // current situation.
            onUpdateMenu();
            menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            // The menu key is consumed here and never reaches the default handling.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onMenuButtonClick(View v) {
        toggleMenu();
    }

    public void onChatButtonClick(View v) {
        Intent intent = new Intent(this, ChatActivity.class);
        // Only the table id goes along, so the chat opens without invite rows.
        intent.putExtra("intent_extra_table_id", table.getTid());
        startActivity(intent);
    }
}
