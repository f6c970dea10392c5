package com.syvavex.base.model

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * A player known to the client. DataProvider keeps one instance per pid, so seats, the current
 * player and the players handed to the game state can be compared with ==.
 */
class Player(val pid: Int) {
    var name: String = ""
    var rating: Int = 0
    var ticketBalance: Int = 0
    var accountInfo: AccountInfo? = null
    var ladderPlayerInfo: LadderPlayerInfo? = null
    var statistics: Statistics? = null

    enum class AvatarSize(val px: Int) { SMALL(32), BIG(96) }

    class RealName(val firstName: String?, val lastName: String?)
    class Address(val country: String?, val city: String?)
    class AccountInfo(val gender: String?, val realName: RealName?, val yob: Int?, val email: String?, val address: Address?)
    class LadderPlayerInfo(
        val weekWon: Int, val weekLost: Int, val monthWon: Int, val monthLost: Int,
        val streak: Int, val bestStreak: Int, val idle: Int, val rank: Int, val bestRank: Int, val lPoints: Int,
        val nTourneys: Int, val nTourneysWon: Int, val nTrnGames: Int, val nTrnGamesWon: Int
    )
    class Statistics(val nGames: Int, val nWin: Int)

    /** A plain square in a colour of the player's own, since the server sends no pictures. */
    fun getAvatar(size: AvatarSize): Bitmap {
        val bitmap = Bitmap.createBitmap(size.px, size.px, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFF000000.toInt() or (pid * 0x3F5A7B and 0xFFFFFF))
        return bitmap
    }

    /** Seat index at the table (0 pone, 1 dealer), or -1 when not seated there. */
    fun getSeat(table: BaseTable): Int {
        for (seat in 0..1) if (table.getPlayer(seat)?.pid == pid) return seat
        return -1
    }

    /** Reads the fields of a `player` line; absent parts stay as they were. */
    fun update(json: JSONObject) {
        name = json.optString("name", name)
        rating = json.optInt("rating", rating)
        ticketBalance = json.optInt("tickets", ticketBalance)
        json.optJSONObject("account")?.let { a ->
            val realName = a.optJSONObject("realName")?.let { RealName(it.str("firstName"), it.str("lastName")) }
            val address = a.optJSONObject("address")?.let { Address(it.str("country"), it.str("city")) }
            accountInfo = AccountInfo(a.str("gender"), realName, if (a.has("yob")) a.getInt("yob") else null, a.str("email"), address)
        }
        json.optJSONObject("ladder")?.let { l ->
            ladderPlayerInfo = LadderPlayerInfo(
                l.optInt("weekWon"), l.optInt("weekLost"), l.optInt("monthWon"), l.optInt("monthLost"),
                l.optInt("streak"), l.optInt("bestStreak"), l.optInt("idle"), l.optInt("rank"), l.optInt("bestRank"),
                l.optInt("lPoints"), l.optInt("nTourneys"), l.optInt("nTourneysWon"), l.optInt("nTrnGames"), l.optInt("nTrnGamesWon")
            )
        }
        json.optJSONObject("statistics")?.let { statistics = Statistics(it.optInt("nGames"), it.optInt("nWin")) }
    }

    private fun JSONObject.str(key: String): String? = if (has(key)) getString(key) else null

    override fun toString() = "$name ($pid)"

    companion object {
        /** Same player by pid; two nulls are equal. */
        fun equal(a: Player?, b: Player?): Boolean = a?.pid == b?.pid
    }
}
