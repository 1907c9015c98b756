/*
 * Shows and drives a one-to-one chat with a single peer, whose id, name and avatar seed come from
 * the launching intent. The screen binds to ChatService, and once connected it clears the peer's
 * unread flag, loads the stored conversation and shows the peer's status. Text, emoji and photo
 * sends all go through the service, and each send reloads the whole list from it. A broadcast
 * receiver refreshes the list or status, or opens the call screen, as events arrive. peerId and
 * messageAdapter must exist before binding, because the connection callback uses both.
 */
package com.ixretia.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Base64
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixretia.adapters.MessageAdapter
import com.ixretia.databinding.ActivityChatBinding
import com.ixretia.model.ChatMessage
import com.ixretia.model.MessageType
import com.ixretia.network.ChatService
import com.ixretia.utils.AvatarUtils
import com.ixretia.utils.UserPrefs
import java.io.ByteArrayOutputStream

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var messageAdapter: MessageAdapter

    private lateinit var peerId: String
    private lateinit var peerName: String
    /**
     * Used to pick the generated avatar and passed on to CallActivity; it is 0 when the extra is
     * missing.
     */
    private var peerSeed: Int = 0

    private var chatService: ChatService? = null
    /**
     * Holds what bindService returned, so onDestroy only unbinds after a bind that succeeded.
     */
    private var isBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Works only when ChatService runs in this process and hands back its LocalBinder.
            chatService = (service as ChatService.LocalBinder).getService()
            // onResume may run before the bind completes, while chatService is still null, so the
            // unread flag is cleared here as well.
            chatService?.peers?.get(peerId)?.hasUnreadMessages = false
            loadMessages()
            updatePeerStatus()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            chatService = null
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the activity
     * result API requires; uri is null when the picker is cancelled.
     */
    private val photoLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            try {
                val source = ImageDecoder.createSource(contentResolver, uri)
                val bitmap = ImageDecoder.decodeBitmap(source)
                sendPhoto(bitmap)
            } catch (e: Exception) {
                // On any decode failure the user sees a toast and nothing is sent.
                Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupActionButtons() {
        binding.btnCall.setOnClickListener {
            val intent = Intent(this, CallActivity::class.java).apply {
                putExtra(EXTRA_PEER_ID, peerId)
                putExtra(EXTRA_PEER_NAME, peerName)
                putExtra("is_incoming", false)
                putExtra(EXTRA_PEER_SEED, peerSeed)
            }
            startActivity(intent)
            // The call screen opens as outgoing first; if the service is not bound yet, the
            // CALL_REQUEST message is skipped without notice.
            chatService?.sendMessage(peerId, "Calling...", MessageType.CALL_REQUEST)
        }

        binding.btnSendPhoto.setOnClickListener {
            photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    private fun sendPhoto(bitmap: Bitmap) {
        val maxDim = 800
        // The longer side is clamped to 800 and the aspect ratio is kept. For example, 1600x1200
        // gives a ratio of 1.33 and a size of 800x600, and 600x1200 gives 0.5 and 400x800. A
        // square 1000x1000 has a ratio of exactly 1, so it takes the else branches and becomes
        // 800x800.
        val scaled = if (bitmap.width > maxDim || bitmap.height > maxDim) {
            val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
            val w = if (ratio > 1) maxDim else (maxDim * ratio).toInt()
            val h = if (ratio > 1) (maxDim / ratio).toInt() else maxDim
            Bitmap.createScaledBitmap(bitmap, w, h, true)
        } else bitmap
        
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos)
        // With Base64.DEFAULT the encoded text is wrapped with line breaks.
        val base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        
        // Image messages carry empty text, and the picture goes as the extra payload argument.
        chatService?.sendMessage(peerId, "", MessageType.IMAGE, base64)
        loadMessages()
    }

    private fun handleCallStatus(status: String?) {
        // A null or unrecognised status falls through and does nothing.
        when (status) {
            "REQUEST" -> {
                val intent = Intent(this, CallActivity::class.java).apply {
                    putExtra(EXTRA_PEER_ID, peerId)
                    putExtra(EXTRA_PEER_NAME, peerName)
                    putExtra(EXTRA_PEER_SEED, peerSeed)
                    putExtra("is_incoming", true)
                }
                startActivity(intent)
            }
            "REJECTED" -> Toast.makeText(this, "Call rejected", Toast.LENGTH_SHORT).show()
            "ENDED" -> Toast.makeText(this, "Call ended", Toast.LENGTH_SHORT).show()
            "ACCEPTED" -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Clear the unread flag as soon as we see the conversation
        chatService?.peers?.get(peerId)?.hasUnreadMessages = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isBound) { unbindService(serviceConnection); isBound = false }
        try {
            unregisterReceiver(messageReceiver)
        } catch (e: Exception) {
            // Receiver not registered
        }
    }

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                "com.ixretia.MESSAGE_RECEIVED" -> {
                    val msg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getSerializableExtra("message", ChatMessage::class.java)
                    else @Suppress("DEPRECATION") intent.getSerializableExtra("message") as? ChatMessage
                    
                    // Only messages from the open peer trigger a reload; a null or undecodable
                    // message has a null senderId and never matches.
                    if (msg?.senderId == peerId) {
                        loadMessages()
                    }
                }
                "com.ixretia.PEER_LOST", "com.ixretia.PEER_UPDATED" -> updatePeerStatus()
                "com.ixretia.CALL_STATUS" -> {
                    val status = intent.getStringExtra("status")
                    val pId = intent.getStringExtra("peer")
                    // An incoming REQUEST is acted on only when it comes from this peer, while
                    // REJECTED and ENDED show their toast whichever peer sent them.
                    if (pId == peerId || status != "REQUEST") {
                        handleCallStatus(status)
                    }
                }
            }
        }
    }

    companion object {
        const val EXTRA_PEER_ID   = "peer_id"
        /**
         * Not read in this class.
         */
        const val EXTRA_PEER_IP   = "peer_ip"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_PEER_SEED = "peer_seed"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing id becomes an empty string, so lookups in the service find no peer.
        peerId   = intent.getStringExtra(EXTRA_PEER_ID)   ?: ""
        peerName = intent.getStringExtra(EXTRA_PEER_NAME) ?: "Unknown"
        peerSeed = intent.getIntExtra(EXTRA_PEER_SEED, 0)

        // The message list is set up before binding because onServiceConnected calls loadMessages,
        // which uses messageAdapter.
        setupToolbar()
        setupMessageList()
        setupInput()
        setupEmojiBar()
        setupActionButtons()
        bindChatService()
        registerReceivers()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        binding.tvChatName.text   = peerName
        // This text stays until updatePeerStatus runs after the service connects.
        binding.tvChatStatus.text = "● Online"
        binding.ivChatAvatar.setImageBitmap(
            AvatarUtils.createAvatarBitmap(this, peerName, peerSeed, 40))
    }

    private fun setupMessageList() {
        val myId = UserPrefs.getPeerId(this)
        messageAdapter = MessageAdapter(this, emptyList(), myId)
        binding.rvMessages.apply {
            layoutManager = LinearLayoutManager(this@ChatActivity).apply {
                // Content is laid out from the bottom, so a short conversation sits next to the
                // input field.
                stackFromEnd = true
            }
            adapter = messageAdapter
        }
    }

    private fun setupInput() {
        binding.btnSend.setOnClickListener { sendMessage() }
        binding.etMessage.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendMessage(); true }
            else false
        }
    }

    private fun setupEmojiBar() {
        val emojis = listOf(
            "😊","😂","😍","😘","😎","🥳","😅","😢","😡","👍",
            "❤️","🎉","🔥","✨","🤔","😴","👋","🙌","🤣","😏",
            "😬","🥺","😇","🤗"
        )
        // Clears any children the layout already holds before the buttons are added.
        binding.emojiBar.removeAllViews()
        emojis.forEach { emoji ->
            val tv = TextView(this).apply {
                text = emoji
                textSize = 22f
                setPadding(10, 4, 10, 4)
                setOnClickListener {
                    val cur = binding.etMessage.text.toString()
                    // The emoji is always appended at the end, not at the cursor, and then the
                    // cursor moves to the end.
                    binding.etMessage.setText("$cur$emoji")
                    binding.etMessage.setSelection(binding.etMessage.text.length)
                }
            }
            binding.emojiBar.addView(tv)
        }
    }

    private fun sendMessage() {
        val text = binding.etMessage.text.toString().trim()
        // Input made only of whitespace is ignored, and other text is sent trimmed.
        if (text.isEmpty()) return
        binding.etMessage.setText("")
        // If the service is not bound, the field is still cleared but nothing is sent.
        chatService?.sendMessage(peerId, text)
        loadMessages()
    }

    private fun loadMessages() {
        // The full conversation is fetched again on every call and handed to the adapter, then the
        // list scrolls to the last item.
        val msgs = chatService?.getConversation(peerId) ?: emptyList()
        messageAdapter.updateMessages(msgs)
        if (msgs.isNotEmpty()) {
            binding.rvMessages.scrollToPosition(msgs.size - 1)
        }
    }

    private fun updatePeerStatus() {
        val peer = chatService?.peers?.get(peerId)
        // A peer the service doesn't know is shown as offline; otherwise AvatarUtils turns the
        // peer's status into a label.
        binding.tvChatStatus.text = if (peer != null)
            "● ${AvatarUtils.statusLabel(peer.status)}" else "○ Offline"
    }

    private fun bindChatService() {
        val intent = Intent(this, ChatService::class.java)
        // BIND_AUTO_CREATE starts the service if it isn't running.
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun registerReceivers() {
        val filter = IntentFilter().apply {
            addAction("com.ixretia.MESSAGE_RECEIVED")
            addAction("com.ixretia.PEER_UPDATED")
            addAction("com.ixretia.PEER_LOST")
            addAction("com.ixretia.CALL_STATUS")
        }
        // From Android 13, dynamic receivers must declare an export flag; NOT_EXPORTED limits
        // delivery to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(messageReceiver, filter)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow acts the same as the back button.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
