/*
 * Draws one bitmap as a textured quad with OpenGL ES 1.0. The constructor uploads the bitmap into
 * a power-of-two texture and fills texture coordinates that cover only the bitmap's part. setFrame
 * fills the vertex coordinates, or, when animated, records start and end frames that render
 * interpolates over 800 ms. render also reports the end of a move to the listener, so animation
 * advances only while render keeps being called.
 */
package com.syvavex.cribbage.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
	private boolean visible = true;
	/**
	 * 256 bytes of direct, native-order memory, as GL needs; only the first 8 floats, four x,y
	 * pairs, are used.
	 */
	protected FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(256).order(
			ByteOrder.nativeOrder()).asFloatBuffer();
	protected FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(256).order(
			ByteOrder.nativeOrder()).asFloatBuffer();
	protected Point actualSize;
	protected int textureId;

	private static final long ANIMATION_DURATION_MS = 800;

	private long startTime;
	private boolean isAnimating;
	private AnimationListener animationListener;
	private RectF startPosition;
	private RectF finalPosition;
	private RectF frame;

	public Sprite(GL10 gl, Bitmap bitmap, boolean flipHorizontal, boolean flipVertical) {
		this.actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
		createTexture(gl, bitmap, flipHorizontal, flipVertical);
	}

	/**
	 * Creates no texture: textureId stays 0 and the coordinate buffers stay empty until
	 * createTexture is called.
	 */
	public Sprite(GL10 gl, Point actualSize) {
		this.actualSize = actualSize;
	}

	protected void createTexture(GL10 gl, Bitmap bitmap, boolean flipHorizontal, boolean flipVertical) {
		int[] texture = new int[1];
		gl.glGenTextures(1, texture, 0);
		this.textureId = texture[0];

		int bmpActualWidth = this.actualSize.x;
		int bmpActualHeight = this.actualSize.y;

		// Finds the smallest power of two, at least 16, that fits the bitmap. Example: 50 by 320
		// gives a 64 by 512 texture, so right = 50 / 64 = 0.78125 and top = 320 / 512 = 0.625.
		int texWidth = 16;
		while (texWidth < bmpActualWidth)
			texWidth *= 2;

		int texHeight = 16;
		while (texHeight < bmpActualHeight)
			texHeight *= 2;

		float textureLeft = 0;
		float textureRight = (float) bmpActualWidth / texWidth;
		float textureTop = (float) bmpActualHeight / texHeight;
		float textureBottom = 0;

		if (flipHorizontal) {
			float tmp = textureLeft;
			textureLeft = textureRight;
			textureRight = tmp;
		}

		if (flipVertical) {
			float tmp = textureTop;
			textureTop = textureBottom;
			textureBottom = tmp;
		}

		((Buffer) textureCoordinates).clear();
		// setFrame orders vertices bottom-left, bottom-right, top-left, top-right. The frame's
		// bottom edge therefore gets the bitmap's last drawn row and its top edge the first, so
		// the image is upright when top is above bottom.
		textureCoordinates.put(new float[] { textureLeft, textureTop, textureRight, textureTop,
				textureLeft, textureBottom, textureRight, textureBottom });

		Bitmap bmp = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The bitmap sits in the top-left corner of the padded canvas; the rest stays transparent
		// and outside the texture coordinates. The caller's bitmap is not recycled here.
		canvas.drawBitmap(bitmap, 0, 0, null);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

		bmp.recycle();
	}
	
	public RectF getFrame() {
		return this.frame;
	}

	public void setFrame(RectF newFrame) {
		setFrame(newFrame, false);
	}

	/**
	 * An animated move starts from the current frame and leaves the vertex buffer for render to
	 * fill. A plain set cancels any move without calling the listener.
	 */
	public void setFrame(RectF newFrame, boolean animated) {
		if (animated) {
			this.isAnimating = true;
			this.startPosition = this.frame;
			this.finalPosition = newFrame;
			this.startTime = System.currentTimeMillis();
			this.frame = newFrame;
		} else {
			this.isAnimating = false;
			this.frame = newFrame;

			((Buffer) vertexCoordinates).clear();
			vertexCoordinates.put(new float[] { newFrame.left, newFrame.bottom, newFrame.right,
					newFrame.bottom, newFrame.left, newFrame.top, newFrame.right, newFrame.top });
		}
	}

	public boolean isAnimating() {
		return this.isAnimating;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void render(GL10 gl) {
		if (!visible)
			return;

		if (this.isAnimating) {
			RectF currentPosition = new RectF();

			// Progress is linear: 400 ms after the start gives 0.5, halfway. Past 800 ms it clamps
			// to 1, the move ends and the listener is told once.
			float animationCoeff = (float) (System.currentTimeMillis() - startTime)
					/ ANIMATION_DURATION_MS;
			if (animationCoeff > 1) {
				animationCoeff = 1;
				this.isAnimating = false;
			}

			currentPosition.left = this.startPosition.left
					+ animationCoeff * (this.finalPosition.left - this.startPosition.left);
			currentPosition.right = this.startPosition.right
					+ animationCoeff * (this.finalPosition.right - this.startPosition.right);
			currentPosition.top = this.startPosition.top
				+ animationCoeff
					* (this.finalPosition.top - this.startPosition.top);
			currentPosition.bottom = this.startPosition.bottom
					+ animationCoeff * (this.finalPosition.bottom - this.startPosition.bottom);

			((Buffer) vertexCoordinates).clear();
			vertexCoordinates
					.put(new float[] { currentPosition.left, currentPosition.bottom,
							currentPosition.right, currentPosition.bottom, currentPosition.left,
							currentPosition.top, currentPosition.right, currentPosition.top });

			if (!this.isAnimating && this.animationListener != null)
				this.animationListener.onAnimationEnd();
		}

		((Buffer) textureCoordinates).rewind();
		((Buffer) vertexCoordinates).rewind();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexCoordinates);
		// Four vertices drawn as a strip make the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		((Buffer) textureCoordinates).rewind();
		((Buffer) vertexCoordinates).rewind();
	}

	/**
	 * Bitmap size, not the padded texture size.
	 */
	public int getWidth() {
		return this.actualSize.x;
	}

	public int getHeight() {
		return this.actualSize.y;
	}

	public AnimationListener getAnimationListener() {
		return animationListener;
	}

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}
}
