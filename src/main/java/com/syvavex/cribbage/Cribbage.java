package com.syvavex.cribbage;

public class Cribbage {
    /**
     * Five- or six-card cribbage, named by the cards dealt to each hand.
     */
    public enum GameType {
        FIVE_CARD(5),
        SIX_CARD(6);

        private final int cardsInHand;

        GameType(int cardsInHand) {
            this.cardsInHand = cardsInHand;
        }

        public int getCardsInHand() {
            return cardsInHand;
        }
    }
}
