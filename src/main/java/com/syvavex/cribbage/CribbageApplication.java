package com.syvavex.cribbage;

import android.content.pm.ApplicationInfo;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.BaseTable;
import com.syvavex.cribbage.game.GameActivity;
import com.syvavex.cribbage.model.Table;

/** The application: the base library with the cribbage table and game screen. */
public class CribbageApplication extends BaseApplication {
    public static CribbageApplication getInstance() {
        return (CribbageApplication) BaseApplication.getInstance();
    }

    /** Logging checks are on in a debuggable build. */
    public boolean isLogEnabled() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public BaseTable createTable(int tid) {
        return new Table(tid);
    }

    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.class;
    }
}
