package com.syvavex.cribbage.game.model;

import com.syvavex.base.BaseApplication;
import com.gcgames.cribbage.R;

import java.util.List;

/**
 * Scores of the show. In a show pile the first card is the starter and the rest is the hand, or
 * the crib for CENTER_CARDS. A pile with a face-down card scores nothing.
 */
public enum ShowCombination {
    FIFTEENS(R.string.COMB_FIFTEENS_d),
    PAIRS(R.string.COMB_PAIRS_d),
    RUNS(R.string.COMB_RUNS_d),
    FLUSH(R.string.COMB_FLUSH_d),
    NOBS(R.string.COMB_NOBS_d);

    private final int message;

    ShowCombination(int message) {
        this.message = message;
    }

    public int getScore(Pile pile, GameState.PileType type) {
        List<Card> cards = pile.getCards();
        if (cards.isEmpty() || !pile.isOpen())
            return 0;
        Card starter = cards.get(0);
        List<Card> hand = cards.subList(1, cards.size());
        int score = 0;
        switch (this) {
            case FIFTEENS:
                // 2 for each distinct set of cards summing to 15
                for (int set = 1; set < (1 << cards.size()); set++) {
                    int sum = 0;
                    for (int i = 0; i < cards.size(); i++) {
                        if ((set & (1 << i)) != 0)
                            sum += cards.get(i).getRank().getValue();
                    }
                    score += (sum == 15) ? 2 : 0;
                }
                return score;
            case PAIRS:
                for (int i = 0; i < cards.size(); i++) {
                    for (int j = i + 1; j < cards.size(); j++)
                        score += (cards.get(i).getRank() == cards.get(j).getRank()) ? 2 : 0;
                }
                return score;
            case RUNS:
                return runs(cards);
            case FLUSH:
                // A hand of 3+ cards of one suit scores one per card, plus one with the starter.
                // The crib scores only when the starter matches too.
                if (hand.size() < 3)
                    return 0;
                for (Card card : hand) {
                    if (card.getSuit() != hand.get(0).getSuit())
                        return 0;
                }
                if (starter.getSuit() == hand.get(0).getSuit())
                    return cards.size();
                return (type == GameState.PileType.CENTER_CARDS) ? 0 : hand.size();
            case NOBS:
                // A jack in hand of the starter's suit
                for (Card card : hand) {
                    if (card.getRank() == Card.Rank.JACK && card.getSuit() == starter.getSuit())
                        return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    public String getMessage(int score) {
        return String.format(BaseApplication.getInstance().getString(message), score);
    }

    /**
     * The longest run of 3+ ranks times the ways to pick it (a double run counts twice).
     */
    private static int runs(List<Card> cards) {
        int[] counts = new int[Card.Rank.values().length];
        for (Card card : cards)
            counts[card.getRank().ordinal()]++;
        int best = 0, bestLength = 0;
        for (int start = 0; start < counts.length; start++) {
            if (counts[start] == 0 || (start > 0 && counts[start - 1] > 0))
                continue;
            int length = 0, ways = 1;
            while (start + length < counts.length && counts[start + length] > 0)
                ways *= counts[start + length++];
            if (length >= 3 && length > bestLength) {
                bestLength = length;
                best = length * ways;
            }
        }
        return best;
    }
}
