/*
 * Draws a cribbage peg board in OpenGL: a background with 120 holes in four columns, two pegs per
 * player and a score label for each side. createBackgroundTexture lays out the holes and stores
 * the geometry that scoreToIndex and getPointCoordinates reuse, so pegs land on the drawn holes.
 * increaseScore queues increments, and each one animates an active peg through Sprite. Sprite's
 * end callback commits that score and starts the next increment. setFrame must run before render
 * or any increment, since peg positions are built on the frame it stores.
 */
package com.syvavex.cribbage.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import com.syvavex.base.BaseApplication;
import com.syvavex.cribbage.game.model.Side;
import com.gcgames.cribbage.R;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class ScoreBoard implements AnimationListener {
	/**
	 * Zero means no peg: render draws no inactive peg for a score equal to it.
	 */
	public static final int SCORE_NOT_SET = 0;

	private Sprite background;
	private Sprite redPinActive;
	private Sprite redPinInactive;
	private Sprite blackPinActive;
	private Sprite blackPinInactive;
	private GLTextView topScore;
	private GLTextView bottomScore;

	/**
	 * The rear peg of each side sits on the previous score and the front peg on the current one.
	 */
	private int previousRedScore = 0;
	private int redScore = 0;
	private int previousBlackScore = 0;
	private int blackScore = 0;

	private int boardWidth;
	private int boardHeight;
	private int pointWidth;
	private int pointHeight;
	private int pointFieldHeight;
	private int vertSpacing;
	private int leftGroupX;
	private int middleGroupGap;
	private int rightGroupGap;

	private RectF frame;
	private RectF unscaledFrame;
	/**
	 * Pending increments in order; the head is the one animating, and it is removed only in
	 * onAnimationEnd.
	 */
	private LinkedList<Pair<Side, Integer>> increase = new LinkedList<Pair<Side, Integer>>();
	private AnimationListener animationListener;

	/// Pin geometry
	private int pinW, pinH;
	private int pinOffsetX, pinOffsetY;

	/**
	 * Board size in pixels that pins and labels are laid out in; render scales it to the real
	 * frame.
	 */
	private final float UNSCALED_WIDTH = DIPConvertor.dptopx(50);
	private final float UNSCALED_HEIGHT = DIPConvertor.dptopx(320);

	private float scale;

	/**
	 * Set when the last queued move ends, so isAnimating stays true until one more frame shows the
	 * committed scores.
	 */
	private boolean needsRerender;

	public ScoreBoard(GL10 gl) {
		background = new Sprite(gl, createBackgroundTexture(), false, false);
		redPinActive = new Sprite(gl, getBitmap(R.drawable.pin_red_active), false, false);
		redPinInactive = new Sprite(gl, getBitmap(R.drawable.pin_red_passive), false, false);
		blackPinActive = new Sprite(gl, getBitmap(R.drawable.pin_black_active), false, false);
		blackPinInactive = new Sprite(gl, getBitmap(R.drawable.pin_black_passive), false, false);

		bottomScore = new GLTextView();
		bottomScore.getTextPaint().setColor(getResources().getColor(R.color.text_white));
		bottomScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));

		topScore = new GLTextView();
		topScore.getTextPaint().setColor(getResources().getColor(R.color.text_white));
		topScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));

		redPinActive.setAnimationListener(this);
		blackPinActive.setAnimationListener(this);

		pinW = redPinActive.getWidth();
		pinH = redPinActive.getHeight();

		pinOffsetX = DIPConvertor.dptopx(0);
		pinOffsetY = -DIPConvertor.dptopx(2);

		scale = 1;
	}

	private Resources getResources() {
		return BaseApplication.getInstance().getResources();
	}

	private Bitmap getBitmap(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	/**
	 * Maps a score to a hole index from 0 to 119; scores above 60 wrap, so 61 shares the hole of
	 * 1. Red runs down column 0 for 1 to 30 (score - 1) and back up column 1 for 31 to 60 (90 -
	 * score, so 31 gives 59). Black does the same in column 3, then column 2. Example: black 45
	 * gives 120 - 45 = 75, which is column 2, row 15.
	 */
	private int scoreToIndex(Side side, int score) {
		while (score > 60)
			score -= 60;

		if (side == Side.RED)
			return score <= 30 ? score - 1 : 90 - score;
		else
			return score <= 30 ? 90 + (score - 1) : 120 - score;
	}

	/**
	 * Uses the same column steps and the same one spacing per five rows that
	 * createBackgroundTexture drew with. Example: index 57 is column 1, row 27, and gets 27 / 5 =
	 * 5 spacings.
	 */
	private Point getPointCoordinates(Side side, int score) {
		Point p = new Point();

		int index = scoreToIndex(side, score);

		int topY = (boardHeight - pointFieldHeight) / 2;
		int x = leftGroupX;
		if (index >= 30)
			x += pointWidth;
		if (index >= 60)
			x += pointWidth + middleGroupGap;
		if (index >= 90)
			x += pointWidth;

		int row = index % 30;
		p.x = x;
		p.y = topY + row * pointHeight + (row / 5) * vertSpacing;

		return p;
	}

	/**
	 * Needs unscaledFrame from setFrame. The top is pinH above the bottom, the y-up order Sprite
	 * expects.
	 */
	private RectF getPointFrame(Side side, int score) {
		Point p = getPointCoordinates(side, score);

		return new RectF(unscaledFrame.left + pinOffsetX + p.x, unscaledFrame.bottom + pinOffsetY + p.y
				+ pinH, unscaledFrame.left + pinOffsetX + p.x + pinW, unscaledFrame.bottom + pinOffsetY + p.y);
	}

	/**
	 * Also fills the board and hole geometry fields, so the constructor calls it before anything
	 * reads them.
	 */
	private Bitmap createBackgroundTexture() {
		Bitmap bmp = getBitmap(R.drawable.score_board);
		Bitmap point = getBitmap(R.drawable.score_board_point);

		Bitmap backgroundBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBmp);

		Rect boardSize = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

		Paint paint = new Paint();
		paint.setFilterBitmap(true);

		canvas.drawBitmap(bmp, null, boardSize, paint);

		bmp.recycle();

		boardWidth = backgroundBmp.getWidth();
		boardHeight = backgroundBmp.getHeight();

		pointWidth = point.getWidth();
		pointHeight = point.getHeight();

		if (UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL)
			vertSpacing = DIPConvertor.dptopx(1);
		else
			vertSpacing = DIPConvertor.dptopx(2);

		pointFieldHeight = pointHeight * 30 + vertSpacing * 5;

		// Splits the width left after four columns into a left margin, a middle gap and a right
		// margin; a remainder of 2 goes to the margins, a remainder of 1 to the middle. Example:
		// 62 px gives gaps of 20 with remainder 2, so leftGroupX and rightGroupGap become 21.
		int spaceAvailable = (boardWidth - pointWidth * 4);
		int gap = spaceAvailable / 3;
		leftGroupX = gap;
		middleGroupGap = gap;
		rightGroupGap = gap;

		int pxError = spaceAvailable % 3;
		if (pxError == 2) {
			leftGroupX++;
			rightGroupGap++;
		} else if (pxError == 1)
			middleGroupGap++;

		int startX = leftGroupX;
		int startY = (boardHeight - pointFieldHeight) / 2;

		int y = startY;
		for (int i = 0; i < 120; ++i) {
			canvas.drawBitmap(point, startX, y, null);

			y += pointHeight;

			// Adds a spacing after each fifth hole; resetting y at each column end lays every
			// column out the way getPointCoordinates assumes.
			if ((i % 5 == 4) && (i % 30 != 0)) // far space
				y += vertSpacing;

			if (i == 29 || i == 59 || i == 89) {
				if (i == 29 || i == 89)
					startX += pointWidth;
				else
					startX += pointWidth + middleGroupGap;
				y = startY;
			}
		}

		point.recycle();

		return backgroundBmp;
	}

	/**
	 * Setting an empty frame without animation stops any running move, so its end callback never
	 * fires for the dropped queue.
	 */
	synchronized public void setScore(int prevRedScore, int redScore, int prevBlackScore, int blackScore) {
		Log.d("Set score for score board: red:" + prevRedScore + "->" + redScore + "; black: " + prevBlackScore + "->" + blackScore);
		
		redPinActive.setFrame(new RectF(), false);
		blackPinActive.setFrame(new RectF(), false);

		this.increase.clear();
		this.previousRedScore = prevRedScore;
		this.redScore = redScore;
		this.previousBlackScore = prevBlackScore;
		this.blackScore = blackScore;
		topScore.setText(Integer.toString(redScore));
		bottomScore.setText(Integer.toString(blackScore));
	}


	synchronized public boolean isAnimating() {
		return this.increase.size() > 0 || needsRerender;
	}

	/**
	 * Starts only the first entry; onAnimationEnd chains the later ones, so moves play one at a
	 * time.
	 */
	synchronized public void increaseScore(Side side, int increment) {
		if (side == null)
			throw new NullPointerException();

		this.increase.add(new Pair<Side, Integer>(side, increment));

		if (this.increase.size() == 1)
			this.animateNextIncrease();
	}

	/**
	 * Placing the rear peg on the previous score first makes that the start point, since Sprite
	 * animates from its current frame. The peg lands increment holes past the current score. The
	 * label shows the new total at once, but the scores change only when the move ends.
	 */
	synchronized private void animateNextIncrease() {
		if (this.increase.size() == 0)
			return;

		Pair<Side, Integer> p = this.increase.get(0);

		if (p.first == Side.RED) {
			this.redPinActive.setFrame(this.getPointFrame(Side.RED, this.previousRedScore));
			this.redPinActive.setFrame(this.getPointFrame(Side.RED, this.redScore + p.second), true);
			this.topScore.setText(Integer.toString(this.redScore + p.second));
		} else {
			this.blackPinActive.setFrame(this.getPointFrame(Side.BLACK, this.previousBlackScore));
			this.blackPinActive.setFrame(this.getPointFrame(Side.BLACK, this.blackScore + p.second), true);
			this.bottomScore.setText(Integer.toString(this.blackScore + p.second));
		}
	}

	/**
	 * Called by the active pin's Sprite.render when its move completes. Example: red 10 with
	 * previous 6, plus 4, leaves previous 10 and red 14.
	 */
	@Override
	synchronized public void onAnimationEnd() {
		Pair<Side, Integer> p = this.increase.remove(0);

		if (p.first == Side.BLACK) {
			this.previousBlackScore = blackScore;
			this.blackScore += p.second;
		} else {
			this.previousRedScore = redScore;
			this.redScore += p.second;
		}

		if (this.increase.size() > 0)
			this.animateNextIncrease();
		else {
			this.needsRerender = true;
			if (this.animationListener != null)
				this.animationListener.onAnimationEnd();
		}
	}

	/**
	 * unscaledFrame is an UNSCALED_WIDTH by UNSCALED_HEIGHT box centered on frame, with top larger
	 * than bottom. A frame twice that width gives scale 2.
	 */
	public void setFrame(RectF frame) {
		this.frame = frame;

		this.unscaledFrame = new RectF(frame.left + (frame.width() - UNSCALED_WIDTH) / 2, frame.top
				- (-frame.height() - UNSCALED_HEIGHT) / 2, frame.right - (frame.width() - UNSCALED_WIDTH)
				/ 2, frame.bottom + (-frame.height() - UNSCALED_HEIGHT) / 2);

		this.scale = frame.width() / UNSCALED_WIDTH;

		// Drawn before render applies scale, so the background covers the real frame unscaled.
		this.background.setFrame(frame);

		// This label sits near the top edge of the unscaled board; the black label sits near the
		// bottom.
		this.topScore.setFrame(new RectF(
				unscaledFrame.left + DIPConvertor.dptopx(4),
				unscaledFrame.bottom + DIPConvertor.dptopx(317),
				unscaledFrame.left + DIPConvertor.dptopx(43),
				unscaledFrame.bottom + DIPConvertor.dptopx(301)
		));

		this.bottomScore.setFrame(new RectF(
				unscaledFrame.left + DIPConvertor.dptopx(24),
				unscaledFrame.bottom + DIPConvertor.dptopx(18),
				unscaledFrame.left + DIPConvertor.dptopx(63),
				unscaledFrame.bottom + DIPConvertor.dptopx(2)
		));
	}

	public Point getSize() {
		return new Point(this.background.getWidth(), this.background.getHeight());
	}

	public void render(GL10 gl) {
		// Cleared here and set again while a pin moves, so isAnimating reports whether another
		// frame is needed.
		this.needsRerender = false;

		this.background.render(gl);
		gl.glPushMatrix();
		gl.glTranslatef(frame.centerX(), frame.centerY(), 0.0f);
		gl.glScalef(scale, scale, 1.0f);
		gl.glTranslatef(-frame.centerX(), -frame.centerY(), 0.0f);

		if (this.redScore != SCORE_NOT_SET) {
			// Each colour has one inactive sprite, which is re-framed and drawn twice per frame:
			// at the current score and at the previous score.
			this.redPinInactive.setFrame(this.getPointFrame(Side.RED, this.redScore));
			this.redPinInactive.render(gl);
		}

		if (this.blackScore != SCORE_NOT_SET) {
			this.blackPinInactive.setFrame(this.getPointFrame(Side.BLACK, this.blackScore));
			this.blackPinInactive.render(gl);
		}

		this.topScore.render(gl);
		this.bottomScore.render(gl);

		// A moving active pin replaces the rear peg, so the previous-score peg is drawn only when
		// no move runs. The active pin's render may end the move and commit scores partway through
		// this frame.
		if (redPinActive.isAnimating()) {
			this.redPinActive.render(gl);
			needsRerender = true;
		} else if (this.previousRedScore != SCORE_NOT_SET) {
			this.redPinInactive.setFrame(this.getPointFrame(Side.RED, this.previousRedScore));
			this.redPinInactive.render(gl);
		}

		if (blackPinActive.isAnimating()) {
			this.blackPinActive.render(gl);
			needsRerender = true;
		} else if (this.previousBlackScore != SCORE_NOT_SET) {
			this.blackPinInactive.setFrame(this.getPointFrame(Side.BLACK, this.previousBlackScore));
			this.blackPinInactive.render(gl);
		}

		gl.glPopMatrix();
	}

	public AnimationListener getAnimationListener() {
		return animationListener;
	}

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}
}
