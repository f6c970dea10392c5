package com.syvavex.cribbage.game;

/**
 * Told once when a move (of a sprite, a card or the score board's pegs) ends.
 */
public interface AnimationListener {
	void onAnimationEnd();
}
