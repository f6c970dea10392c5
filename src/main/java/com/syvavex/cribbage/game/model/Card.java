package com.syvavex.cribbage.game.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A playing card, written as two chars: rank (A23456789TJQK) then suit (CDHS). "##" is a
 * face-down card, whose rank and suit are null.
 */
public class Card {
    public enum Rank {
        ACE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8), NINE(9), TEN(10),
        JACK(10), QUEEN(10), KING(10);
        private final int value;
        Rank(int value) { this.value = value; }
        /**
         * Count value: ace 1, face cards 10.
         */
        public int getValue() {
            return value;
        }
    }
    public enum Suit {
        CLUBS, DIAMONDS, HEARTS, SPADES
    }

    // Symbols in the order of the enums above
    private static final String RANKS = "A23456789TJQK";
    private static final String SUITS = "CDHS";
    private static final String UNKNOWN = "##";

    private final Rank rank;
    private final Suit suit;
    private Side tag;

    /**
     * A face-down card.
     */
    public Card() {
        this(null, null);
    }

    private Card(Rank rank, Suit suit) {
        this.rank = rank;
        this.suit = suit;
    }

    public static Card fromString(String s) {
        if (UNKNOWN.equals(s))
            return new Card();
        int r = s.length() == 2 ? RANKS.indexOf(s.charAt(0)) : -1;
        int u = s.length() == 2 ? SUITS.indexOf(s.charAt(1)) : -1;
        if (r >= 0 && u >= 0)
            return new Card(Rank.values()[r], Suit.values()[u]);
        throw new IllegalArgumentException("Bad card: " + s);
    }

    /**
     * Reads a run of two-char cards; whitespace (an empty status field) is skipped.
     */
    public static List<Card> parseCards(String s) {
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                cards.add(fromString(s.substring(i, Math.min(i + 2, s.length()))));
                i++;
            }
        }
        return cards;
    }

    public boolean isUnknown() {
        return rank == null;
    }

    public boolean isOpen() {
        return !isUnknown();
    }

    public Rank getRank() {
        return rank;
    }

    public Suit getSuit() {
        return suit;
    }

    /**
     * The side that played the card; the board colours discards by it.
     */
    public void setTag(Side tag) {
        this.tag = tag;
    }

    public Side getTag() {
        return tag;
    }

    // Rank and suit only: the tag is ignored and face-down cards equal each other.
    @Override public boolean equals(Object o) {
        return o instanceof Card && ((Card) o).rank == rank && ((Card) o).suit == suit;
    }

    @Override public int hashCode() {
        return Objects.hash(rank, suit);
    }

    @Override public String toString() {
        return isUnknown() ? UNKNOWN : "" + RANKS.charAt(rank.ordinal()) + SUITS.charAt(suit.ordinal());
    }
}
