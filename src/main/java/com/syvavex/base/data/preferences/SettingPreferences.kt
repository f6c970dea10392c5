/*
 * Each property reads or writes the SharedPreferences file "settings" on every access, so nothing
 * is cached, and setters save in the background through apply.
 */
package com.syvavex.base.data.preferences

import android.content.Context
import com.syvavex.base.BaseApplication

/** The user's settings, kept across starts. */
class SettingPreferences private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var allowUndo: Boolean
        get() = prefs.getBoolean("allow_undo", true)
        set(value) = prefs.edit().putBoolean("allow_undo", value).apply()

    /** The game server; by default the one on this machine. */
    var serverHost: String
        get() = prefs.getString("server_host", "localhost")!!
        set(value) = prefs.edit().putString("server_host", value).apply()

    var serverPort: Int
        get() = prefs.getInt("server_port", 7000)
        set(value) = prefs.edit().putInt("server_port", value).apply()

    companion object {
        // Builds a new wrapper on each call; all of them read the same preference file.
        fun getInstance() = SettingPreferences(BaseApplication.getInstance())
    }
}
