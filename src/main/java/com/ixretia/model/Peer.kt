package com.ixretia.model

import com.ixretia.network.ChatService
import java.io.Serializable

/** Represents a peer on the network */
data class Peer(
    val id: String,
    val displayName: String,
    val ipAddress: String,
    val port: Int = ChatService.CHAT_PORT,
    var status: PeerStatus = PeerStatus.AVAILABLE,
    var avatarSeed: Int = 0,
    var hasUnreadMessages: Boolean = false
) : Serializable
