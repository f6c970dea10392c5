package com.syvavex.cribbage.game.model;

/**
 * Told by GameState when points are scored. The combination may be null for a settled claim.
 */
public interface OnScoreChangeListener {
    void onScoreDuringPlay(Side side, PlayCombination combination, int score);

    void onScoreDuringShow(GameState.PileType pile, ShowCombination combination, int score);

    void onScoreCountingComplete(Side side);
}
