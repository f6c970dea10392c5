package com.syvavex.base.manageaccount.userInformation

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView
import com.syvavex.base.misc.InviteModule

/** Keeps the invitations badge showing the number of pending invitations. */
class InviteBlinkHelper {
    private var lastCount = 0

    /**
     * Shows the count, hides the badge when there are none, and blinks it when the count grows.
     */
    fun onInvitationsListChanged(list: List<InviteModule.Invitation>, badge: TextView) {
        badge.text = list.size.toString()
        badge.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        if (list.size > lastCount) {
            val blink = AlphaAnimation(1f, 0.2f)
            blink.duration = 250
            blink.repeatMode = Animation.REVERSE
            blink.repeatCount = 3
            badge.startAnimation(blink)
        }
        lastCount = list.size
    }
}
