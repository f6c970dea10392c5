package com.syvavex.cribbage.game;

import android.graphics.Bitmap;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

/**
 * The outline drawn where a pile is empty: the first bitmap for a full-size pile, the second (a
 * smaller picture with a line of the same width) for a half-size one such as the crib or the stock.
 */
public class PlaceholderSprite extends Sprite {
	private final Sprite small;

	public PlaceholderSprite(GL10 gl, Bitmap fullSize, Bitmap halfSize) {
		super(gl, fullSize, false, false);
		small = new Sprite(gl, halfSize, false, false);
	}

	@Override
	public void render(GL10 gl) {
		RectF frame = getFrame();
		if (frame.top - frame.bottom < CardView.DEFAULT_HEIGHT * 0.75f) {
			small.setFrame(frame);
			small.render(gl);
		} else {
			super.render(gl);
		}
	}
}
