/*
 * Builds one text line per account field of the current player, each a label followed by its
 * value. Every value is shown as "?" when it is null or empty.
 */
package com.syvavex.base.manageaccount

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R

/** The current player's account fields, read-only. A missing value shows "?". */
class ManageAccountActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no current player, every field is null or empty, so each line shows "?".
        val me = BaseApplication.instance.connectManager.tcpClient.dataProvider.currentPlayer
        val account = me?.accountInfo
        // First and last name are joined with a space, and either one that is null is skipped;
        // when both are null the result is an empty string, which shows as "?".
        val realName = listOfNotNull(account?.realName?.firstName, account?.realName?.lastName).joinToString(" ")

        val fields = LinearLayout(this)
        fields.orientation = LinearLayout.VERTICAL
        for ((label, value) in listOf(
            R.string.account_name to me?.name,
            R.string.account_real_name to realName,
            R.string.email_information to account?.email,
            R.string.country to account?.address?.country,
            R.string.city to account?.address?.city
        )) {
            fields.addView(TextView(this).apply {
                text = getString(R.string.account_field_s_s, getString(label), if (value.isNullOrEmpty()) "?" else value)
            })
        }
        setContentView(fields)
    }
}
