/*
 * Shows a table's chat as a scrolling column of text views, rebuilt from the DataProvider each
 * time it reports a change. When the launching intent allows invites, the messages are followed by
 * one row for each player who is neither me nor seated at this table. The activity registers as a
 * listener once its views exist and stays registered until onDestroy. Pressing a row's button
 * sends a PLAYER invite for this table through SendMessageHelper.
 */
package com.syvavex.base.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;

/**
 * The messages of a table. When asked to, it also lists the players who could be invited to the
 * table, each with an Invite button. The client only knows players (never watchers), so the list
 * is always what the "intent_extra_players_only" extra asks for.
 */
public class ChatActivity extends Activity implements DataProvider.OnDataChangedListener {
    private static final String EXTRA_TABLE_ID = "intent_extra_table_id";
    private static final String EXTRA_ALLOW_INVITES_BUTTON = "intent_extra_allow_invites_button";

    private DataProvider dataProvider;
    private SendMessageHelper sendMessageHelper;
    private LinearLayout content;
    private int tid;
    private boolean allowInvites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        dataProvider = client.getDataProvider();
        sendMessageHelper = SendMessageHelper.Companion.getInstance(client);
        // Without the table extra, tid is DataProvider.NO_TABLE. Without the invite flag no invite
        // rows are built, which is the case when BaseGameActivity opens the chat, since it passes
        // only the table id.
        tid = getIntent().getIntExtra(EXTRA_TABLE_ID, DataProvider.NO_TABLE);
        allowInvites = getIntent().getBooleanExtra(EXTRA_ALLOW_INVITES_BUTTON, false);

        ScrollView scrollView = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);
        setContentView(scrollView);

        // The listener is registered only after content exists, because a change report rebuilds
        // content; the direct call fills the screen before any report arrives.
        dataProvider.addListener(this);
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Everything is rebuilt from scratch, so repeated reports never duplicate rows.
        content.removeAllViews();
        for (DataProvider.Message message : dataProvider.getMessages(tid)) {
            TextView view = new TextView(this);
            view.setText(message.text);
            content.addView(view);
        }
        if (allowInvites) {
            Player me = dataProvider.getCurrentPlayer();
            BaseTable table = dataProvider.getMyTable();
            for (Player player : dataProvider.getPlayers()) {
                boolean seated = table != null && table.getTid() == tid && player.getSeat(table) >= 0;
                // me is compared by reference, so the current player is skipped only when
                // getPlayers returns that same object.
                if (player != me && !seated) {
                    content.addView(inviteRow(player));
                }
            }
        }
    }

    private View inviteRow(final Player player) {
        LinearLayout row = new LinearLayout(this);
        TextView name = new TextView(this);
        name.setText(player.getName());
        row.addView(name);
        Button invite = new Button(this);
        invite.setText(R.string.chat_invite);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageHelper.sendInvite(player.getPid(), tid, InviteType.PLAYER);
            }
        });
        row.addView(invite);
        return row;
    }

    @Override
    protected void onDestroy() {
        dataProvider.removeListener(this);
        super.onDestroy();
    }
}
