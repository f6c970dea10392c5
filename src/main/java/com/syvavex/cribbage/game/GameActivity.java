/*
 * Runs the Android screen for one networked cribbage table. It takes the player's table and game
 * state from the data provider and binds them to the board view, status line, clock, reconnection
 * view and mini chat. Button, menu and dialog taps become play, invite, table-option and ban
 * messages through the send helper. onResume fetches the table, or leaves for the main hall or
 * login when there is none, then registers listeners and refreshes control visibility; onPause
 * removes those same listeners. Panel sizes come from UIDimensions once the board reports it is
 * initialized, and only then is the covering screen view hidden.
 */
package com.syvavex.cribbage.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.network.TableOpMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.setting.PreferencesActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.utils.Sharing;
import com.syvavex.cribbage.CribbageApplication;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.mainhall.CreateTableActivity;
import com.syvavex.cribbage.model.Table;
import com.gcgames.cribbage.R;
import com.sebbia.utils.Log;

public class GameActivity extends BaseGameActivity implements GameBoard.OnInitializedListener, BaseTable.OnTableChangedListener {
    public static final int MENU_OPTIONS = 1;
    public static final int MENU_PREFERENCES = 2;
    public static final int MENU_HELP = 3;
    public static final int MENU_RECONNECT = 4;
    public static final int MENU_CLOSE = 5;
    public static final int MENU_SOUND = 6;
    public static final int MENU_INVITE_FRIENDS = 8;

    /**
     * Set when the activity object is constructed, before onCreate runs; dataProvider and
     * sendMessageHelper below are both derived from this client.
     */
    private TCPClient client = getConnectManager().getTcpClient();
    private DataProvider dataProvider = client.getDataProvider();
    private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(client);
    private GameBoard gameBoard;
    private Button abortButton;
    private Button resignButton;
    private Button chatButton;
    private TextView gamePriceView;
    private ViewGroup manualScoringColumn;

    private View screen;
    private View rootElement;
    private boolean canShowAd = true;

    @Override
    protected Table getTable() {
        return (Table)table;
    }

    @Override
    public GameState getState() {
        return (GameState)state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameBoard = findViewById(R.id.gameBoard);

        // Fully opaque ARGB colour for the status text, which is set one size smaller on normal
        // and small screens than on larger ones.
        statusLine.setTextColor(0xFFF2DA28);
        if (UIDimensions.screenSize == UIDimensions.ScreenSize.NORMAL || UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL) {
            statusLine.setTextSize(14.0f);
        }
        else {
            statusLine.setTextSize(16.0f);
        }

        statusLine.setOnStatusLineButtonClickListener(new StatusLine.OnStatusLineClickDefaultListener() {

            @Override
            public void onStartClicked() {
                Log.i("Start button clicked");
                statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
                // START is sent only when a current player is known; with none, just the wait
                // message is shown.
                Player me = dataProvider.getCurrentPlayer();
                if (me != null) {
                    sendMessageHelper.sendPlay(PlayCommand.START, me.getPid(), table.getTid());
                }
            }

            @Override
            public void onNewGameClicked() {
                Log.i("New game button clicked");
                // Sends RESTART for the current player and table, then shows the no-start message
                // until the server answers.
                sendMessageHelper.sendPlay(PlayCommand.RESTART, dataProvider.getCurrentPlayer().getPid(), table.getTid());
                statusLine.displayMessage(R.string.PLAY_NO_START);
            }

            @Override
            public void onContinueClicked() {
                Log.i("Continue button clicked");
                statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
                // The show confirmation goes through the game state, while crib and final-score
                // confirmations below go through the board.
                getState().confirmShow();
            }

            @Override
            public void onConfirmClicked() {
                Log.i("Confirm button clicked");
                statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
                gameBoard.confirmCrib();
            }

            @Override
            public void onScoreClicked() {
                Log.i("Score button clicked");
                statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
                gameBoard.confirmFinalScore();
            }

            @Override
            public void onInviteClicked() {
                onInviteButtonClick(null);
            }
        });

        // Raises the clock and ban button above their siblings in the right column so they draw on
        // top of them.
        rightColumn.bringChildToFront(clockView);
        rightColumn.bringChildToFront(banButton);

        abortButton = findViewById(com.syvavex.base.R.id.abortButton);
        resignButton = findViewById(com.syvavex.base.R.id.resignButton);
        chatButton = findViewById(com.syvavex.base.R.id.chatButton);

        // Hands the board the info and manual-scoring views from this activity's layout; it must
        // happen here, before onResume gives the board its state.
        gameBoard.hisInfoView = findViewById(R.id.hisInfoView);
        gameBoard.centerInfoView = findViewById(R.id.centerInfoView);
        gameBoard.myInfoView = findViewById(R.id.myInfoView);
        manualScoringColumn = findViewById(R.id.manualScoringColumn);
        // Both scoring views are looked up inside manualScoringColumn, whose size is set later in
        // onOpenglFinishedInitialization.
        gameBoard.centerManualScoring = manualScoringColumn.findViewById(R.id.centerManualScoring);
        gameBoard.bottomManualScoring = manualScoringColumn.findViewById(R.id.bottomManualScoring);

        gameBoard.manualPickerView = findViewById(R.id.manualPointPicker);

        gamePriceView = findViewById(R.id.gamePriceView);

        // Covering view that is shown on every resume and hidden only after the real panel sizes
        // have been applied.
        screen = findViewById(androidx.appcompat.R.id.screen);
        rootElement = findViewById(R.id.rootElement);
    }

