package com.syvavex.base;

import android.app.Application;

import com.sebbia.utils.Log;
import com.syvavex.base.data.network.ConnectManager;
import com.syvavex.base.model.BaseTable;

/**
 * The application of a game built on this library. The game supplies its table and screens; the
 * library reaches them through here.
 */
public abstract class BaseApplication extends Application {
    /** Read as BaseApplication.instance from Kotlin. */
    public static BaseApplication instance;
    private ConnectManager connectManager;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        connectManager = new ConnectManager();
    }

    public ConnectManager getConnectManager() {
        return connectManager;
    }

    public abstract BaseTable createTable(int tid);

    public abstract Class<?> getGameActivityClass();

    public Class<?> getHelpActivityClass() {
        return com.syvavex.base.help.HelpActivity.class;
    }

    public void sendCrashEvent(String text) {
        Log.e("Crash event: " + text);
    }
}
