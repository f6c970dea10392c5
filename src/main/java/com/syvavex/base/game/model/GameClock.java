package com.syvavex.base.game.model;

import android.os.SystemClock;

/** Counts each colour's thinking time while its turn runs. */
public class GameClock {
    private final long[] elapsed = new long[Color.values().length];
    private Color running;
    private long since;

    public void start(Color color) {
        stop();
        running = color;
        since = SystemClock.uptimeMillis();
    }

    public void stop() {
        if (running != null)
            elapsed[running.ordinal()] += SystemClock.uptimeMillis() - since;
        running = null;
    }

    public void reset() {
        running = null;
        elapsed[0] = elapsed[1] = 0;
    }

    public Color getRunning() {
        return running;
    }

    /** Milliseconds used by the colour so far, the running turn included. */
    public long getElapsedTime(Color color) {
        long time = elapsed[color.ordinal()];
        return color == running ? time + SystemClock.uptimeMillis() - since : time;
    }
}