    @Override
    protected void onResume() {
        super.onResume();

        screen.setVisibility(View.VISIBLE);
        // The table and its state are fetched again on every resume, so a state object replaced
        // while paused is picked up here.
        table = dataProvider.getMyTable();
        if (table == null) {
            // With no table, a connected client returns to the main hall, where CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance; otherwise the login screen is shown.
            // gameBoard.onResume still runs at the end in both cases.
            if (client.isConnected()) {
                Intent intent = new Intent(this, MainHallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            else {
                switchToLoginScreen();
            }
        }
        else {
            table.addOnTableChangedListener(this);
            state = table.getGameState();
            Log.e("Setting state: " + state);
            statusLine.setState(getState());
            clockView.setState(table, getState());
            reconnectionView.setState(getState());
            miniChat.setDataSource(table);
            gameBoard.setState(getState());

            // The board listens for positions, state changes and scores, and this activity for
            // state changes; onPause removes each of these registrations.
            getState().addOnPositionListener(gameBoard);
            getState().addOnGameStateChangedListener(gameBoard);
            getState().addOnScoreChangeListener(gameBoard);
            getState().addOnGameStateChangedListener(this);

            refreshTableDescription();
            refreshGameRules();
            refreshTickets();
            refreshBanButtonVisibility();
            refreshInviteButtonVisibility();
            refreshInfoBarButtonsVisibility();
            // If the board is already initialized, the sizing runs at once; otherwise it waits for
            // the board's callback, which onPause clears again.
            if (gameBoard.isInitialized()) {
                onOpenglFinishedInitialization();
            }
            else {
                gameBoard.setOnInitializedListener(this);
            }
            SoundEngine.getInstance().setGameTableVisible(true);
            if (!getState().imWatching() && canShowAd) {
                canShowAd = false;
            }
        }
        gameBoard.onResume();
    }

    @Override
    protected View getLayoutRootElement() {
        return rootElement;
    }

    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();

        menu.addButton(MENU_OPTIONS, com.syvavex.base.R.string.menu_options, com.syvavex.base.R.drawable.ic_menu_manage);
        menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
        menu.addButton(MENU_HELP, R.string.menu_help, R.drawable.ic_menu_help);
        menu.addButton(MENU_RECONNECT, R.string.menu_reconnect, com.syvavex.base.R.drawable.ic_menu_refresh);
        menu.addButton(MENU_CLOSE, com.syvavex.base.R.string.menu_close_table, com.syvavex.base.R.drawable.ic_menu_home);

        boolean soundOn = SoundEngine.getInstance().isMusicOn();
        menu.addButton(MENU_SOUND, com.syvavex.base.R.string.MB_SOUND,
                soundOn ? com.syvavex.base.R.drawable.img_sound_on : com.syvavex.base.R.drawable.img_sound_off);
    }

    @Override
    protected void onUpdateMenu() {
        super.onUpdateMenu();
        // Table options can be changed only by a seated player while the table still has a free
        // seat.
        menu.setVisibility(GameActivity.MENU_OPTIONS, getState().imPlaying() && !table.isAllPlaying());
    }

    @Override
    public void onMenuItemClick(int id) {
        switch (id) {
            case MENU_HELP: {
                Intent intent = new Intent(GameActivity.this, BaseApplication.getInstance().getHelpActivityClass());
                // The help activity receives a boolean extra whose key is the help asset path
                // pattern.
                intent.putExtra("file:///android_asset/help/{lang}/help-short.html", true);
                startActivity(intent);
                break;
            }
            case MENU_INVITE_FRIENDS: {
                Sharing.inviteFacebookFriends();
                break;
            }
            case MENU_OPTIONS: {
                Intent intent = new Intent(this, CreateTableActivity.class);
                // Opens table creation with the current options as defaults; the chosen options
                // come back in onActivityResult.
                intent.putExtra("DEFAULT_OPTIONS", table.getOpt());
                startActivityForResult(intent, 0);
                break;
            }
            case MENU_PREFERENCES: {
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                break;
            }
            case MENU_CLOSE: {
                showExitDialog();
                break;
            }
            case MENU_RECONNECT: {
                reconnect();
                break;
            }
            case MENU_SOUND: {
                // Flips music on or off; the icon shows the new setting, so if music was on it now
                // shows the sound-off image.
                boolean soundOn = SoundEngine.getInstance().isMusicOn();
                SoundEngine.getInstance().setIsMusicOn(!soundOn);
                menu.getItemById(id).setImageRes(soundOn ? com.syvavex.base.R.drawable.img_sound_off
                        : com.syvavex.base.R.drawable.img_sound_on);
                break;
            }
            default: {
                super.onMenuItemClick(id);
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (table != null) {
            // If the connection indicator is still showing, it is hidden and the status line made
            // visible again before leaving.
            if (connectionProblemsIndicator.getVisibility() == View.VISIBLE) {
                onConnectionProblemsEnd();
            }
            // Listener removal matches the registrations made in onResume; without it the old
            // state would keep calling into a paused activity.
            table.removeOnTableChangedListener(this);
            getState().removeOnGameStateChangedListener(this);
            getState().removeOnGameStateChangedListener(gameBoard);
            getState().removeOnPositionListener(gameBoard);
            getState().removeOnScoreChangeListener(gameBoard);
            // Cancels any card drag that is in progress.
            gameBoard.onDragCancelled();
            gameBoard.setOnInitializedListener(null);
            SoundEngine.getInstance().setGameTableVisible(false);
        }
        gameBoard.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // The options come back in the TABLE_OPTIONS extra; table is fetched again when
            // onResume found none, then the options are sent for that table.
            TableOptions options = (TableOptions)data.getSerializableExtra("TABLE_OPTIONS");
            if (options != null) {
                if (table == null) {
                    table = dataProvider.getMyTable();
                }
                sendMessageHelper.sendTable(table.getTid(), options);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the point picker if it is open; only otherwise does it ask about
        // leaving.
        if (gameBoard.manualPickerView.getVisibility() == View.VISIBLE) {
            gameBoard.manualPickerView.setVisibility(View.GONE);
        }
        else {
            showExitDialog();
        }
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    private void refreshInfoBarButtonsVisibility() {
        // Resign and abort are shown only while a game runs and the user holds a seat; a null
        // state hides them.
        if (state != null && state.isGameInProgress() && state.imPlaying()) {
            resignButton.setVisibility(View.VISIBLE);
            abortButton.setVisibility(View.VISIBLE);
        }
        else {
            resignButton.setVisibility(View.GONE);
            abortButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the rate limit is shared by every instance of this activity in the process.
     */
    private static int inviteUseCount = 0;
    private static double inviteLastUse = 0;
    
    /**
     * Times are whole seconds, because millis / 1000 is integer division, so "> 0.5" means at
     * least one second after the last invite. Past 5 seconds the count resets. Example: invites at
     * seconds 100, 101 and 102 are sent; at 103 the count is 3 and the click is dropped, but the
     * count still rises. Dropped clicks leave inviteLastUse alone, so from 108 on the count resets
     * and sending starts again.
     */
    public void onInviteEveryoneButtonClick(View v) {
        if (System.currentTimeMillis() / 1000 - inviteLastUse > 0.5) {
            if (System.currentTimeMillis() / 1000 - inviteLastUse > 5) {
                inviteUseCount = 0;
            }

            if (inviteUseCount++ < 3) {
                inviteLastUse = System.currentTimeMillis() / 1000;

                // An ALL-type invite is sent with player id -2, and a "> "-prefixed confirmation
                // is shown only in this table's local message feed.
                sendMessageHelper.sendInvite(-2, table.getTid(), InviteType.ALL);
                String message = "> " + CribbageApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT);
                dataProvider.showMessage(message, table.getTid(), 0);
            }
        }
    }

    public void onInviteButtonClick(View v) {
        // Opens chat limited to this table's players, with the invite button enabled.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("intent_extra_table_id", table.getTid());
        intent.putExtra("intent_extra_allow_invites_button", true);
        intent.putExtra("intent_extra_players_only", true);
        startActivity(intent);
    }

    public void onJoinButtonClick(View v){
        // Joins the current table as a player, not as a watcher.
        dataProvider.joinTable(this, table.getTid(), SendMessageHelper.JoinMode.PLAY, false, null);
    }

    public void onResignButtonClick(View v) {
        // The current player is read when the button is tapped and used later, when the dialog is
        // confirmed.
        final Player me = dataProvider.getCurrentPlayer();
        AlertDialog.Builder b = new AlertDialog.Builder(GameActivity.this);
        b.setTitle(com.syvavex.base.R.string.MB_CONFIRM);
        b.setMessage(com.syvavex.base.R.string.PLAY_ASK_RESIGN);
        b.setNegativeButton(R.string.no, null);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMessageHelper.sendPlay(PlayCommand.RESIGN, me.getPid(), table.getTid());
            }
        });
        b.create().show();
    }

    public void onAbortButtonClick(View v) {
        final Player me = dataProvider.getCurrentPlayer();
        AlertDialog.Builder b = new AlertDialog.Builder(GameActivity.this);
        b.setTitle(com.syvavex.base.R.string.PLAY_SELF_ABORT);
        b.setNegativeButton(R.string.no, null);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMessageHelper.sendPlay(PlayCommand.ABORT, me.getPid(), table.getTid());
                // After the abort request, the status line asks the user to wait for confirmation
                // or keep playing.
                statusLine.displayMessage(com.syvavex.base.R.string.PLAY_WAIT_CONFIRM_OR_KEEP_PLAYING);
            }
        });
        b.create().show();
    }

