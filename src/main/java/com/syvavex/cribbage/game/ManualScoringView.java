/*
 * Builds a column of three children in its constructor: the points text, a select button and a
 * submit button. Both buttons hand the panel itself to the one OnManualScoreListener. Clicks made
 * before a listener is set are dropped, because of the null check in each handler. The caller
 * updates the text through setPoints and can show or hide only the submit button.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gcgames.cribbage.R;

/**
 * A panel for claiming points by hand: the points claimed, a button that asks for the point picker
 * and a submit button. Its child views are made here, in a column.
 */
public class ManualScoringView extends LinearLayout {

	/**
	 * Each callback gets the panel itself, so one listener shared by several panels can tell them
	 * apart.
	 */
	public interface OnManualScoreListener {
		void onSelectPoints(ManualScoringView view);

		void onSubmitPoints(ManualScoringView view);
	}

	private final TextView pointsView;
	private final Button submitButton;
	private OnManualScoreListener listener;

	public ManualScoringView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		pointsView = new TextView(context);
		pointsView.setTextColor(getResources().getColor(R.color.text_white));
		addView(pointsView);

		Button selectButton = new Button(context);
		selectButton.setText(R.string.manual_scoring_select);
		// The listener is read when the click happens, not when the handler is made, so
		// setOnManualScoreListener can be called after construction.
		selectButton.setOnClickListener(v -> {
			if (listener != null)
				listener.onSelectPoints(this);
		});
		addView(selectButton);

		submitButton = new Button(context);
		submitButton.setText(R.string.manual_scoring_submit);
		submitButton.setOnClickListener(v -> {
			if (listener != null)
				listener.onSubmitPoints(this);
		});
		addView(submitButton);

		// Fills the text straight away, so the panel shows 0 points before any claim is set.
		setPoints(0);
	}

	public void setPoints(int points) {
		pointsView.setText(getContext().getString(R.string.manual_scoring_points_d, points));
	}

	/**
	 * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE; the select button has
	 * no such setter and stays visible.
	 */
	public void setSubmitButtonVisibility(int visibility) {
		submitButton.setVisibility(visibility);
	}

	public void setOnManualScoreListener(OnManualScoreListener listener) {
		this.listener = listener;
	}
}
