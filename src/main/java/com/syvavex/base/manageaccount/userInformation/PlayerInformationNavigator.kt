/*
 * Starts the invites screen or the account-management screen from the activity given to the
 * constructor, each through a plain explicit intent with no extras.
 */
package com.syvavex.base.manageaccount.userInformation

import android.app.Activity
import android.content.Intent
import com.syvavex.base.invites.InvitesActivity
import com.syvavex.base.manageaccount.ManageAccountActivity

/** Opens the screens the player information buttons lead to. */
class PlayerInformationNavigator(private val activity: Activity) {
    fun startInvitesActivity() {
        activity.startActivity(Intent(activity, InvitesActivity::class.java))
    }

    fun startManageAccountActivity() {
        activity.startActivity(Intent(activity, ManageAccountActivity::class.java))
    }
}
