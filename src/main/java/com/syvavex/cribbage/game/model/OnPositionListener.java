/*
 * Declares only callbacks, one per kind of card movement; onCardMoved names both piles and the
 * card that moved between them.
 */
package com.syvavex.cribbage.game.model;

/**
 * Told by GameState when cards change place.
 */
public interface OnPositionListener {
    void onMyCardsRecieved();

    void onDealRecieved();

    void onFirstCardRecieved(Card firstCard);

    void onCardMoved(GameState.PileType source, GameState.PileType destination, Card card);

    void onCenterCardsDiscard();

    void onNewRound();
}
