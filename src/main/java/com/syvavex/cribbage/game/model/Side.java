package com.syvavex.cribbage.game.model;

/**
 * Colour of a player: black is the local player, red the opponent.
 */
public enum Side {
    BLACK,
    RED
}
