/*
 * Binds Peer items to contact rows, filling in the name, the status label and dot colour, the IP
 * address, and an initials avatar drawn by AvatarUtils from the display name and avatarSeed. A
 * peer with unread messages gets a pulsing name in the highlight colour. Tapping a row passes its
 * peer to the onPeerClick callback, and updatePeers replaces the list and redraws every row.
 */
package com.ixretia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixretia.R
import com.ixretia.model.Peer
import com.ixretia.utils.AvatarUtils

/**
 * RecyclerView adapter for the contact list.
 *
 * Features:
 * - Colored letter-avatar per contact
 * - Status dot
 * - Blinking effect for contacts with unread messages
 */
class PeerAdapter(
    private val context: Context,
    private var peers: List<Peer>,
    private val onPeerClick: (Peer) -> Unit
) : RecyclerView.Adapter<PeerAdapter.PeerViewHolder>() {

    inner class PeerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val tvName: TextView = itemView.findViewById(R.id.tvContactName)
        val tvStatus: TextView = itemView.findViewById(R.id.tvContactStatus)
        val vStatusDot: View = itemView.findViewById(R.id.vStatusDot)
        val tvIp: TextView = itemView.findViewById(R.id.tvContactIp)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false)
        return PeerViewHolder(view)
    }

    override fun onBindViewHolder(holder: PeerViewHolder, position: Int) {
        val peer = peers[position]

        holder.tvName.text = peer.displayName
        holder.tvStatus.text = AvatarUtils.statusLabel(peer.status)
        holder.tvIp.text = peer.ipAddress
        holder.vStatusDot.setBackgroundColor(AvatarUtils.statusColor(peer.status))

        // Create colored letter avatar
        val avatarBitmap = AvatarUtils.createAvatarBitmap(
            context, peer.displayName, peer.avatarSeed, 44
        )
        holder.ivAvatar.setImageBitmap(avatarBitmap)

        // Blinking effect for unread messages
        if (peer.hasUnreadMessages) {
            // The alpha fades from 1.0 to 0.4 over 500 ms and then back, so one full pulse takes
            // 1000 ms and repeats until clearAnimation stops it.
            val blink = AlphaAnimation(1.0f, 0.4f).apply {
                duration = 500
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
            holder.tvName.startAnimation(blink)
            holder.tvName.setTextColor(
                context.getColor(R.color.icq_logo_green)
            )
        } else {
            // The animation is cleared and the colour reset here because a recycled row may still
            // be blinking for the peer it last showed.
            holder.tvName.clearAnimation()
            holder.tvName.setTextColor(
                context.getColor(R.color.icq_text_primary)
            )
        }

        // The listener is replaced on each bind so that a reused row reports the peer it shows
        // now.
        holder.itemView.setOnClickListener { onPeerClick(peer) }
    }

    override fun getItemCount(): Int = peers.size

    fun updatePeers(newPeers: List<Peer>) {
        peers = newPeers
        // Every row is rebound, which also restarts the blink on rows that still have unread
        // messages.
        notifyDataSetChanged()
    }
}
