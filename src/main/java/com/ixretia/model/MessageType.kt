package com.ixretia.model

/**
 * Chat content and call signaling share one type, defaulting to TEXT.
 */
enum class MessageType {
    TEXT,
    IMAGE,        // Image message
    CALL_REQUEST, // Call initiation
    CALL_ACCEPT,  // Call accepted by peer
    CALL_REJECT,  // Call rejected / declined by peer
    CALL_END      // Call ended
}
