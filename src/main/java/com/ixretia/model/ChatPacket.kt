package com.ixretia.model

/** Packet for chat messaging and call signaling */
data class ChatPacket(
    val type: String,
    val messageType: MessageType = MessageType.TEXT,
    val messageId: String,
    val senderId: String,
    val senderName: String,
    val text: String,
    val timestamp: Long,
    val imageData: String? = null
)
