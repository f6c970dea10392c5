package com.syvavex.base.manageaccount.userInformation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syvavex.base.R

/**
 * The player's own page: three tabs (player info, game statistics, ladder statistics), each a
 * PlayerInformationFragment. The main hall starts it with a plain Intent.
 */
class PlayerInformationActivity : FragmentActivity() {
    enum class PIFragmentClassification { PLAYER_INFO, GAME_STATISTIC, LADDER_STATISTIC }

    val navigator = PlayerInformationNavigator(this)
    val inviteBlinkHelper = InviteBlinkHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_information_activity)

        findViewById<View?>(R.id.playerInfoTab)?.setOnClickListener { showTab(PIFragmentClassification.PLAYER_INFO) }
        findViewById<View?>(R.id.gameStatisticTab)?.setOnClickListener { showTab(PIFragmentClassification.GAME_STATISTIC) }
        findViewById<View?>(R.id.ladderStatisticTab)?.setOnClickListener { showTab(PIFragmentClassification.LADDER_STATISTIC) }

        if (savedInstanceState == null)
            showTab(PIFragmentClassification.PLAYER_INFO)
    }

    /** Replaces the shown page with a new fragment for the tab. */
    private fun showTab(tab: PIFragmentClassification) {
        val fragment = PlayerInformationFragment()
        fragment.arguments = Bundle().apply { putInt("fragment", tab.ordinal) }
        supportFragmentManager.beginTransaction()
            .replace(R.id.playerInformationContainer, fragment)
            .commit()
    }
}
