/*
 * Receives the events BaseGameState reports; each registered listener is called in turn, and a
 * turn change passes the colour of the side to move.
 */
package com.syvavex.base.game.model;

public interface OnGameStateChangedListener {
    void onGameStarted();
    void onGameFinished();
    void onRoundStarted();
    void onRoundFinished();
    void onTurnChanged(Color initiativeColor);
    void onPhaseChanged();
    void onScoreChanged();
    void onConnectionProblemsStart();
    void onConnectionProblemsEnd();
    void onOpponentLostConnection();
    void onOpponentReconnected();
    void onReject();
}
