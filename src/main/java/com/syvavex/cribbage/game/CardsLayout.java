package com.syvavex.cribbage.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syvavex.cribbage.game.CardView.Position;
import com.syvavex.cribbage.game.model.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * A pile of card views laid out in a frame (top numerically above bottom). Subclasses say where the
 * card at an index goes. The list is the layout's own and may be changed from outside (GameBoard
 * inserts into it directly); relayout then moves every card to its slot.
 */
public abstract class CardsLayout {
	List<CardView> cards = new ArrayList<CardView>();
	protected RectF frame = new RectF();
	protected float scale;
	/** Crib and stock show only once a phase lays them out. */
	private boolean visible;

	protected CardsLayout(float scale) {
		this.scale = scale;
	}

	/** Where the card at index goes when the pile holds count cards. */
	protected abstract Position getSlot(int index, int count);

	public List<CardView> getCards() {
		return cards;
	}

	/** A copy: changing it changes nothing until it is set again. */
	public RectF getFrame() {
		return new RectF(frame);
	}

	public void setFrame(RectF frame) {
		this.frame = new RectF(frame);
	}

	public float getCardWidth() {
		return CardView.DEFAULT_WIDTH * scale;
	}

	public float getCardHeight() {
		return CardView.DEFAULT_HEIGHT * scale;
	}

	/** The smallest frame one card of this pile fits in. */
	public PointF getMinimalFrameSize() {
		return new PointF(getCardWidth(), getCardHeight());
	}

	/** Moves (animated) every card that is not at its slot; a card already going there is left alone. */
	public void relayout() {
		for (CardView cardView : cards) {
			Position slot = getPosition(cardView);
			if (!slot.isAt(cardView.getPosition()))
				cardView.setPosition(slot, true);
		}
	}

	/** New views for the cards, placed at once. */
	public void replaceAll(List<Card> newCards) {
		cards.clear();
		for (Card card : newCards)
			cards.add(new CardView(card, 0, 0, 0));
		for (CardView cardView : cards)
			cardView.setPosition(getPosition(cardView), false);
	}

	/** Gives the existing views these cards, in order (a different count replaces the views). */
	public void updateAll(List<Card> newCards) {
		if (newCards.size() != cards.size()) {
			replaceAll(newCards);
			return;
		}
		for (int i = 0; i < newCards.size(); i++)
			cards.get(i).setCard(newCards.get(i));
	}

	public void add(CardView cardView) {
		cards.add(cardView);
	}

	public void remove(CardView cardView) {
		cards.remove(cardView);
	}

	public CardView removeLast() {
		return cards.remove(cards.size() - 1);
	}

	/** The view of an equal card, else the first face-down one, else null. */
	public CardView find(Card card) {
		for (CardView cardView : cards)
			if (cardView.getCard().equals(card))
				return cardView;
		for (CardView cardView : cards)
			if (cardView.getCard().isUnknown())
				return cardView;
		return null;
	}

	/** Whether the point lies in the frame. */
	public boolean contains(float x, float y) {
		return x >= frame.left && x <= frame.right && y <= frame.top && y >= frame.bottom;
	}

	/** Where a card dropped at x goes: before the first card whose slot centre lies right of x. */
	public int getIndex(float x, float y) {
		int count = cards.size();
		for (int i = 0; i < count; i++)
			if (x < getSlot(i, count).getX())
				return i;
		return count;
	}

	/** The slot of a card of this pile. */
	public Position getPosition(CardView cardView) {
		return getSlot(cards.indexOf(cardView), cards.size());
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
