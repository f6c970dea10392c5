/*
 * Holds the table-level game state that each concrete game builds on: my seat and side, the turn,
 * the game and round flags, the status text and a clock per colour. Server events arrive through
 * the public methods (onActionRecieved, roundOver, gameOver, commandRecieved and the like). These
 * update the flags, then notify every OnGameStateChangedListener, looping over a copy so a
 * listener may add or remove itself during its callback. While a game runs, setCurrentTurn starts
 * the clock for the side's colour. checkMyTime then schedules itself on the main looper to call
 * onMyTimeExpired once my time limit has passed.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * What every two-seat game shares: who I am at the table, whose turn it is, the clock, the status
 * message and the listeners. DataProvider hands each server line for the table to the handler here
 * that the game overrides.
 */
public abstract class BaseGameState {
    public enum TableSide {
        SOUTH, NORTH;

        public TableSide reverse() {
            return this == SOUTH ? NORTH : SOUTH;
        }

        /** "S" or "N" (or the full name); anything else is no side. */
        public static TableSide fromString(String value) {
            // Compares the trimmed value, ignoring case, with the full name or its first letter,
            // so "s" and " North " both match; no match returns null.
            for (TableSide side : values())
                if (side.name().equalsIgnoreCase(value.trim()) || side.name().substring(0, 1).equalsIgnoreCase(value.trim()))
                    return side;
            return null;
        }
    }

    /** Game actions as the server names them. */
    public enum Action {
        TRNID("trnid"), START("start"), START_PRESSED("start_pressed"), SKIP("skip"), NEXT("next"), SCORE("score"), BOGUS("bogus");
        public final String value;

        Action(String value) {
            this.value = value;
        }

        /**
         * The match is exact and case-sensitive, and an unknown name throws
         * IllegalArgumentException instead of returning null.
         */
        public static Action fromValue(String value) {
            for (Action action : values())
                if (action.value.equals(value))
                    return action;
            throw new IllegalArgumentException("Unknown action " + value);
        }
    }

    /** Requests one side makes of the other. */
    public enum Command {
        ABORT
    }

    public interface OnStatusChangedListener {
        void onStatusChanged();
    }

    protected BaseTable table;
    protected Player me;
    protected TableSide mySide;
    protected TableSide myOp;
    protected TableSide currentTurn;
    /**
     * Notified only through copies of this list, so a listener that removes itself during a
     * callback does not disturb the loop.
     */
    protected List<OnGameStateChangedListener> listeners = new ArrayList<>();
    protected GameClock clock = new GameClock();
    /**
     * Set in this class only when my own START_PRESSED action arrives.
     */
    protected boolean waitingForOpponentToStart;

    private boolean gameInProgress;
    private boolean roundInProgress;
    private boolean gameOver;
    private boolean opponentConnectionLost;
    private String statusMessage = "";
    private OnStatusChangedListener statusListener;
    /**
     * Bound to the main looper, so timeCheck runs on the UI thread whichever thread changed the
     * turn.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single reused Runnable, so removeCallbacks can cancel exactly the pending time check.
     */
    private final Runnable timeCheck = new Runnable() {
        @Override
        public void run() {
            checkMyTime();
        }
    };

    public BaseGameState(BaseTable table) {
        this.table = table;
        // me is read from the data provider once, when the state is built.
        this.me = getDataProvider().getCurrentPlayer();
    }

    protected DataProvider getDataProvider() {
        return BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
    }

    public BaseTable getTable() {
        return table;
    }

    public abstract boolean isMyTurn();

    public abstract boolean canMove();

    public abstract Color getMyColor();

    protected abstract Color colorForSide(TableSide side);

    protected abstract void refreshStatusMessage();

    public abstract void loadGame(byte gameStatus, byte active, int[] scores, String status);

    public abstract void onDealRecieved(int type, String cards);

    public abstract void onScoresRecieved(int orientation, int[] scores);

    protected abstract void onRestartAccepted();

    protected abstract void onTableOptionsChanged();

    protected abstract boolean onCommandRecieved(Command command, TableSide side, Object data);

    protected boolean shouldUrgeOtherPlayer() {
        return true;
    }

    protected boolean isContinuePressed() {
        return false;
    }

    /** Called when my clock passes the table's time limit. */
    protected void onMyTimeExpired() {
        // When this is reached from checkMyTime, no timeCheck is pending, so stopping the clock is
        // all that is left to do.
        clock.stop();
    }

    public boolean imPlaying() {
        // Seated means getSeat returns 0 or more for this table; a null me counts as watching.
        return me != null && me.getSeat(table) >= 0;
    }

    public boolean imWatching() {
        return !imPlaying();
    }

    public boolean isGameInProgress() {
        return gameInProgress;
    }

    /** True once a game has ended at this table and no new one has started. */
    public boolean isGameOver() {
        return gameOver;
    }

    /** True after I pressed Start and before the game begins. */
    public boolean isWaitingForOpponentToStart() {
        return waitingForOpponentToStart;
    }

    public void setGameInProgress(boolean inProgress) {
        // Only a real change acts. Starting clears gameOver and zeroes both clocks; stopping sets
        // gameOver and stops the clock along with its pending check. Listeners then hear
        // onGameStarted or onGameFinished, and the status message is rebuilt last.
        if (gameInProgress == inProgress)
            return;
        gameInProgress = inProgress;
        if (inProgress) {
            gameOver = false;
            clock.reset();
        } else {
            gameOver = true;
            stopClock();
        }
        for (OnGameStateChangedListener listener : new ArrayList<>(listeners)) {
            if (inProgress)
                listener.onGameStarted();
            else
                listener.onGameFinished();
        }
        refreshStatusMessage();
    }

