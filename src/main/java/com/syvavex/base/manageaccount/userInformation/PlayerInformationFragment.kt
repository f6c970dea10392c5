/*
 * Shows one of three player-profile screens (personal info, game statistics or ladder statistics)
 * for the current player held by the TCP client's data provider. onCreate picks the screen from
 * the "fragment" argument, onCreateView inflates the matching layout, and onViewCreated fills the
 * avatar, the name and each labelled row through setItemData, then wires the buttons. On the
 * personal-info screen only, onResume starts collecting the invitations observer and hands each
 * list to the host activity's blink helper. onPause cancels that job, and onDestroy cancels the
 * whole scope. The provider and player reference are read once, when the fragment object is
 * constructed.
 */
package com.syvavex.base.manageaccount.userInformation

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.model.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class PlayerInformationFragment : Fragment() {
    /**
     * Which screen this instance shows; starts as PLAYER_INFO and is replaced in onCreate.
     */
    var fragment = PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO
    /**
     * Scope on the main thread, not tied to the view lifecycle; it stays usable until onDestroy
     * cancels it.
     */
    private val observableScope = CoroutineScope(Dispatchers.Main)
    /**
     * Non-null only between onResume and onPause on the personal-info screen.
     */
    private var inviteObservableJob: Job? = null

    /**
     * Every link in this chain may be null; then the player is null and the rows fall back to
     * placeholders.
     */
    val dataProvider = BaseApplication.instance.connectManager.tcpClient?.dataProvider
    val currentPlayer = dataProvider?.currentPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument is an ordinal into the enum; a missing bundle or key gives 0, the first
        // declared constant, and a value outside the enum's range throws here.
        fragment = PlayerInformationActivity.PIFragmentClassification.values() [arguments?.getInt("fragment") ?: 0]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        // The when covers every constant without an else, so adding a constant needs a branch here
        // and in onViewCreated.
        return when(fragment) {
            PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO -> inflater.inflate(R.layout.player_information_fragment, container, false)
            PlayerInformationActivity.PIFragmentClassification.GAME_STATISTIC -> inflater.inflate(R.layout.game_statistic_fragment, container, false)
            PlayerInformationActivity.PIFragmentClassification.LADDER_STATISTIC -> inflater.inflate(R.layout.ladder_statistic_fragment, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The avatar and name run for all three layouts; the nullable lookups simply skip layouts
        // that lack these views.
        setAvatar()

        requireView().findViewById<TextView?>(R.id.playerName)?.text = currentPlayer?.name

        when(fragment) {
            PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO -> launchFillingPlayerInfo(currentPlayer)
            PlayerInformationActivity.PIFragmentClassification.GAME_STATISTIC -> launchFillingGameStatistic(currentPlayer)
            PlayerInformationActivity.PIFragmentClassification.LADDER_STATISTIC -> launchFillingLadderStatistic(currentPlayer)
        }

        setOnClickListener()
    }

    /**
     * Either button may be absent from the inflated layout; the click handlers assume the host is
     * a PlayerInformationActivity.
     */
    private fun setOnClickListener() {
        requireView().findViewById<View?>(R.id.inviteButton)?.setOnClickListener {
            (activity as PlayerInformationActivity).navigator.startInvitesActivity()
        }
        requireView().findViewById<Button?>(R.id.editButton)?.setOnClickListener {
            (activity as PlayerInformationActivity).navigator.startManageAccountActivity()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    override fun onResume() {
        super.onResume()
        if (fragment == PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO)
            // Only the personal-info layout has the badge, so the other screens start no
            // collection.
            inviteObservableJob = observableScope.launch {
                // The outer job is kept so onPause can stop the collection, even before it runs.
                // The outer scope stays alive until onDestroy.
                launch {
                    // Keep the invitations badge in sync with the pending invitations list
                    dataProvider
                        ?.inviteModule
                        ?.invitationsObserver?.collect { list ->
                            requireView().findViewById<TextView?>(R.id.invitationsCountBadge)?.let {
                                (activity as PlayerInformationActivity)
                                    .inviteBlinkHelper
                                    .onInvitationsListChanged(
                                        list,
                                        requireView().findViewById(R.id.invitationsCountBadge)
                                    )
                            }
                        }
                }
            }
    }

    private fun launchFillingPlayerInfo(me: Player?) {
        // Maps the stored gender code to a localized label; any other value, including null, falls
        // to "Unknown".
        val gender = when (me?.accountInfo?.gender) {
            "M" -> getString(R.string.male)
            "F" -> getString(R.string.female)
            else -> "Unknown"
        }

        // toString on a null value gives the text "null", so a missing player shows "null" here
        // and "★ null" below rather than "?".
        requireView().findViewById<TextView?>(R.id.ticketsTextView)?.text = me?.ticketBalance.toString()
        requireView().findViewById<TextView?>(R.id.ratingTextView)?.text = "★ ${me?.rating.toString()}"
        setItemData(requireView().findViewById(R.id.firstName), R.string.first_name, me?.accountInfo?.realName?.firstName)
        setItemData(requireView().findViewById(R.id.lastName), R.string.last_name, me?.accountInfo?.realName?.lastName)
        setItemData(requireView().findViewById(R.id.birthday), R.string.birthday, me?.accountInfo?.yob?.toString())
        setItemData(requireView().findViewById(R.id.gender), R.string.gender, gender)
        // About and phone always receive null, so they always show "?".
        setItemData(requireView().findViewById(R.id.about), R.string.about, null)
        setItemData(requireView().findViewById(R.id.email), R.string.email_information, me?.accountInfo?.email)
        setItemData(requireView().findViewById(R.id.phone), R.string.phone_information, null)
        setItemData(requireView().findViewById(R.id.country), R.string.country, me?.accountInfo?.address?.country)
        setItemData(requireView().findViewById(R.id.city), R.string.city, me?.accountInfo?.address?.city)
    }

    private fun launchFillingGameStatistic(me: Player?){
        // The won/lost ratio (integer division). A missing won count becomes 1, and the lost count is raised
        // to at least 1 so the division never divides by zero. For example, 5 won and 0 lost gives 5 / 1 = 5,
        // and 7 won and 3 lost gives 7 / 3 = 2.
        val weekWonLost = (me?.ladderPlayerInfo?.weekWon ?: 1) / (me?.ladderPlayerInfo?.weekLost ?: 1).coerceAtLeast(1)
        val monthWonLost = (me?.ladderPlayerInfo?.monthWon ?: 1) / (me?.ladderPlayerInfo?.monthLost ?: 1).coerceAtLeast(1)

        setItemData(requireView().findViewById(R.id.rating), R.string.rating, me?.rating?.toString())
        setItemData(requireView().findViewById(R.id.games), R.string.games, me?.statistics?.nGames?.toString())
        setItemData(requireView().findViewById(R.id.gamesWon), R.string.games_won, me?.statistics?.nWin?.toString())
        // Ladder fields fall back to 0 before conversion, so a missing ladder record shows "0",
        // while missing rating or game counts show "?" through setItemData.
        setItemData(requireView().findViewById(R.id.streak), R.string.streak, (me?.ladderPlayerInfo?.streak ?: 0).toString())
        setItemData(requireView().findViewById(R.id.breakStreak), R.string.best_streak, (me?.ladderPlayerInfo?.bestStreak ?: 0).toString())
        setItemData(requireView().findViewById(R.id.idleDays), R.string.idle_days, (me?.ladderPlayerInfo?.idle ?: 0).toString())
        setItemData(requireView().findViewById(R.id.weekWonLost), R.string.week_won_lost, weekWonLost.toString())
        setItemData(requireView().findViewById(R.id.monthWonLost), R.string.month_won_lost, monthWonLost.toString())
    }

    private fun launchFillingLadderStatistic(me: Player?){
        setItemData(requireView().findViewById(R.id.ladderRank), R.string.ladder_rank, (me?.ladderPlayerInfo?.rank ?: 0).toString())
        setItemData(requireView().findViewById(R.id.bestRank), R.string.best_rank, (me?.ladderPlayerInfo?.bestRank ?: 0).toString())
        setItemData(requireView().findViewById(R.id.ladderPoints), R.string.ladder_points, (me?.ladderPlayerInfo?.lPoints ?: 0).toString())
        setItemData(requireView().findViewById(R.id.tourneys), R.string.tourneys, (me?.ladderPlayerInfo?.nTourneys ?: 0).toString())
        setItemData(requireView().findViewById(R.id.tourneysWon), R.string.tourneys_won, (me?.ladderPlayerInfo?.nTourneysWon ?: 0).toString())
        setItemData(requireView().findViewById(R.id.tourneysGames), R.string.tourneys_games, (me?.ladderPlayerInfo?.nTrnGames ?: 0).toString())
        setItemData(requireView().findViewById(R.id.tourneysGamesWon), R.string.tourneys_games_won, (me?.ladderPlayerInfo?.nTrnGamesWon ?: 0).toString())
        // Caps the label width of the tournament-games-won row alone, after setItemData has set
        // its text.
        requireView().findViewById<View?>(R.id.tourneysGamesWon)?.findViewById<TextView?>(R.id.description)?.
            maxWidth = resources.getDimension(R.dimen.player_info_statistic_width).toInt()
    }

    /**
     * Each row view must exist in the inflated layout and contain description and data children;
     * the non-null lookups fail otherwise. For example, null or "" shows "?", while "0" is shown
     * as is.
     */
    private fun setItemData(view: View, descriptionString: Int, dataString: String?) {
        val description = view.findViewById<TextView>(R.id.description)
        // If the fragment has no activity, the label text is set to null.
        description.text = activity?.getString(descriptionString)

        val data = view.findViewById<TextView>(R.id.data)
        data.text = when {
            dataString.isNullOrEmpty() -> "?"
            else -> dataString
        }
    }

    private fun setAvatar() {
        // With no current player the bitmap is null, and the drawable is built from it anyway.
        val avatarBitmap = currentPlayer?.getAvatar(Player.AvatarSize.BIG)
        val avatarDrawable = BitmapDrawable(resources, avatarBitmap)
        requireView().findViewById<ImageView?>(R.id.playerAvatar)?.setImageDrawable(avatarDrawable)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling the outer job also cancels the child that collects the invitations.
        inviteObservableJob?.cancel()
        inviteObservableJob = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this the scope cannot start new work, so an instance that resumed again would
        // launch only cancelled jobs.
        observableScope.cancel()
    }
}