    public void onBanButtonClick(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.MB_WARNING);
        b.setMessage(com.syvavex.base.R.string.PLAY_ASK_BAR);
        b.setNegativeButton(R.string.no, null);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            // The opponent is the seat-0 player unless that player is the current one, compared by
            // reference, in which case it is seat 1; nothing is sent when that seat is empty.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Select opponent
                Player opponent = (table.getPlayer(0) == dataProvider.getCurrentPlayer() ? table.getPlayer(1) : table.getPlayer(0));
                if (opponent != null) {
                    sendMessageHelper.sendTableOp(opponent.getPid(), table.getTid(), TableOpMode.BAR);
                }
            }
        });
        b.create().show();
    }

    private void refreshTableDescription() {
        // The price view is hidden for free tables and otherwise shows the long ticket text.
        if (getTable().getOpt().cost == 0) {
            gamePriceView.setVisibility(View.GONE);
        }
        else {
            gamePriceView.setVisibility(View.VISIBLE);
            gamePriceView.setText(getTable().getTicketsStringLong());
        }
    }

    private void refreshGameRules() {
    }

    private void refreshTickets() {
    }

    private void refreshBanButtonVisibility() {
        Player me = dataProvider.getCurrentPlayer();
        // Banning is offered only to the seated owner, between games, and when every seat is
        // taken.
        if (getState().imPlaying() && table.getOwner() == me.getPid() && !getState().isGameInProgress() && table.isAllPlaying()) {
            banButton.setVisibility(View.VISIBLE);
        }
        else {
            banButton.setVisibility(View.GONE);
        }
    }

    /**
     * Despite its name, this controls the top clock, which is shown when watching or when the
     * table is full.
     */
    private void refreshInviteButtonVisibility() {
        if (getState().imWatching() || table.isAllPlaying()) {
            clockView.setTopClockVisible(true);

        }
        else {
            clockView.setTopClockVisible(false);
        }
    }

    @Override
    public void onPlayersSwap() {
        // do nothing
    }

    private void onOpponentFound() {
        refreshBanButtonVisibility();
        refreshInviteButtonVisibility();
    }

    private void onOpponentLeft() {
        refreshBanButtonVisibility();
        refreshInviteButtonVisibility();
    }

    @Override
    public void onPlayersChanged() {
        refreshTableDescription();
        refreshInfoBarButtonsVisibility();
        // Both the black and the white seat filled counts as having an opponent.
        if (table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
            onOpponentFound();
        }
        else {
            onOpponentLeft();
        }
    }

    @Override
    public void onOptionsChanged() {
        refreshGameRules();
        refreshTableDescription();
        refreshTickets();
    }

    @Override
    public void onGameStarted() {
        Log.d("on game started");
        refreshBanButtonVisibility();
        refreshInfoBarButtonsVisibility();
    }

    @Override
    public void onGameFinished() {
        Log.d("on game finished");
        refreshBanButtonVisibility();
        refreshInfoBarButtonsVisibility();
        // When a game finishes, the progress indicator is also hidden.
        hideProgressView();
    }

    @Override
    public void onRoundStarted() {
        Log.d("on round started");
    }

    @Override
    public void onRoundFinished() {
        Log.d("on round finished");
        hideProgressView();
        // The timer runs only for seated players: 3000 ms in total with ticks every 1000 ms.
        if (!getState().imWatching()) {
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
    }

    @Override
    public void onOpponentLostConnection() {

    }

    @Override
    public void onOpponentReconnected() {

    }

    @Override
    public void onTurnChanged(Color initiativeColor) {
    }

    @Override
    public void onPhaseChanged() {

    }

    @Override
    public void onScoreChanged() {

    }

    /**
     * The connection-problems indicator doubles as the progress view; onGameFinished,
     * onRoundFinished and onReject hide it as well.
     */
    private void showProgressView() {
        connectionProblemsIndicator.setVisibility(View.VISIBLE);
    }

    private void hideProgressView() {
        connectionProblemsIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionProblemsStart() {
        showProgressView();
        // INVISIBLE keeps the status line's space in the layout while the indicator shows.
        statusLine.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConnectionProblemsEnd() {
        hideProgressView();
        statusLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReject() {
        hideProgressView();
        // A rejected request drops the wait message and brings back what the status line showed
        // before.
        statusLine.restorePreviousMessage();
    }

    @Override
    protected int getLayout() {
        return com.syvavex.base.R.layout.game;
    }

    @Override
    protected int getMenuColumnsCount() {
        // Six columns, one for each of the six buttons added in onCreateMenu.
        return 6;
    }

    @Override
    public void onOpenglFinishedInitialization() {
        // Resize elements with real UI dimensions
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A zero left-panel width means the dimensions have not been computed, so sizing
                // would be meaningless.
                if (UIDimensions.leftPanelWidth == 0) throw new IllegalStateException();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)findViewById(R.id.rightColumn).getLayoutParams();
                params.width = UIDimensions.leftPanelWidth;

                // The status line spans between the left panel and the score board, with its
                // height taken from UIDimensions.
                params = (RelativeLayout.LayoutParams)statusLine.getLayoutParams();
                params.height = UIDimensions.statusLineHeight;
                params.leftMargin = UIDimensions.leftPanelWidth;
                params.rightMargin = UIDimensions.scoreBoardWidth;

                // The info and manual-scoring columns share the score-zone width and sit left of
                // the score board, above the status line.
                params = (RelativeLayout.LayoutParams)findViewById(R.id.infoColumn).getLayoutParams();
                params.width = UIDimensions.scoreZoneWidth;
                params.rightMargin = UIDimensions.scoreBoardWidth;
                params.bottomMargin = UIDimensions.statusLineHeight;

                params = (RelativeLayout.LayoutParams)manualScoringColumn.getLayoutParams();
                params.width = UIDimensions.scoreZoneWidth;
                params.rightMargin = UIDimensions.scoreBoardWidth;
                params.bottomMargin = UIDimensions.statusLineHeight;

                // A single layout request applies all four changed params; only after that is the
                // covering screen removed.
                findViewById(R.id.rootElement).requestLayout();
                screen.setVisibility(View.GONE);
            }
        });
    }
}
