/*
 * Computes the screen layout once, when the class is first used, and keeps it in static fields.
 * The screen is put in one of four size classes by its dp width and height. Its width is split
 * among the left panel, game zone, score zone and score board. Every class uses a 40 dp status
 * line, and the game zone takes the remaining height.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.BaseApplication;
import com.sebbia.utils.DIPConvertor;

/**
 * Все основные размеры UI считаются тут (для конкретного устройства) и хранятся
 * в статических полях.
 */
public enum UIDimensions {
	INSTANCE;

	public static enum ScreenSize {
		SMALL, NORMAL, LARGE, XLARGE
	}

	public static final int screenWidthPx;
	public static final int screenHeightPx;
	public static final int screenWidthDp;
	public static final int screenHeightDp;
	public static ScreenSize screenSize;
	public static int scoreZoneWidth;
	public static int scoreBoardWidth;
	public static int gameZoneWidth;
	public static int leftPanelWidth;
	public static int statusLineHeight;
	public static int gameZoneHeight;
	public static int scoreBoardHeight;
	public static final boolean isKindle;

	/**
	 * В java static выполняется при первом обращении к классу - именно это нам
	 * и надо.
	 */
	static {
		Context c = BaseApplication.getInstance();
		// For devices that match here, 20 dp is taken off the usable height.
		isKindle = Build.MANUFACTURER
				.equalsIgnoreCase("Amazon");
		int yOffset = isKindle ? DIPConvertor.dptopx(20) : 0;
		WindowManager manager = (WindowManager) c
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		screenWidthPx = display.getWidth();
		screenHeightPx = display.getHeight() - yOffset;
		screenWidthDp = DIPConvertor.pxtodp(screenWidthPx);
		screenHeightDp = DIPConvertor.pxtodp(screenHeightPx);
		// Halved with integer division before multiplying: if dptopx(69) is 103, this is 51 and
		// the game zone minimum is 306.
		final int shirinaDeskiChylki = (DIPConvertor.dptopx(69) / 2);
		final int gameZoneMinWidth = 6
				* shirinaDeskiChylki;
		final int scoreZoneMinWidth = DIPConvertor.dptopx(80);
		// On narrow screens the left panel takes whatever width the fixed zones leave.
		if (screenWidthDp < 480) {
			screenSize = ScreenSize.SMALL;
			scoreZoneWidth = scoreZoneMinWidth
					- DIPConvertor.dptopx(20);
			scoreBoardWidth = DIPConvertor.dptopx(50);
			gameZoneWidth = gameZoneMinWidth;
			leftPanelWidth = screenWidthPx - scoreZoneWidth
					- gameZoneWidth - scoreBoardWidth;
			statusLineHeight = DIPConvertor.dptopx(40);
			gameZoneHeight = screenHeightPx - statusLineHeight;
			scoreBoardHeight = DIPConvertor.dptopx(320);
		} else if (screenHeightDp <= 330) {
			screenSize = ScreenSize.NORMAL;
			leftPanelWidth = DIPConvertor.dptopx(120);
			scoreBoardWidth = DIPConvertor.dptopx(50);
			int freeSpace = screenWidthPx - leftPanelWidth
					- scoreBoardWidth - scoreZoneMinWidth
					- gameZoneMinWidth;
			scoreZoneWidth = scoreZoneMinWidth;
			gameZoneWidth = gameZoneMinWidth + freeSpace;
			statusLineHeight = DIPConvertor.dptopx(40);
			gameZoneHeight = screenHeightPx - statusLineHeight;
			scoreBoardHeight = DIPConvertor.dptopx(320);
		} else if (screenHeightDp <= 400) {
			screenSize = ScreenSize.LARGE;
			leftPanelWidth = DIPConvertor.dptopx(140);
			scoreZoneWidth = DIPConvertor.dptopx(120);
			// Board width scales with height: 360 dp gives round(56.25) = 56 dp.
			scoreBoardWidth = DIPConvertor.dptopx(Math.round(50 * (screenHeightDp / 320.0f)));
			gameZoneWidth = screenWidthPx - leftPanelWidth
					- scoreZoneWidth - scoreBoardWidth;
			statusLineHeight = DIPConvertor.dptopx(40);
			gameZoneHeight = screenHeightPx - statusLineHeight;
			// The board spans the full usable height here.
			scoreBoardHeight = screenHeightPx;
		} else {
			screenSize = ScreenSize.XLARGE;
			// Capped at twice the base board: 480 dp high gives 1.5, a 75 by 480 dp board, and 800
			// dp gives 2, a 100 by 640 dp board.
			float scale = Math.min(2, screenHeightDp / 320.0f);
			leftPanelWidth = DIPConvertor.dptopx(160);
			scoreZoneWidth = DIPConvertor.dptopx(160);
			scoreBoardWidth = DIPConvertor.dptopx(Math.round(50 * scale));
			gameZoneWidth = screenWidthPx - leftPanelWidth
					- scoreZoneWidth - scoreBoardWidth;
			statusLineHeight = DIPConvertor.dptopx(40);
			gameZoneHeight = screenHeightPx - statusLineHeight;
			scoreBoardHeight = DIPConvertor.dptopx(Math.round(320 * scale));
		}
	}
}
