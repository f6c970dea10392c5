package com.syvavex.base.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** Options of a table, as the server sends them and CreateTableActivity edits them. */
public class TableOptions implements Serializable {
    /** Price of a game in tickets; 0 is free. */
    public int cost;
    /** Laps of 60 holes: 1 is a 61-point game, 2 a 121-point game. */
    public int maxPoints = 2;
    /** Ordinal of Cribbage.GameType. */
    public int gameType = 1;
    public boolean manualScoring;
    public boolean discardDisplayed = true;
    /** Seconds each player may think in a game; 0 is no limit. */
    public int timeLimit;

    public static TableOptions fromJson(JSONObject json) {
        TableOptions o = new TableOptions();
        o.cost = json.optInt("cost", o.cost);
        o.maxPoints = json.optInt("maxPoints", o.maxPoints);
        o.gameType = json.optInt("gameType", o.gameType);
        o.manualScoring = json.optBoolean("manualScoring", o.manualScoring);
        o.discardDisplayed = json.optBoolean("discardDisplayed", o.discardDisplayed);
        o.timeLimit = json.optInt("timeLimit", o.timeLimit);
        return o;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("cost", cost).put("maxPoints", maxPoints).put("gameType", gameType)
                .put("manualScoring", manualScoring).put("discardDisplayed", discardDisplayed).put("timeLimit", timeLimit);
    }
}
