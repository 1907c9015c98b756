package com.ixretia.model

/** Network presence status */
enum class PeerStatus {
    /**
     * Default for both Peer and DiscoveryPacket when no status is given.
     */
    AVAILABLE,
    FREE_FOR_CHAT,
    AWAY,
    NA,             // Not Available
    OCCUPIED,
    DND,            // Do Not Disturb
    PRIVACY,
    OFFLINE
}
