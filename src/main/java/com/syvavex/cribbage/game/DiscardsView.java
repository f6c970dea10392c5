package com.syvavex.cribbage.game;

import android.graphics.RectF;

import com.syvavex.cribbage.game.CardView.Position;
import com.syvavex.cribbage.game.model.Card;
import com.syvavex.cribbage.game.model.Side;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The cards cleared from the count, in a row of small cards filling the frame's height (overlapping
 * when they do not fit its width), tinted by who played them: bluish for BLACK (me), reddish for RED.
 */
public class DiscardsView {
	private RectF frame = new RectF();
	private final List<Card> cards = new ArrayList<Card>();

	public void setFrame(RectF frame) {
		this.frame = new RectF(frame);
	}

	public void setCards(List<Card> cards) {
		this.cards.clear();
		this.cards.addAll(cards);
	}

	public void addCard(Card card) {
		cards.add(card);
	}

	public List<Card> getCards() {
		return cards;
	}

	public void render(GL10 gl, CardPainter painter) {
		float h = frame.top - frame.bottom;
		int count = cards.size();
		if (h <= 0 || count == 0)
			return;
		float w = h * CardView.DEFAULT_WIDTH / CardView.DEFAULT_HEIGHT;
		float step = count > 1 ? Math.max(0, Math.min(w + 1, (frame.width() - w) / (count - 1))) : 0;
		for (int i = 0; i < count; i++) {
			Card card = cards.get(i);
			if (card.getTag() == Side.BLACK)
				gl.glColor4f(0.75f, 0.85f, 1f, 1f);
			else if (card.getTag() == Side.RED)
				gl.glColor4f(1f, 0.75f, 0.75f, 1f);
			else
				gl.glColor4f(1f, 1f, 1f, 1f);
			painter.draw(gl, card, false, new Position(frame.left + w / 2 + i * step, frame.centerY(), w, h, 0));
		}
		gl.glColor4f(1f, 1f, 1f, 1f);
	}
}
