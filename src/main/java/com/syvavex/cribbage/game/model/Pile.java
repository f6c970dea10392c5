package com.syvavex.cribbage.game.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of cards: a hand, the centre, the crib, the stock or the discards.
 */
public class Pile {
    private final List<Card> cards = new ArrayList<>();

    public void replaceAll(List<Card> newCards) {
        cards.clear();
        cards.addAll(newCards);
    }

    public void add(Card card) {
        cards.add(card);
    }

    public boolean remove(Card card) {
        return cards.remove(card);
    }

    public Card popLast() {
        return cards.remove(cards.size() - 1);
    }

    public int size() {
        return cards.size();
    }

    public void clear() {
        cards.clear();
    }

    /**
     * The live list, not a copy.
     */
    public List<Card> getCards() {
        return cards;
    }

    /**
     * Sum of the count values of the open cards.
     */
    public int getCardsSum() {
        int sum = 0;
        for (Card card : cards) {
            if (card.isOpen())
                sum += card.getRank().getValue();
        }
        return sum;
    }

    /**
     * True when no card is face down (so also for an empty pile).
     */
    public boolean isOpen() {
        for (Card card : cards) {
            if (card.isUnknown())
                return false;
        }
        return true;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Card card : cards)
            sb.append(card);
        return sb.toString();
    }
}
