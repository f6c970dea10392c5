/*
 * Each send method turns its arguments into one JSON object whose "type" names the message, and
 * hands its text to TCPClient.send, which writes it as one line.
 */
package com.syvavex.base.domain.helpers

import com.syvavex.base.data.network.PlayCommand
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.network.TableOpMode
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.TableOptions
import org.json.JSONObject

/** Writes the app's lines to the game server, one JSON object a line. */
class SendMessageHelper private constructor(private val client: TCPClient) {
    enum class JoinMode { PLAY, WATCH }

    private fun send(type: String, vararg fields: Pair<String, Any?>) {
        val json = JSONObject().put("type", type)
        // org.json's put with a null value removes the key, so sendJoin without a password sends
        // no password field.
        for ((key, value) in fields) json.put(key, value)
        client.send(json.toString())
    }

    fun sendLogin(name: String) = send("login", "name" to name)

    /**
     * Enum arguments such as mode, command and kind go out by their constant names, for example
     * PLAY or RESIGN.
     */
    fun sendJoin(tid: Int, mode: JoinMode, password: String?) = send("join", "tid" to tid, "mode" to mode.name, "password" to password)

    fun sendPlay(command: PlayCommand, pid: Int, tid: Int) = send("play", "pid" to pid, "tid" to tid, "command" to command.name)

    fun sendMove(move: String, tid: Int, elapsed: Long) = send("move", "tid" to tid, "move" to move, "elapsed" to elapsed)

    fun sendCommand(pid: Int, tid: Int, action: String, data: String) =
        send("command", "pid" to pid, "tid" to tid, "action" to action, "data" to data)

    fun sendInvite(pid: Int, tid: Int, kind: InviteType) = send("invite", "pid" to pid, "tid" to tid, "kind" to kind.name)

    fun sendTable(tid: Int, options: TableOptions) = send("table", "tid" to tid, "options" to options.toJson())

    fun sendTableOp(pid: Int, tid: Int, mode: TableOpMode) = send("tableop", "pid" to pid, "tid" to tid, "mode" to mode.name)

    fun sendLeave(tid: Int) = send("leave", "tid" to tid)

    companion object {
        // The helper keeps no state but its client, so a new one per call sends the same lines.
        fun getInstance(client: TCPClient) = SendMessageHelper(client)
    }
}
