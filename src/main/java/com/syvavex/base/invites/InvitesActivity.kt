/*
 * Lists the invitations held by the invite module, one row each. The list is read once, when the
 * screen is created, so it stays as it was while the screen is open. Accept asks the data provider
 * to join that table to play.
 */
package com.syvavex.base.invites

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper

/**
 * The pending invitations, one row each. Accept asks to sit at the invitation's table; the main
 * hall opens the game once the server seats me.
 */
class InvitesActivity : Activity() {
    private val dataProvider = BaseApplication.instance.connectManager.tcpClient.dataProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL

        val invitations = dataProvider.inviteModule.invitationsObserver.value
        if (invitations.isEmpty())
            list.addView(TextView(this).apply { setText(R.string.invites_none) })
        for (invitation in invitations) {
            val row = LinearLayout(this)
            row.addView(TextView(this).apply {
                // A sender without a name object shows "?".
                text = getString(R.string.invites_table_d_from_s, invitation.tid, invitation.from?.name ?: "?")
            })
            row.addView(Button(this).apply {
                setText(R.string.invites_accept)
                setOnClickListener {
                    // The screen closes right after the request is sent, without waiting for the
                    // server's reply.
                    dataProvider.joinTable(this@InvitesActivity, invitation.tid, SendMessageHelper.JoinMode.PLAY, true, null)
                    finish()
                }
            })
            list.addView(row)
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
