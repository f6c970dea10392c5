package com.syvavex.base.model;

import com.syvavex.base.game.model.BaseGameState;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of two seats. Seat 1 is the dealer (south) and seat 0 the pone (north); the server
 * re-seats the players each deal. The game state is made once per table.
 */
public abstract class BaseTable {
    public interface OnTableChangedListener {
        void onPlayersSwap();
        void onPlayersChanged();
        void onOptionsChanged();
    }

    private final int tid;
    private int owner;
    private TableOptions opt = new TableOptions();
    private final Player[] players = new Player[2];
    private BaseGameState gameState;
    private final List<OnTableChangedListener> listeners = new ArrayList<>();

    protected BaseTable(int tid) {
        this.tid = tid;
    }

    protected abstract BaseGameState createGameState();

    public int getTid() {
        return tid;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public TableOptions getOpt() {
        return opt;
    }

    public void setOpt(TableOptions opt) {
        this.opt = opt;
        if (gameState != null)
            gameState.tableOptionsChanged();
        for (OnTableChangedListener listener : new ArrayList<>(listeners))
            listener.onOptionsChanged();
    }

    public Player getPlayer(int seat) {
        return players[seat];
    }

    /** Seats the players as the server says, telling the state and the listeners what changed. */
    public void setPlayers(Player seat0, Player seat1) {
        Player old0 = players[0], old1 = players[1];
        if (old0 == seat0 && old1 == seat1)
            return;
        players[0] = seat0;
        players[1] = seat1;
        if (old0 != null && old0 == seat1 && old1 == seat0) {
            for (OnTableChangedListener listener : new ArrayList<>(listeners))
                listener.onPlayersSwap();
        } else if (gameState != null) {
            // A state made later reads the seats itself.
            for (Player p : new Player[] {old0, old1})
                if (p != null && p != seat0 && p != seat1)
                    getGameState().onPlayerLeft(p);
            for (Player p : new Player[] {seat0, seat1})
                if (p != null && p != old0 && p != old1)
                    getGameState().onPlayerJoined(p);
        }
        for (OnTableChangedListener listener : new ArrayList<>(listeners))
            listener.onPlayersChanged();
    }

    public boolean isAllPlaying() {
        return players[0] != null && players[1] != null;
    }

    public Player getBlackPlayer() {
        return players[0];
    }

    public Player getWhitePlayer() {
        return players[1];
    }

    public BaseGameState getGameState() {
        if (gameState == null)
            gameState = createGameState();
        return gameState;
    }

    /** Drops a state that went out of step; the next getGameState makes a fresh one. */
    public void resetGameState() {
        if (gameState != null)
            gameState.onShutdown();
        gameState = null;
    }

    public void addOnTableChangedListener(OnTableChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnTableChangedListener(OnTableChangedListener listener) {
        listeners.remove(listener);
    }
}
