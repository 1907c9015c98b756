package com.ixretia.model

import java.io.Serializable
import java.util.UUID

/** A chat message exchanged between peers */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val senderId: String,
    val receiverId: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isOutgoing: Boolean = false,
    val type: MessageType = MessageType.TEXT,
    val imageData: String? = null
) : Serializable
