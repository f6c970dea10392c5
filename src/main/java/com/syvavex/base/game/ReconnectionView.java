/*
 * Visible only while a state is set and that state reports the opponent's connection as lost. It
 * rechecks on every DataProvider report while attached to a window, and setState rechecks at once.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.misc.DataProvider;

/**
 * Shown while the opponent's connection is lost. It looks again after every server line, the
 * `connection` line among them.
 */
public class ReconnectionView extends TextView implements DataProvider.OnDataChangedListener {
    private BaseGameState state;

    public ReconnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(BaseGameState state) {
        this.state = state;
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Without a state the view stays GONE, so it takes no room in the layout.
        setVisibility(state != null && state.isOpponentConnectionLost() ? VISIBLE : GONE);
    }

    private DataProvider getDataProvider() {
        return BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening is tied to the window, so a detached view holds no registration.
        getDataProvider().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getDataProvider().removeListener(this);
        super.onDetachedFromWindow();
    }
}
