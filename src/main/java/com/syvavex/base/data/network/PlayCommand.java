package com.syvavex.base.data.network;

/** Commands a player sends for the whole game (the `play` line). */
public enum PlayCommand {
    START, RESTART, CONTINUE, RESIGN, ABORT
}
