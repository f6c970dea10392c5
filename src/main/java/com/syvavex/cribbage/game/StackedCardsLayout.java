package com.syvavex.cribbage.game;

import com.syvavex.cribbage.game.CardView.Position;
import com.sebbia.utils.DIPConvertor;

/**
 * All cards in one stack at the frame's centre, each a little lower and further right than the one
 * before, so the edges of the cards under the first one show.
 */
public class StackedCardsLayout extends CardsLayout {
	public StackedCardsLayout(float scale) {
		super(scale);
	}

	@Override
	protected Position getSlot(int index, int count) {
		float offset = index * DIPConvertor.dptopx(1) * scale;
		return new Position(frame.centerX() + offset, frame.centerY() - offset, getCardWidth(),
				getCardHeight(), 0);
	}
}
