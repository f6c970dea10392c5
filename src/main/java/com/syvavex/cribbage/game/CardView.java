package com.syvavex.cribbage.game;

import android.graphics.PointF;
import android.os.SystemClock;

import com.syvavex.cribbage.game.model.Card;
import com.sebbia.utils.DIPConvertor;

/**
 * A card on the board: its Card, where it lies (centre, angle and size) and, while it moves, where
 * the move started. Like Sprite's, a move is driven by the clock, here SystemClock.uptimeMillis
 * (monotonic, and the clock Robolectric's paused looper advances). It begins after its delay, lasts
 * its duration, and ends the first time the board asks (isAnimating, or the painter drawing the
 * card) once the time is over. That is when the listener fires, once per move; a move that is
 * replaced by a new one before it ends does not fire, the new one does.
 */
public class CardView {
	/** 50 × 70 dp: six cards overlap across the narrowest game zone, three rows fit in 280 dp. */
	public static final int DEFAULT_WIDTH = DIPConvertor.dptopx(50);
	public static final int DEFAULT_HEIGHT = DIPConvertor.dptopx(70);

	private static final long DEFAULT_DURATION_MS = 300;

	/**
	 * Centre, angle (degrees, counter-clockwise) and size of a card. y grows upward.
	 */
	public static class Position {
		private float x;
		private float y;
		private final float angle;
		private final float width;
		private final float height;

		public Position(float x, float y, float angle) {
			this(x, y, DEFAULT_WIDTH, DEFAULT_HEIGHT, angle);
		}

		public Position(float x, float y, float width, float height, float angle) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.angle = angle;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getAngle() {
			return angle;
		}

		float getWidth() {
			return width;
		}

		float getHeight() {
			return height;
		}

		public void move(float dx, float dy) {
			x += dx;
			y += dy;
		}

		/** Whether the point lies on the card, turned by its angle. */
		public boolean containsPoint(float px, float py) {
			double a = Math.toRadians(-angle);
			float dx = px - x;
			float dy = py - y;
			double localX = dx * Math.cos(a) - dy * Math.sin(a);
			double localY = dx * Math.sin(a) + dy * Math.cos(a);
			return Math.abs(localX) <= width / 2 && Math.abs(localY) <= height / 2;
		}

		/** The lower left corner of the unturned card. */
		public PointF getBottomLeftCorner() {
			return new PointF(x - width / 2, y - height / 2);
		}

		/** The position a fraction t (0..1) of the way from this one to another. */
		Position towards(Position to, float t) {
			return new Position(x + t * (to.x - x), y + t * (to.y - y), width + t * (to.width - width),
					height + t * (to.height - height), angle + t * (to.angle - angle));
		}

		/** Equal to within half a pixel (and half a degree). */
		boolean isAt(Position p) {
			return Math.abs(x - p.x) < 0.5f && Math.abs(y - p.y) < 0.5f && Math.abs(angle - p.angle) < 0.5f
					&& Math.abs(width - p.width) < 0.5f && Math.abs(height - p.height) < 0.5f;
		}

		private Position copy() {
			return new Position(x, y, width, height, angle);
		}
	}

	private Card card;
	/** Where the card is, or goes to while it moves. A drag moves this object itself. */
	private Position position;
	private Position startPosition;
	private long startTime;
	private long duration;
	private boolean animating;
	private boolean hidden;
	private AnimationListener animationListener;

	public CardView(Card card, float x, float y, float angle) {
		this.card = card;
		this.position = new Position(x, y, angle);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	/** The position itself (not a copy), so that moving it moves the card. */
	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position, boolean animated) {
		setPosition(position, animated, DEFAULT_DURATION_MS, 0);
	}

	/**
	 * Takes a copy of the position. An animated move starts where the card is drawn now and waits
	 * delayMs before it begins.
	 */
	public void setPosition(Position position, boolean animated, long durationMs, long delayMs) {
		if (animated) {
			long now = SystemClock.uptimeMillis();
			this.startPosition = currentPosition(now);
			this.startTime = now + delayMs;
			this.duration = Math.max(1, durationMs);
			this.animating = true;
		} else {
			this.animating = false;
		}
		this.position = position.copy();
	}

	public boolean isAnimating() {
		finishIfDue();
		return animating;
	}

	/** Where to draw the card now; ends the move (and tells the listener) once its time is over. */
	Position getDrawnPosition() {
		finishIfDue();
		return currentPosition(SystemClock.uptimeMillis());
	}

	private Position currentPosition(long now) {
		if (!animating)
			return position;
		float t = Math.max(0, Math.min(1, (float) (now - startTime) / duration));
		return startPosition.towards(position, t);
	}

	private void finishIfDue() {
		if (animating && SystemClock.uptimeMillis() >= startTime + duration) {
			animating = false;
			if (animationListener != null)
				animationListener.onAnimationEnd();
		}
	}

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}

	/** A hidden card is drawn face down. */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}
}
