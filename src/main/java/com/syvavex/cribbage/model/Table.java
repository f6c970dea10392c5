/*
 * Adapts the shared table base to cribbage: it creates the cribbage game state when the base asks
 * for one, and turns raw table option fields into typed values and localized label strings.
 */
package com.syvavex.cribbage.model;

import com.gcgames.cribbage.R;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.syvavex.cribbage.Cribbage;
import com.syvavex.cribbage.game.model.GameState;

/** A cribbage table: its rules come from the table options. */
public class Table extends BaseTable {
    public Table(int tid) {
        super(tid);
    }

    @Override
    protected BaseGameState createGameState() {
        return new GameState(this);
    }

    public Cribbage.GameType getGameType() {
        // The options keep the game type as an enum ordinal, and values() is indexed with it; an
        // ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        return Cribbage.GameType.values()[getOpt().gameType];
    }

    /** Cards dealt to each hand. */
    public int getDealSize() {
        return getGameType().getCardsInHand();
    }

    public boolean isManualScoring() {
        return getOpt().manualScoring;
    }

    public boolean isDiscardDisplayed() {
        return getOpt().discardDisplayed;
    }

    public String getTicketsStringLong() {
        return BaseApplication.getInstance().getString(R.string.TICKETS_d, getOpt().cost);
    }

    public String getMatchStringLong() {
        // Match length in points is maxPoints * 60 + 1, so maxPoints 0 gives 61 and maxPoints 1
        // gives 121.
        return BaseApplication.getInstance().getString(R.string.MATCH_d, getOpt().maxPoints * 60 + 1);
    }
}
