package com.syvavex.cribbage.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

/**
 * One line of text in a frame (top numerically above bottom), drawn with its Paint onto a bitmap the
 * frame's size and shown as a texture. The text is centred vertically and placed horizontally by the
 * Paint's alignment. The texture is made again only after the text or the frame has changed.
 */
public class GLTextView {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF frame = new RectF();
	private String text = "";
	private Sprite sprite;
	private boolean changed = true;

	public Paint getTextPaint() {
		return textPaint;
	}

	public void setFrame(RectF frame) {
		if (!frame.equals(this.frame)) {
			this.frame = new RectF(frame);
			changed = true;
		}
	}

	public void setText(String text) {
		if (!text.equals(this.text)) {
			this.text = text;
			changed = true;
		}
	}

	public void render(GL10 gl) {
		if (changed) {
			changed = false;
			makeTexture(gl);
		}
		if (sprite != null)
			sprite.render(gl);
	}

	private void makeTexture(GL10 gl) {
		if (sprite != null) {
			gl.glDeleteTextures(1, new int[] { sprite.textureId }, 0);
			sprite = null;
		}
		int w = Math.round(Math.abs(frame.width()));
		int h = Math.round(Math.abs(frame.height()));
		if (w == 0 || h == 0 || text.isEmpty())
			return;

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float x = 0;
		if (textPaint.getTextAlign() == Paint.Align.CENTER)
			x = w / 2f;
		else if (textPaint.getTextAlign() == Paint.Align.RIGHT)
			x = w;
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		canvas.drawText(text, x, (h - metrics.ascent - metrics.descent) / 2, textPaint);

		sprite = new Sprite(gl, bitmap, false, false);
		bitmap.recycle();
		sprite.setFrame(frame);
	}
}
