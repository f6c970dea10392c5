package com.syvavex.base.game;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.syvavex.cribbage.game.model.GameState;

/**
 * The line under the board: the state's status message and the one button for the step the player
 * is at. The buttons are worked out again on every status change.
 */
public class StatusLine extends LinearLayout {

    public interface OnStatusLineClickDefaultListener {
        void onStartClicked();
        void onNewGameClicked();
        void onContinueClicked();
        void onConfirmClicked();
        void onScoreClicked();
        void onInviteClicked();
    }

    private final TextView text;
    private final View startButton;
    private final View newGameButton;
    private final View inviteButton;
    private final View confirmButton;
    private final View scoreButton;
    private final View continueButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseGameState state;
    private OnStatusLineClickDefaultListener listener;
    private CharSequence previousMessage = "";

    public StatusLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.status_line, this);
        text = findViewById(R.id.statusText);
        startButton = findViewById(R.id.startButton);
        newGameButton = findViewById(R.id.newGameButton);
        inviteButton = findViewById(R.id.inviteButton);
        confirmButton = findViewById(R.id.confirmButton);
        scoreButton = findViewById(R.id.scoreButton);
        continueButton = findViewById(R.id.continueButton);

        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (v == startButton) {
                    listener.onStartClicked();
                } else if (v == newGameButton) {
                    listener.onNewGameClicked();
                } else if (v == inviteButton) {
                    listener.onInviteClicked();
                } else if (v == confirmButton) {
                    listener.onConfirmClicked();
                } else if (v == scoreButton) {
                    listener.onScoreClicked();
                } else if (v == continueButton) {
                    listener.onContinueClicked();
                }
            }
        };
        for (View button : new View[] {startButton, newGameButton, inviteButton, confirmButton, scoreButton, continueButton}) {
            button.setOnClickListener(click);
        }
    }

    /** Follows this state's status message; the state has one status listener, and it is this line. */
    public void setState(BaseGameState state) {
        this.state = state;
        state.setOnStatusChangedListener(new BaseGameState.OnStatusChangedListener() {
            @Override
            public void onStatusChanged() {
                refresh();
            }
        });
        refresh();
    }

    public void setOnStatusLineButtonClickListener(OnStatusLineClickDefaultListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int color) {
        text.setTextColor(color);
    }

    public void setTextSize(float size) {
        text.setTextSize(size);
    }

    /** Shows a message of the screen's own until the next status change or restorePreviousMessage. */
    public void displayMessage(int resId) {
        previousMessage = text.getText();
        text.setText(resId);
    }

    public void restorePreviousMessage() {
        text.setText(previousMessage);
    }

    private void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return;
        }
        text.setText(state.getStatusMessage());
        refreshButtons();
    }

    private void refreshButtons() {
        BaseTable table = state.getTable();
        boolean seated = state.imPlaying();
        boolean running = state.isGameInProgress();
        String status = state.getStatusMessage();
        // An ended game stays over until the next one starts; once the server has accepted a new
        // game, the state says so by asking for Start.
        boolean restarted = getContext().getString(R.string.PLAY_NO_START).equals(status);
        show(startButton, seated && table.isAllPlaying() && !running && !state.isWaitingForOpponentToStart()
                && (!state.isGameOver() || restarted));
        show(newGameButton, seated && state.isGameOver() && !restarted);
        show(inviteButton, seated && !table.isAllPlaying());

        // The phase rules belong to cribbage, the only game on this base.
        GameState game = state instanceof GameState ? (GameState)state : null;
        boolean playing = seated && running && game != null;
        // isMyTurn stays true in the drop phase until the crib is confirmed, by hand or on its own.
        show(confirmButton, playing && game.getPhase() == GameState.Phase.DROP_TO_CRIB && game.isMyTurn()
                && game.getMyPile().size() == game.getTable().getDealSize() - 2);
        show(scoreButton, playing && game.getPhase() == GameState.Phase.SHOW && game.getTable().isManualScoring()
                && game.shouldConfirmFinalScore());
        // The state asks for Continue exactly when the show is settled and Continue not yet sent.
        show(continueButton, playing && getContext().getString(R.string.CONTINUE).equals(status));
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }
}
