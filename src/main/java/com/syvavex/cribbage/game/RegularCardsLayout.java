package com.syvavex.cribbage.game;

import com.syvavex.cribbage.game.CardView.Position;
import com.sebbia.utils.DIPConvertor;

/**
 * Cards side by side, centred in the frame, overlapping when they do not fit. In the show the first
 * card (the starter) can stand apart at the left.
 */
public class RegularCardsLayout extends CardsLayout {
	private boolean firstCardIsStarter;

	public RegularCardsLayout(float scale) {
		super(scale);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setFirstCardIsStarter(boolean firstCardIsStarter) {
		this.firstCardIsStarter = firstCardIsStarter;
	}

	@Override
	protected Position getSlot(int index, int count) {
		float w = getCardWidth();
		float h = getCardHeight();
		float y = frame.centerY();
		float left = frame.left;
		if (firstCardIsStarter && count > 1) {
			if (index == 0)
				return new Position(left + w / 2, y, w, h, 0);
			// The rest start half a card right of the starter.
			left += w * 1.5f;
			index--;
			count--;
		}
		float space = frame.right - left;
		float step = 0;
		if (count > 1)
			step = Math.max(0, Math.min(w + DIPConvertor.dptopx(4) * scale, (space - w) / (count - 1)));
		float rowWidth = w + step * (count - 1);
		float start = left + Math.max(0, (space - rowWidth) / 2);
		return new Position(start + w / 2 + index * step, y, w, h, 0);
	}
}
