package com.ixretia.model

/** Discovery packet used to announce presence */
data class DiscoveryPacket(
    val type: String,
    val peerId: String,        // Unique peer identifier
    val displayName: String,   // Display name for UI
    val port: Int,             // Port for chat connections
    val status: PeerStatus = PeerStatus.AVAILABLE
)
