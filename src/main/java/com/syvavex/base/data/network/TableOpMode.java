package com.syvavex.base.data.network;

/** What a table owner does to a player (the `tableop` line). */
public enum TableOpMode {
    BAR
}
