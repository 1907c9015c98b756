/*
 * Binds a list of ChatMessage items to RecyclerView rows, using the outgoing or incoming row
 * layout according to each message's isOutgoing flag. An image message with data is decoded from
 * Base64 into the image view, a text message shows plain text, and any other message shows an
 * italic label. Every row also gets an HH:mm time from the message timestamp. updateMessages swaps
 * in a whole new list and redraws every row.
 */
package com.ixretia.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixretia.R
import com.ixretia.model.ChatMessage
import com.ixretia.model.MessageType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adapter for the chat message list (text, image and call messages).
 * Supports two view types: outgoing and incoming.
 */
class MessageAdapter(
    private val context: Context,
    private var messages: List<ChatMessage>,
    private val myId: String
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    companion object {
        const val VIEW_TYPE_OUTGOING = 1
        const val VIEW_TYPE_INCOMING = 2
    }

    /**
     * Built once and reused for every row, with the device locale; HH is the 24-hour clock, so a
     * message sent at 2:05 PM local time shows as 14:05.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * The value returned here is the viewType that onCreateViewHolder receives, so it decides
     * which row layout a message gets.
     */
    override fun getItemViewType(position: Int): Int {
        return if (messages[position].isOutgoing) VIEW_TYPE_OUTGOING else VIEW_TYPE_INCOMING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val layoutId = if (viewType == VIEW_TYPE_OUTGOING) {
            R.layout.item_message_outgoing
        } else {
            R.layout.item_message_incoming
        }
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val msg = messages[position]

        // Display image if it's an image message
        if (msg.type == MessageType.IMAGE && msg.imageData != null) {
            // Both views have their visibility set in every branch because holders are recycled,
            // and a row that last showed an image would otherwise keep it.
            holder.tvMessage.visibility = View.GONE
            holder.ivMessageImage.visibility = View.VISIBLE
            try {
                // Malformed Base64 throws and is caught below. Bytes that decode but are not an
                // image make decodeByteArray return null, which shows the placeholder.
                // Trim whitespace before Base64 decoding
                val imageBytes = Base64.decode(msg.imageData.trim(), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                if (bitmap != null) {
                    holder.ivMessageImage.setImageBitmap(bitmap)
                } else {
                    // Fallback to a placeholder if decoding fails
                    holder.ivMessageImage.setImageResource(android.R.drawable.ic_menu_report_image)
                }
            } catch (e: Exception) {
                Log.e("MessageAdapter", "Error decoding image", e)
                // Set a warning/error placeholder
                holder.ivMessageImage.setImageResource(android.R.drawable.ic_menu_report_image)
            }
        } else if (msg.type == MessageType.TEXT) {
            holder.tvMessage.visibility = View.VISIBLE
            holder.ivMessageImage.visibility = View.GONE
            holder.tvMessage.text = msg.text
            // Reset to normal because a recycled row may still carry the italic style set for call
            // messages.
            holder.tvMessage.setTypeface(null, Typeface.NORMAL)
        } else {
            // Call and other message types: shown as italic text
            holder.tvMessage.visibility = View.VISIBLE
            holder.ivMessageImage.visibility = View.GONE
            // An IMAGE message whose imageData is null also ends up here and shows its text in
            // italics.
            holder.tvMessage.text = when (msg.type) {
                MessageType.CALL_REQUEST -> "Incoming call..."
                MessageType.CALL_ACCEPT -> "Call accepted"
                MessageType.CALL_REJECT -> "Call rejected"
                MessageType.CALL_END -> "Call ended"
                else -> msg.text
            }
            holder.tvMessage.setTypeface(null, Typeface.ITALIC)
        }

        // Date(Long) reads the timestamp as milliseconds since the epoch.
        holder.tvTime.text = timeFormat.format(Date(msg.timestamp))
    }

    override fun getItemCount(): Int = messages.size

    fun updateMessages(newMessages: List<ChatMessage>) {
        messages = newMessages
        // Every row is rebound, even when only one message was added.
        notifyDataSetChanged()
    }

    /**
     * Looks up the three views once per holder, so each bind reuses them and does not search the
     * layout again.
     */
    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessageText)
        val tvTime: TextView = itemView.findViewById(R.id.tvMessageTime)
        val ivMessageImage: ImageView = itemView.findViewById(R.id.ivMessageImage)
    }
}
