package com.syvavex.cribbage.game.model;

import com.syvavex.base.BaseApplication;
import com.gcgames.cribbage.R;

import java.util.List;

/**
 * Scores during play. The first values score the card just played against the current count;
 * the last four are awarded by name by GameState. A count of 31 is added by GameState too.
 */
public enum PlayCombination {
    FIFTEEN(R.string.COMB_FIFTEEN_d, 0),
    PAIR(R.string.COMB_PAIR_d, 2),
    PAIR_ROYAL(R.string.COMB_PAIR_ROYAL_d, 3),
    DOUBLE_PAIR_ROYAL(R.string.COMB_DOUBLE_PAIR_ROYAL_d, 4),
    RUN_OF_THREE(R.string.COMB_RUN_OF_THREE_d, 3),
    RUN_OF_FOUR(R.string.COMB_RUN_OF_FOUR_d, 4),
    RUN_OF_FIVE(R.string.COMB_RUN_OF_FIVE_d, 5),
    RUN_OF_SIX(R.string.COMB_RUN_OF_SIX_d, 6),
    RUN_OF_SEVEN(R.string.COMB_RUN_OF_SEVEN_d, 7),
    ONE_FOR_THE_LAST(R.string.COMB_ONE_FOR_THE_LAST_d, 0),
    THIRTY_ONE_FOR_TWO(R.string.COMB_THIRTY_ONE_FOR_TWO_d, 0),
    TWO_FOR_THE_JACK(R.string.COMB_TWO_FOR_THE_JACK_d, 0),
    THREE_FOR_LAST(R.string.COMB_THREE_FOR_LAST_d, 0);

    private final int message;
    /**
     * Cards in the combination: the same-rank cards of a pair, the length of a run.
     */
    private final int size;

    PlayCombination(int message, int size) {
        this.message = message;
        this.size = size;
    }

    /**
     * Scores the last card of the centre pile, which holds only the cards of the current count.
     * Only the best pair and the longest run score.
     */
    public int getScore(Pile centre) {
        List<Card> cards = centre.getCards();
        if (cards.isEmpty() || !centre.isOpen())
            return 0;
        switch (this) {
            case FIFTEEN:
                return centre.getCardsSum() == 15 ? 2 : 0;
            case PAIR:
            case PAIR_ROYAL:
            case DOUBLE_PAIR_ROYAL:
                // 2, 3 or 4 cards of a rank score 2, 6 or 12
                return sameRankAtEnd(cards) == size ? size * (size - 1) : 0;
            case RUN_OF_THREE:
            case RUN_OF_FOUR:
            case RUN_OF_FIVE:
            case RUN_OF_SIX:
            case RUN_OF_SEVEN:
                return longestRunAtEnd(cards) == size ? size : 0;
            default:
                return 0;
        }
    }

    public String getMessage(int score) {
        return String.format(BaseApplication.getInstance().getString(message), score);
    }

    private static int sameRankAtEnd(List<Card> cards) {
        Card.Rank rank = cards.get(cards.size() - 1).getRank();
        int n = 1;
        while (n < cards.size() && cards.get(cards.size() - 1 - n).getRank() == rank)
            n++;
        return n;
    }

    /**
     * The largest n >= 3 such that the last n cards, in any order, are n consecutive ranks; else 0.
     */
    private static int longestRunAtEnd(List<Card> cards) {
        for (int n = cards.size(); n >= 3; n--) {
            boolean[] seen = new boolean[Card.Rank.values().length];
            int min = Integer.MAX_VALUE, max = -1;
            boolean distinct = true;
            for (Card card : cards.subList(cards.size() - n, cards.size())) {
                int r = card.getRank().ordinal();
                distinct &= !seen[r];
                seen[r] = true;
                min = Math.min(min, r);
                max = Math.max(max, r);
            }
            if (distinct && max - min == n - 1)
                return n;
        }
        return 0;
    }
}
