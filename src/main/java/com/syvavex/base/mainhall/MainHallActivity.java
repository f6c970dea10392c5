/*
 * Shows the current player's name, a button for player information, and a field for watching a
 * table by its number. When the data provider reports a table for me, it opens the game screen. It
 * listens to the provider from onCreate until onDestroy, and it runs onDataChanged once at
 * creation so any state already present shows at once. openedTable keeps each data change from
 * reopening the game screen for the same table.
 */
package com.syvavex.base.mainhall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.manageaccount.userInformation.PlayerInformationActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * Shows who I am and opens the game screen when the server seats me at a table. It listens for as
 * long as it exists, so a table reached while another screen is on top still opens the game.
 */
public class MainHallActivity extends Activity implements DataProvider.OnDataChangedListener {
    private DataProvider dataProvider;
    private TextView playerView;
    private EditText tableField;
    private TextView messageView;
    /** The table the game screen was opened for; null once I have no table. */
    private BaseTable openedTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataProvider = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        playerView = new TextView(this);
        layout.addView(playerView);
        Button infoButton = new Button(this);
        infoButton.setText(R.string.mainhall_player_information);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainHallActivity.this, PlayerInformationActivity.class));
            }
        });
        layout.addView(infoButton);
        tableField = new EditText(this);
        tableField.setHint(R.string.mainhall_table_hint);
        tableField.setSingleLine(true);
        layout.addView(tableField);
        Button watchButton = new Button(this);
        watchButton.setText(R.string.mainhall_watch);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchClick();
            }
        });
        layout.addView(watchButton);
        messageView = new TextView(this);
        layout.addView(messageView);
        setContentView(layout);

        dataProvider.addListener(this);
        // The first pass covers a provider that already holds the player, or a table, before any
        // change arrives.
        onDataChanged();
    }

    private void onWatchClick() {
        int tid;
        try {
            // Empty or non-numeric input, or a number outside the int range, is refused with a
            // message and sends no request.
            tid = Integer.parseInt(tableField.getText().toString().trim());
        } catch (NumberFormatException e) {
            messageView.setText(R.string.mainhall_table_invalid);
            return;
        }
        messageView.setText("");
        // Only the join request is sent here; opening the game screen is left to onDataChanged.
        dataProvider.joinTable(this, tid, SendMessageHelper.JoinMode.WATCH, true, null);
    }

    @Override
    public void onDataChanged() {
        Player me = dataProvider.getCurrentPlayer();
        if (me != null) {
            playerView.setText(getString(R.string.mainhall_player_s, me.getName()));
        }
        BaseTable table = dataProvider.getMyTable();
        // Tables are compared by reference: the same table object keeps its single game screen,
        // while a different one opens another. Clearing the field on null lets a later seat at
        // that same table open the screen again.
        if (table == null) {
            openedTable = null;
        }
        else if (table != openedTable) {
            openedTable = table;
            // The game screen class comes from the application, so this base opens whichever game
            // it hosts.
            startActivity(new Intent(this, BaseApplication.getInstance().getGameActivityClass()));
        }
    }

    @Override
    protected void onDestroy() {
        dataProvider.removeListener(this);
        super.onDestroy();
    }
}
