package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.model.BaseTable;

import java.util.Locale;

/**
 * The two players' clocks, mm:ss: the opponent's (WHITE) on top, mine (BLACK) below. With a time
 * limit on the table they count down what is left, otherwise up. They tick each second while shown.
 */
public class ClockView extends LinearLayout {
    private static final long TICK = 1000;

    private final TextView topClock;
    private final TextView bottomClock;
    private BaseTable table;
    private BaseGameState state;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            postDelayed(this, TICK);
        }
    };

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        topClock = addClock(context);
        bottomClock = addClock(context);
    }

    private TextView addClock(Context context) {
        TextView clock = new TextView(context);
        clock.setGravity(Gravity.CENTER);
        clock.setTextColor(0xFFFFFFFF);
        clock.setTextSize(18.0f);
        addView(clock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return clock;
    }

    public void setState(BaseTable table, BaseGameState state) {
        this.table = table;
        this.state = state;
        refresh();
    }

    /** The top clock keeps its place while hidden, so the bottom one does not move. */
    public void setTopClockVisible(boolean visible) {
        topClock.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    private void refresh() {
        if (state == null) {
            return;
        }
        topClock.setText(format(Color.WHITE));
        bottomClock.setText(format(Color.BLACK));
    }

    private String format(Color color) {
        long millis = state.getClock().getElapsedTime(color);
        int limit = table.getOpt().timeLimit;
        if (limit > 0) {
            millis = Math.max(0, limit * 1000L - millis);
        }
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
