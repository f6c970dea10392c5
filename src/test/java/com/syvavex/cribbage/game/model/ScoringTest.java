/*
 * Unit tests of the cribbage scoring enums on Piles built from card strings. PlayCombination
 * scores the centre pile during play, and ShowCombination scores a five-card show pile whose first
 * card is the starter, with the pile type choosing hand or crib rules. The last test checks Card
 * parsing, including ## for an unknown card.
 */
package com.syvavex.cribbage.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syvavex.cribbage.game.model.GameState.PileType;

import org.junit.Test;

import java.util.List;

public class ScoringTest {

    /**
     * Cards are two-character codes, rank then suit (T for ten); ## is a card whose face is
     * unknown.
     */
    private static Pile pile(String cards) {
        Pile pile = new Pile();
        pile.replaceAll(Card.parseCards(cards));
        return pile;
    }

    /**
     * Scores one combination against the centre pile; the cases below show that only combinations
     * ending in its last card count.
     */
    private static int play(String centre, PlayCombination combination) {
        return combination.getScore(pile(centre));
    }

    // Sum of all show combinations; the first card is the starter
    private static int show(String cards, PileType type) {
        int total = 0;
        for (ShowCombination combination : ShowCombination.values())
            total += combination.getScore(pile(cards), type);
        return total;
    }

    @Test
    public void playScoresTheLastCard() {
        // 7 + 8 = 15 scores 2; 7 + 7 = 14 scores nothing.
        assertEquals(2, play("7H8C", PlayCombination.FIFTEEN));
        assertEquals(0, play("7H7C", PlayCombination.FIFTEEN));

        // Only the best pair scores
        assertEquals(2, play("9D5H5C", PlayCombination.PAIR));
        assertEquals(6, play("5H5C5D", PlayCombination.PAIR_ROYAL));
        assertEquals(0, play("5H5C5D", PlayCombination.PAIR));
        assertEquals(12, play("3H3C3D3S", PlayCombination.DOUBLE_PAIR_ROYAL));
        assertEquals(0, play("3H3C3D3S", PlayCombination.PAIR_ROYAL));

        // Runs in any order; only the longest scores; an interrupting card breaks the run
        assertEquals(3, play("4H6C5D", PlayCombination.RUN_OF_THREE));
        assertEquals(4, play("3S4H6C5D", PlayCombination.RUN_OF_FOUR));
        assertEquals(0, play("3S4H6C5D", PlayCombination.RUN_OF_THREE));
        assertEquals(7, play("AS3H2C5D4S7H6C", PlayCombination.RUN_OF_SEVEN));
        // The 9 splits 4-6 from 5, so no run forms, and the count of 24 is no fifteen.
        for (PlayCombination combination : PlayCombination.values())
            assertEquals(0, play("4H6C9D5S", combination));

        // A count of 31 is left to GameState
        int total = 0;
        // 10 + 10 + 10 + 1 = 31, but no combination scores it.
        for (PlayCombination combination : PlayCombination.values())
            total += play("THJCKDAS", combination);
        assertEquals(0, total);
    }

    @Test
    public void showScoresKnownHands() {
        // A 5D starter with 5H 5C 5S JD in hand makes 29, including one for the jack that matches
        // the starter's suit. Even cards and a queen can make no fifteen, pair, run or flush.
        assertEquals(29, show("5D5H5C5SJD", PileType.SOUTH_CARDS));
        assertEquals(0, show("2C4D6H8SQC", PileType.NORTH_CARDS));

        // Four hearts with a spade starter: a flush in hand, none in the crib
        assertEquals(4, ShowCombination.FLUSH.getScore(pile("KS2H4H6H8H"), PileType.SOUTH_CARDS));
        assertEquals(0, ShowCombination.FLUSH.getScore(pile("KS2H4H6H8H"), PileType.CENTER_CARDS));
        assertEquals(5, ShowCombination.FLUSH.getScore(pile("KH2H4H6H8H"), PileType.CENTER_CARDS));

        // JD in hand matches the 4D starter; with JD as the starter, JC in hand does not.
        assertEquals(1, ShowCombination.NOBS.getScore(pile("4DJD2C3H8S"), PileType.SOUTH_CARDS));
        assertEquals(0, ShowCombination.NOBS.getScore(pile("JD4DJC3H8S"), PileType.SOUTH_CARDS));

        // 3-4-5-5: two runs of three
        assertEquals(6, ShowCombination.RUNS.getScore(pile("3C4D5H5S9C"), PileType.SOUTH_CARDS));

        // Face-down cards do not crash the count
        assertEquals(0, show("####", PileType.NORTH_CARDS));
    }

    @Test
    public void parsesMixedCards() {
        // Unknown cards keep their place in the list, print back as ##, and equal a new Card();
        // known cards compare by rank and suit.
        List<Card> cards = Card.parseCards("AC##TDKS");
        assertEquals(4, cards.size());
        assertTrue(cards.get(1).isUnknown());
        assertEquals("AC##TDKS", pile("AC##TDKS").toString());
        assertEquals(Card.fromString("TD"), cards.get(2));
        assertEquals(new Card(), cards.get(1));
        assertNotEquals(Card.fromString("TH"), cards.get(2));
    }
}
