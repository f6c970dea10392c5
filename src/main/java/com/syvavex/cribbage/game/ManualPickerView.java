package com.syvavex.cribbage.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gcgames.cribbage.R;
import com.syvavex.cribbage.game.model.Card;
import com.sebbia.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.List;

/**
 * The point picker laid over the board: the cards being scored, as text, and the point values to
 * tap, six to a row, with the points claimed so far marked.
 */
public class ManualPickerView extends LinearLayout {

	public interface OnScorePickListener {
		void onScorePicked(int score);
	}

	/** 29 is the best show hand; 14 the most one card can peg (four of a kind making 31). */
	private static final int MAX_SHOW_POINTS = 29;
	private static final int MAX_PLAY_POINTS = 14;
	private static final int PER_ROW = 6;
	private static final int MARK_COLOR = 0xFF2E7D32;

	private final TextView cardsView;
	private final LinearLayout choicesView;
	private final List<TextView> choices = new ArrayList<TextView>();
	private OnScorePickListener listener;

	public ManualPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(0xE0202020);
		// Taps between the values stop here instead of reaching the board underneath.
		setClickable(true);
		int padding = DIPConvertor.dptopx(8);
		setPadding(padding, padding, padding, padding);

		cardsView = new TextView(context);
		cardsView.setTextColor(getResources().getColor(R.color.text_white));
		addView(cardsView);

		choicesView = new LinearLayout(context);
		choicesView.setOrientation(VERTICAL);
		addView(choicesView);
	}

	/** Shows the cards and the point values possible for a show (isShow) or for one card in play. */
	public void setCards(List<Card> cards, boolean isShow) {
		StringBuilder text = new StringBuilder();
		for (Card card : cards) {
			if (text.length() > 0)
				text.append(' ');
			text.append(card);
		}
		cardsView.setText(getContext().getString(R.string.manual_picker_cards_s, text));

		int max = isShow ? MAX_SHOW_POINTS : MAX_PLAY_POINTS;
		if (choices.size() != max + 1)
			makeChoices(max);
	}

	/** Marks the given points as the current claim. */
	public void show(int points) {
		for (int i = 0; i < choices.size(); i++)
			choices.get(i).setBackgroundColor(i == points ? MARK_COLOR : 0);
	}

	public void setOnScorePickListener(OnScorePickListener listener) {
		this.listener = listener;
	}

	private void makeChoices(int max) {
		choicesView.removeAllViews();
		choices.clear();
		int padding = DIPConvertor.dptopx(8);
		// Cells of one width, so the columns line up whatever width the picker is given.
		int cellWidth = DIPConvertor.dptopx(40);
		LinearLayout row = null;
		for (int points = 0; points <= max; points++) {
			if (points % PER_ROW == 0) {
				row = new LinearLayout(getContext());
				choicesView.addView(row);
			}
			TextView choice = new TextView(getContext());
			choice.setText(String.valueOf(points));
			choice.setTextColor(getResources().getColor(R.color.text_white));
			choice.setGravity(Gravity.CENTER);
			choice.setPadding(padding, padding, padding, padding);
			final int picked = points;
			choice.setOnClickListener(v -> {
				if (listener != null)
					listener.onScorePicked(picked);
			});
			row.addView(choice, new LinearLayout.LayoutParams(cellWidth, LayoutParams.WRAP_CONTENT));
			choices.add(choice);
		}
	}
}
