package com.syvavex.base.game.model;

/** Colour of a seat's clock and pegs: BLACK is the local player, WHITE the opponent. */
public enum Color {
    BLACK, WHITE
}
