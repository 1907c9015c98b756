/*
 * Runs a one-to-one call screen for a single peer, in incoming or outgoing mode as chosen by
 * intent extras read in onCreate. Button presses send call-control messages to the peer through a
 * bound ChatService. Status broadcasts for this peer either switch the screen to connected or
 * close it. The service reference stays null until the binding connects, so each call through it
 * uses a safe call and does nothing before then. Binding and receiver registration start in
 * onCreate, and onDestroy undoes both.
 */
package com.ixretia.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixretia.databinding.ActivityCallBinding
import com.ixretia.model.MessageType
import com.ixretia.network.ChatService
import com.ixretia.utils.AvatarUtils

class CallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCallBinding
    private var chatService: ChatService? = null
    /**
     * Holds what bindService returned, so onDestroy unbinds only a binding that was actually
     * requested.
     */
    private var isBound = false

    private lateinit var peerId: String
    private lateinit var peerName: String
    private var peerSeed: Int = 0
    private var isIncoming: Boolean = false

    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_PEER_SEED = "peer_seed"
        const val EXTRA_IS_INCOMING = "is_incoming"
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast expects the in-process LocalBinder type that ChatService hands out.
            val binder = service as ChatService.LocalBinder
            chatService = binder.getService()
            updateUI()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // After this, button clicks reach no service until chatService is set again by a new
            // connection.
            chatService = null
        }
    }

    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.ixretia.CALL_STATUS") {
                val status = intent.getStringExtra("status")
                val pId = intent.getStringExtra("peer")
                // Broadcasts for any other peer are ignored, and a status outside the three
                // handled values falls through the when with no effect.
                if (pId == peerId && status != null) {
                    when (status) {
                        "ACCEPTED" -> {
                            binding.tvCallStatus.text = "Connected"
                            showActiveCallControls()
                        }
                        "ENDED" -> {
                            Toast.makeText(this@CallActivity, "Call Ended", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                        "REJECTED" -> {
                            Toast.makeText(this@CallActivity, "Call Rejected", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras fall back to defaults, so a missing incoming flag opens the outgoing
        // "Calling..." layout.
        peerId = intent.getStringExtra(EXTRA_PEER_ID) ?: ""
        peerName = intent.getStringExtra(EXTRA_PEER_NAME) ?: "Unknown"
        peerSeed = intent.getIntExtra(EXTRA_PEER_SEED, 0)
        isIncoming = intent.getBooleanExtra(EXTRA_IS_INCOMING, false)

        // setupUI runs before binding, so buttons can be pressed while chatService is still null.
        setupUI()
        bindChatService()
        registerReceivers()
    }

    private fun setupUI() {
        binding.tvCallName.text = peerName
        binding.ivCallAvatar.setImageBitmap(AvatarUtils.createAvatarBitmap(this, peerName, peerSeed, 120))

        if (isIncoming) {
            binding.tvCallStatus.text = "Incoming Call..."
            binding.incomingCallControls.visibility = View.VISIBLE
            binding.btnHangup.visibility = View.GONE
            // Mute and speaker stay disabled until the call is accepted, when
            // showActiveCallControls enables them.
            binding.btnMute.isEnabled = false
            binding.btnSpeaker.isEnabled = false
        } else {
            binding.tvCallStatus.text = "Calling..."
            binding.incomingCallControls.visibility = View.GONE
            binding.btnHangup.visibility = View.VISIBLE
        }

        binding.btnAccept.setOnClickListener {
            // Accepting updates the screen at once instead of waiting for an ACCEPTED broadcast.
            chatService?.sendMessage(peerId, "Call accepted", MessageType.CALL_ACCEPT)
            showActiveCallControls()
            binding.tvCallStatus.text = "Connected"
        }

        binding.btnReject.setOnClickListener {
            chatService?.sendMessage(peerId, "Call rejected", MessageType.CALL_REJECT)
            finish()
        }

        binding.btnHangup.setOnClickListener {
            chatService?.sendMessage(peerId, "Call ended", MessageType.CALL_END)
            finish()
        }

        binding.btnMute.setOnClickListener {
            // The toggle state lives in the view's isSelected flag. Alpha 0.5 shows it on and 1.0
            // shows it off, and the new state is passed to the service.
            val muted = !it.isSelected
            it.isSelected = muted
            it.alpha = if (muted) 0.5f else 1.0f
            chatService?.setMuted(muted)
        }

        binding.btnSpeaker.setOnClickListener {
            val speaker = !it.isSelected
            it.isSelected = speaker
            it.alpha = if (speaker) 0.5f else 1.0f
            chatService?.setSpeakerphone(speaker)
        }
    }

    /**
     * Both the local accept button and the ACCEPTED broadcast use this method, so both paths end
     * in the same layout.
     */
    private fun showActiveCallControls() {
        binding.incomingCallControls.visibility = View.GONE
        binding.btnHangup.visibility = View.VISIBLE
        binding.btnMute.isEnabled = true
        binding.btnSpeaker.isEnabled = true
    }

    private fun updateUI() {
    }

    private fun bindChatService() {
        val intent = Intent(this, ChatService::class.java)
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun registerReceivers() {
        val filter = IntentFilter("com.ixretia.CALL_STATUS")
        // From API 33 a runtime receiver must declare whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(callReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds whenever bindService succeeded, whether or not the connection has come since
        // (a disconnected binding stays until unbound).
        if (isBound) {
            unbindService(serviceConnection)
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the catch keeps onDestroy from failing then.
        try {
            unregisterReceiver(callReceiver)
        } catch (e: Exception) {}
    }
}
