package com.syvavex.base.model;

/** Who an invitation to a table goes to. */
public enum InviteType {
    ALL, PLAYER
}
