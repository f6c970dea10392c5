package com.syvavex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.EnumMap;
import java.util.Random;

/**
 * Plays the game's short sounds. Sound can be switched off, and the choice is kept across starts.
 * Move sounds play only while the game table is on screen; GLOBAL sounds only need sound on.
 */
public class SoundEngine {
    public enum Sound {
        MOVE(R.raw.move), INFO(R.raw.info), ACT(R.raw.act),
        SHUFF1(R.raw.shuff1), SHUFF2(R.raw.shuff2), SHUFF3(R.raw.shuff3), SHUFF4(R.raw.shuff4);

        private final int res;

        Sound(int res) {
            this.res = res;
        }
    }

    public enum Category {
        YOUR_MOVE, OPP_MOVE, GLOBAL
    }

    private static final String PREFERENCES = "sound";
    private static final String KEY_MUSIC_ON = "music_on";

    private static SoundEngine instance;

    private final SoundPool pool;
    private final EnumMap<Sound, Integer> soundIds = new EnumMap<>(Sound.class);
    private final Random random = new Random();
    private boolean gameTableVisible;

    public static synchronized SoundEngine getInstance() {
        if (instance == null) {
            instance = new SoundEngine();
        }
        return instance;
    }

    private SoundEngine() {
        pool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
        // Loading is asynchronous; a sound asked for before it is loaded is simply not heard.
        for (Sound sound : Sound.values()) {
            soundIds.put(sound, pool.load(BaseApplication.getInstance(), sound.res, 1));
        }
    }

    private SharedPreferences getPreferences() {
        return BaseApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isMusicOn() {
        return getPreferences().getBoolean(KEY_MUSIC_ON, true);
    }

    public void setIsMusicOn(boolean on) {
        getPreferences().edit().putBoolean(KEY_MUSIC_ON, on).apply();
    }

    public void setGameTableVisible(boolean visible) {
        gameTableVisible = visible;
    }

    public void playSound(Sound sound, Category category) {
        if (!isMusicOn() || (category != Category.GLOBAL && !gameTableVisible)) {
            return;
        }
        pool.play(soundIds.get(sound), 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public void playRandomSound(Category category, Sound... sounds) {
        playSound(sounds[random.nextInt(sounds.length)], category);
    }
}
