/*
 * Shows up to three of the newest messages of its table, joined by line breaks. It listens to the
 * DataProvider while attached to a window and rebuilds its text on each report; setDataSource also
 * rebuilds it at once.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;

import java.util.List;

/** The last few chat lines of the table, refreshed after every server line and every shown message. */
public class MiniChat extends TextView implements DataProvider.OnDataChangedListener {
    private static final int LINES = 3;

    private BaseTable table;

    public MiniChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataSource(BaseTable table) {
        this.table = table;
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Reports that arrive before setDataSource are ignored.
        if (table == null) {
            return;
        }
        List<DataProvider.Message> messages = getDataProvider().getMessages(table.getTid());
        StringBuilder text = new StringBuilder();
        // Example: with 5 messages the sublist is indices 2 to 4; with 2, max(0, -1) is 0 and both
        // are shown.
        for (DataProvider.Message message : messages.subList(Math.max(0, messages.size() - LINES), messages.size())) {
            // A separator is added only between lines, never before the first.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(message.text);
        }
        setText(text);
    }

    private DataProvider getDataProvider() {
        return BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getDataProvider().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getDataProvider().removeListener(this);
        super.onDetachedFromWindow();
    }
}