    public void setRoundInProgress(boolean inProgress) {
        if (roundInProgress == inProgress)
            return;
        roundInProgress = inProgress;
        for (OnGameStateChangedListener listener : new ArrayList<>(listeners)) {
            if (inProgress)
                listener.onRoundStarted();
            else
                listener.onRoundFinished();
        }
    }

    protected void setCurrentTurn(TableSide side) {
        setCurrentTurn(side, false);
    }

    /** Gives the turn to a side, starting its clock; force tells the listeners even when the side keeps it. */
    protected void setCurrentTurn(TableSide side, boolean force) {
        // Without force, giving the turn to the side that already has it does nothing, so the
        // running clock is not restarted.
        if (side == currentTurn && !force)
            return;
        currentTurn = side;
        // A null side means it is nobody's turn: the clock stops and listeners are not told.
        if (side == null) {
            stopClock();
            return;
        }
        Color color = colorForSide(side);
        // Outside a game the turn still moves and listeners hear of it, but no clock runs.
        if (gameInProgress) {
            clock.start(color);
            // Any check scheduled for the previous turn is dropped before this turn schedules its
            // own.
            handler.removeCallbacks(timeCheck);
            checkMyTime();
        }
        for (OnGameStateChangedListener listener : new ArrayList<>(listeners))
            listener.onTurnChanged(color);
    }

    public GameClock getClock() {
        return clock;
    }

    private void checkMyTime() {
        int limit = table.getOpt().timeLimit;
        if (limit <= 0 || !imPlaying() || clock.getRunning() != getMyColor())
            return;
        // Example: a 60 s limit with 45,000 ms used leaves 15,000 ms, so the check runs again
        // after 15 s; by then left is 0 or less and the time expires.
        long left = limit * 1000L - clock.getElapsedTime(getMyColor());
        if (left <= 0)
            onMyTimeExpired();
        else
            handler.postDelayed(timeCheck, left);
    }

    private void stopClock() {
        clock.stop();
        handler.removeCallbacks(timeCheck);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    protected void setStatusMessage(String message) {
        // The listener fires on every call, even when the message is unchanged, and it runs on the
        // calling thread.
        statusMessage = message;
        if (statusListener != null)
            statusListener.onStatusChanged();
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        // There is only one status listener, so setting a new one replaces the old one.
        statusListener = listener;
    }

    public void addOnGameStateChangedListener(OnGameStateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnGameStateChangedListener(OnGameStateChangedListener listener) {
        listeners.remove(listener);
    }

    public void onMoveRecieved(Player player, String rawMove) {
    }

    public void onActionRecieved(Player player, Action action, byte[] data) {
        // START begins both the game and its first round. START_PRESSED counts only for my own
        // press, and player is compared with me by reference.
        if (action == Action.START) {
            setGameInProgress(true);
            setRoundInProgress(true);
        } else if (action == Action.START_PRESSED && player == me) {
            waitingForOpponentToStart = true;
            refreshStatusMessage();
        }
    }

    public void onPlayerJoined(Player player) {
        refreshStatusMessage();
    }

    public void onPlayerLeft(Player player) {
        refreshStatusMessage();
    }

    /** The table is left: the clock stops. */
    public void onShutdown() {
        stopClock();
    }

    public void restartAccepted() {
        onRestartAccepted();
    }

    public void tableOptionsChanged() {
        onTableOptionsChanged();
        refreshStatusMessage();
    }

    public void commandRecieved(Command command, Player player, Object data) {
        // A null player, or one without a seat, gives -1 and so a null side. Seat 1 maps to SOUTH
        // and seat 0 to NORTH.
        int seat = player == null ? -1 : player.getSeat(table);
        onCommandRecieved(command, seat == 1 ? TableSide.SOUTH : seat == 0 ? TableSide.NORTH : null, data);
    }

    public void roundOver() {
        setRoundInProgress(false);
    }

    public void gameOver() {
        // The round is closed before the game, so listeners hear onRoundFinished before
        // onGameFinished.
        setRoundInProgress(false);
        setGameInProgress(false);
    }

    public void reject() {
        for (OnGameStateChangedListener listener : new ArrayList<>(listeners))
            listener.onReject();
    }

    public void connectionProblems(boolean started) {
        for (OnGameStateChangedListener listener : new ArrayList<>(listeners)) {
            if (started)
                listener.onConnectionProblemsStart();
            else
                listener.onConnectionProblemsEnd();
        }
    }

    public boolean isOpponentConnectionLost() {
        return opponentConnectionLost;
    }

    public void opponentConnection(boolean lost) {
        // The flag is stored even when it is unchanged, and listeners hear about it again each
        // time.
        opponentConnectionLost = lost;
        for (OnGameStateChangedListener listener : new ArrayList<>(listeners)) {
            if (lost)
                listener.onOpponentLostConnection();
            else
                listener.onOpponentReconnected();
        }
    }

    public void scoresChanged() {
        for (OnGameStateChangedListener listener : new ArrayList<>(listeners))
            listener.onScoreChanged();
    }

    @Override
    public String toString() {
        return "table " + table.getTid() + ", me " + me + ", in progress " + gameInProgress + ", turn " + currentTurn;
    }
}
