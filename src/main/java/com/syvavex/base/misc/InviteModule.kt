package com.syvavex.base.misc

import com.syvavex.base.model.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The invitations to tables that wait for my answer, as the server last listed them. */
class InviteModule {
    class Invitation(val tid: Int, val from: Player?)

    private val invitations = MutableStateFlow<List<Invitation>>(emptyList())
    val invitationsObserver: StateFlow<List<Invitation>> get() = invitations

    fun setInvitations(list: List<Invitation>) {
        invitations.value = list
    }
}
