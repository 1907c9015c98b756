/*
 * Runs a local-network chat and voice-call service that in-process clients bind to and then start
 * with start(). Peers find each other by exchanging JSON discovery packets over UDP on
 * DISCOVERY_PORT, by multicast with a broadcast fallback. Those packets fill peers and
 * peerLastSeen, and a cleanup loop marks silent peers offline. Chat and call-control messages
 * travel as one JSON line per TCP connection to CHAT_PORT, are stored per conversation in messages
 * and are reported to the UI as broadcast Intents. Call audio is raw 16-bit mono PCM sent over UDP
 * on AUDIO_PORT, gated by the isCallActive flag that call-control messages set and clear.
 */
package com.ixretia.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.ixretia.R
import com.ixretia.activities.CallActivity
import com.ixretia.activities.ChatActivity
import com.ixretia.model.ChatMessage
import com.ixretia.model.ChatPacket
import com.ixretia.model.DiscoveryPacket
import com.ixretia.model.MessageType
import com.ixretia.model.Peer
import com.ixretia.model.PeerStatus
import com.ixretia.utils.UserPrefs

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every long-running loop runs in scope and keeps going while isRunning is true. stop() ends the
 * loops by clearing that flag, cancelling the scope and closing the sockets the loops are blocked
 * on.
 */
class ChatService : Service() {

    companion object {
        const val TAG = "ChatService"
        const val DISCOVERY_PORT = 54320
        const val CHAT_PORT = 54321
        const val AUDIO_PORT = 54322
        /**
         * Heartbeats go out every 3000 ms. A peer not heard from for more than PEER_TIMEOUT, which
         * is more than three missed heartbeats, is marked offline by the cleanup loop. That loop
         * only checks every 5000 ms, so a silent peer goes offline roughly 10 to 15 s after its
         * last packet.
         */
        const val BROADCAST_INTERVAL = 3000L
        const val PEER_TIMEOUT = 10000L
        const val DISCOVERY_GROUP = "239.255.54.32"
        const val DISCOVERY_ADDRESS_PROPERTY = "ixretia.discovery.address"
        const val ACTION_PEER_DISCOVERED = "com.ixretia.PEER_DISCOVERED"
        const val ACTION_PEER_UPDATED = "com.ixretia.PEER_UPDATED"
        const val ACTION_PEER_LOST = "com.ixretia.PEER_LOST"
        const val ACTION_MESSAGE_RECEIVED = "com.ixretia.MESSAGE_RECEIVED"
        const val ACTION_CALL_STATUS = "com.ixretia.CALL_STATUS"
        const val EXTRA_PEER = "peer"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_CALL_STATUS = "status"
        /**
         * At 8000 samples per second, 16-bit mono is 16000 bytes of audio per second in each
         * direction. Both ends must use the same settings, because the datagrams carry bare PCM
         * with no header describing it.
         */
        private const val SAMPLE_RATE = 8000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val CHANNEL_ID = "chat_notifications"
        private const val NOTIFICATION_ID = 1001
    }

    private val binder = LocalBinder()
    internal val gson = Gson()
    /**
     * SupervisorJob keeps one failing loop from cancelling the others, and the IO dispatcher suits
     * the blocking socket and audio calls made inside them.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val peers = ConcurrentHashMap<String, Peer>()   // peerId -> Peer
    // key = conversationKey(A,B) => MutableList<ChatMessage>
    val messages = ConcurrentHashMap<String, MutableList<ChatMessage>>()

    /**
     * The sockets are kept as fields so stop() can close them. Closing a socket makes a blocked
     * receive() or accept() throw, which lets its loop exit.
     */
    private var multicastSocket: MulticastSocket? = null
    private var broadcastSocket: DatagramSocket? = null
    private var serverSocket: ServerSocket? = null
    private var audioSocket: DatagramSocket? = null
    /**
     * Set true only by the first start() and false by stop(). Every network loop checks it on each
     * pass.
     */
    private var isRunning = false
    private val peerLastSeen = ConcurrentHashMap<String, Long>() // peerId -> lastSeen ms

    var myPeerId: String = ""
    var myDisplayName: String = "User"
    var myStatus: PeerStatus = PeerStatus.AVAILABLE
    /**
     * Volatile because connection handlers and sendMessage write it while the audio loops read it
     * on other threads. Clearing it ends the sender loop and mutes playback.
     */
    @Volatile private var isCallActive = false
    /**
     * Set when a call request is sent or received. An incoming CALL_ACCEPT is acted on only when
     * it comes from this address.
     */
    private var callTargetIp: String? = null
    @Volatile private var isMuted = false
    private var isSpeakerphone = false

    /**
     * Hands bound clients the service instance itself, so they call its public methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ChatService = this@ChatService
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "ChatService created")
        // The channel must exist before showNotification posts on CHANNEL_ID.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val name = "Chat Messages"
        val descriptionText = "Notifications for incoming messages"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            enableLights(true)
            lightColor = Color.GREEN
        }
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Does nothing for a sender missing from peers. The PendingIntent request code and the
     * notification id are both peerId.hashCode(), so each peer keeps one notification that a newer
     * message replaces. FLAG_UPDATE_CURRENT refreshes the extras of that peer's existing
     * PendingIntent.
     */
    private fun showNotification(senderName: String, text: String, peerId: String) {
        val peer = peers[peerId] ?: return

        // Opens ChatActivity for this peer when the notification is tapped
        val intent = Intent(this, ChatActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("peer_id", peer.id)
            putExtra("peer_name", peer.displayName)
            putExtra("peer_seed", peer.avatarSeed)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            peerId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(senderName)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // vibration + sound (system defaults)
            .build()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(peerId.hashCode(), notification)
    }

    /**
     * Identity and status are refreshed on every call, but the loops start only on the first call.
     * Later changes to the name are still advertised, because sendDiscoveryPacket reads
     * myDisplayName and myStatus each time it sends.
     */
    fun start(peerId: String, displayName: String) {
        myPeerId = peerId
        myDisplayName = displayName
        myStatus = UserPrefs.getUserStatus(this)
        if (!isRunning) {
            isRunning = true
            startDiscovery()
            startChatServer()
            startHeartbeat()
            startPeerCleanup()
            startAudioReceiver()
        }
    }

    /**
     * The order matters. Clearing isRunning first stops the loops and suppresses their error logs.
     * Clearing isCallActive ends the audio sender. BYE is launched with ATOMIC start before the
     * scope is cancelled. Finally, the sockets are closed to unblock the receive() and accept()
     * calls.
     */
    fun stop() {
        isRunning = false
        isCallActive = false
        sendByePacket()
        scope.cancel()
        try { multicastSocket?.close() } catch (_: Exception) {}
        try { broadcastSocket?.close() } catch (_: Exception) {}
        try { serverSocket?.close() } catch (_: Exception) {}
        try { audioSocket?.close() } catch (_: Exception) {}
    }

    // ---------- Discovery ----------

    private fun startDiscovery() {
        // The group is joined only when the address is multicast, so a unicast override simply
        // listens on the port. If setting up this socket fails, discovery falls back to a plain
        // broadcast socket bound to the same port.
        scope.launch {
            try {
                multicastSocket = MulticastSocket(DISCOVERY_PORT).apply {
                    reuseAddress = true
                    timeToLive = 4
                    val group = discoveryAddress()
                    if (group.isMulticastAddress) joinGroup(group)
                }
                Log.d(TAG, "Multicast socket ready on $DISCOVERY_PORT")

                // Datagrams longer than 1024 bytes are cut to fit. The truncated JSON then fails
                // to parse in handleDiscoveryPacket and is logged.
                val buf = ByteArray(1024)
                val packet = DatagramPacket(buf, buf.size)

                while (isRunning) {
                    try {
                        multicastSocket?.receive(packet)
                        // Decoding only packet.length bytes keeps leftover bytes from an earlier,
                        // longer datagram out of the payload.
                        val payload = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        val senderIp = packet.address.hostAddress ?: ""
                        handleDiscoveryPacket(payload, senderIp)
                    } catch (e: SocketException) {
                        // After stop() closes the socket, receive throws here. Because isRunning
                        // is already false, nothing is logged and the loop ends.
                        if (isRunning) Log.e(TAG, "Multicast receive error", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Discovery error", e)
                startBroadcastDiscovery()
            }
        }
    }

    private fun startBroadcastDiscovery() {
        scope.launch {
            try {
                val socket = DatagramSocket(DISCOVERY_PORT).apply {
                    reuseAddress = true
                    broadcast = true
                }
                broadcastSocket = socket
                val buf = ByteArray(1024)
                val packet = DatagramPacket(buf, buf.size)
                while (isRunning) {
                    try {
                        socket.receive(packet)
                        val payload = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        val senderIp = packet.address.hostAddress ?: ""
                        handleDiscoveryPacket(payload, senderIp)
                    } catch (e: Exception) {
                        if (isRunning) Log.e(TAG, "Broadcast receive error", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Broadcast discovery error", e)
            }
        }
    }

    /**
     * The peer's address is taken from the datagram source, not from the packet body. Unknown
     * packet types are ignored, and malformed JSON is logged and dropped.
     */
    private fun handleDiscoveryPacket(json: String, fromIp: String) {
        try {
            val packet = gson.fromJson(json, DiscoveryPacket::class.java)
            if (packet.peerId == myPeerId) return // ignore our own packets

            when (packet.type) {
                "HELLO", "HEARTBEAT" -> {
                    // HELLO and HEARTBEAT both rebuild the Peer from the packet and keep only
                    // hasUnreadMessages, so a peer marked OFFLINE comes back with its advertised
                    // status on its next packet. For example, peer A's first HELLO is new, so
                    // PEER_DISCOVERED is sent and we reply with HELLO. Our HELLO then reaches A
                    // while we are already known there, so A does not reply again.
                    val isNew = !peers.containsKey(packet.peerId)
                    val peer = Peer(
                        id = packet.peerId,
                        displayName = packet.displayName,
                        ipAddress = fromIp,
                        port = packet.port,
                        status = packet.status,
                        avatarSeed = packet.peerId.hashCode(),
                        hasUnreadMessages = peers[packet.peerId]?.hasUnreadMessages ?: false
                    )
                    peers[packet.peerId] = peer
                    peerLastSeen[packet.peerId] = System.currentTimeMillis()

                    val action = if (isNew) ACTION_PEER_DISCOVERED else ACTION_PEER_UPDATED
                    sendBroadcast(Intent(action).apply { putExtra(EXTRA_PEER, peer) })

                    if (isNew && packet.type == "HELLO") sendHelloPacket() // greet the newcomer back once
                }
                "BYE" -> {
                    // The entry and its last-seen time are kept, so a later packet from this peer
                    // counts as an update, not a discovery.
                    peers[packet.peerId]?.let { it.status = PeerStatus.OFFLINE }
                    sendBroadcast(Intent(ACTION_PEER_UPDATED).apply { putExtra(EXTRA_PEER, peers[packet.peerId]) })
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing discovery packet", e)
        }
    }

    private fun startHeartbeat() {
        scope.launch {
            // HELLO is sent at once so peers learn of us without waiting for the first interval.
            sendHelloPacket()
            while (isRunning) {
                delay(BROADCAST_INTERVAL)
                if (isRunning) sendHeartbeatPacket()
            }
        }
    }

    private fun startPeerCleanup() {
        scope.launch {
            while (isRunning) {
                delay(5000)
                val now = System.currentTimeMillis()
                // Peers are never removed, only marked offline. The status check makes this
                // broadcast go out once per silence, not on every 5000 ms pass.
                peers.forEach { (id, peer) ->
                    val last = peerLastSeen[id] ?: 0L
                    if (now - last > PEER_TIMEOUT && peer.status != PeerStatus.OFFLINE) {
                        peer.status = PeerStatus.OFFLINE
                        sendBroadcast(Intent(ACTION_PEER_UPDATED).apply { putExtra(EXTRA_PEER, peer) })
                    }
                }
            }
        }
    }

    /** Where discovery goes: the multicast group, unless the setting points it elsewhere (a test host). */
    private fun discoveryAddress(): InetAddress =
        InetAddress.getByName(System.getProperty(DISCOVERY_ADDRESS_PROPERTY, DISCOVERY_GROUP))

    private fun sendHelloPacket() = sendDiscoveryPacket("HELLO")
    private fun sendHeartbeatPacket() = sendDiscoveryPacket("HEARTBEAT")
    private fun sendByePacket() = sendDiscoveryPacket("BYE", CoroutineStart.ATOMIC) // runs although stop() cancels the scope next

    /**
     * A new socket is made for every send. The advertised port is always CHAT_PORT, which is where
     * startChatServer listens. If the multicast send throws, the same bytes go to the limited
     * broadcast address on DISCOVERY_PORT instead.
     */
    private fun sendDiscoveryPacket(type: String, start: CoroutineStart = CoroutineStart.DEFAULT) {
        scope.launch(start = start) {
            try {
                val packet = DiscoveryPacket(
                    type = type,
                    peerId = myPeerId,
                    displayName = myDisplayName,
                    port = CHAT_PORT,
                    status = myStatus
                )
                val json = gson.toJson(packet).toByteArray(Charsets.UTF_8)

                // try multicast first
                try {
                    MulticastSocket().apply {
                        // TTL 4 caps how many router hops the multicast datagram may cross.
                        timeToLive = 4
                    }.use { sock ->
                        val group = discoveryAddress()
                        val dp = DatagramPacket(json, json.size, group, DISCOVERY_PORT)
                        sock.send(dp)
                    }
                } catch (_: Exception) {
                    // fallback broadcast
                    DatagramSocket().apply { broadcast = true }.use { bs ->
                        val ba = InetAddress.getByName("255.255.255.255")
                        val dp = DatagramPacket(json, json.size, ba, DISCOVERY_PORT)
                        bs.send(dp)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending discovery packet", e)
            }
        }
    }

    fun updateMyStatus(status: PeerStatus) {
        myStatus = status
        // Sending a heartbeat straight away shows the new status to peers without waiting for the
        // next 3000 ms tick.
        sendHeartbeatPacket()
    }

    // ---------- Chat Server ----------

    private fun startChatServer() {
        scope.launch {
            try {
                serverSocket = ServerSocket(CHAT_PORT)
                Log.d(TAG, "Chat server listening on port $CHAT_PORT")
                while (isRunning) {
                    // Each connection gets its own child coroutine, so a slow client cannot hold
                    // up accept(). When stop() closes the server socket, accept() throws and the
                    // outer catch ends the loop.
                    val client = serverSocket?.accept() ?: break
                    launch { handleIncomingConnection(client) }
                }
            } catch (e: Exception) {
                if (isRunning) Log.e(TAG, "Chat server error", e)
            }
        }
    }

    /**
     * The protocol is one JSON line per connection: only the first line is read, and the socket is
     * always closed in finally. A connection that closes before sending a line is dropped with no
     * message.
     */
    internal fun handleIncomingConnection(socket: Socket) {
        try {
            val input = BufferedReader(InputStreamReader(socket.getInputStream()))
            val line = input.readLine() ?: return
            val packet = gson.fromJson(line, ChatPacket::class.java)

            val message = ChatMessage(
                id = packet.messageId,
                senderId = packet.senderId,
                receiverId = myPeerId,
                text = packet.text,
                timestamp = packet.timestamp,
                isOutgoing = false,
                type = packet.messageType,
                imageData = packet.imageData
            )

            // The TCP peer's address is passed on so CALL_ACCEPT can be matched against
            // callTargetIp.
            handleMessageByType(message, socket.inetAddress.hostAddress ?: "")
        } catch (e: Exception) {
            Log.e(TAG, "Error handling connection", e)
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    private fun handleMessageByType(message: ChatMessage, fromIp: String) {
        when (message.type) {
            MessageType.TEXT, MessageType.IMAGE -> {
                // Sorting inside conversationKey makes this the same key sendMessage uses for our
                // outgoing messages to this sender. A notification needs the sender to be in
                // peers, but the sound plays either way.
                val key = conversationKey(message.senderId, myPeerId)
                val list = messages.getOrPut(key) { CopyOnWriteArrayList() }
                list.add(message)

                // Mark the sender as having unread messages and show a notification
                peers[message.senderId]?.let { peer ->
                    peer.hasUnreadMessages = true
                    val notificationText = if (message.type == MessageType.IMAGE) {
                        "Sent an image"
                    } else {
                        message.text
                    }
                    showNotification(peer.displayName, notificationText, message.senderId)
                }
                playNotificationSound()
            }
            MessageType.CALL_REQUEST -> {
                // The caller's address is remembered so our later CALL_ACCEPT, sent through
                // sendMessage, starts audio toward the right host. FLAG_ACTIVITY_NEW_TASK is
                // required to start an activity from a Service context.
                callTargetIp = fromIp
                peers[message.senderId]?.let { peer ->
                    val intent = Intent(this, CallActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("peer_id", peer.id)
                        putExtra("peer_name", peer.displayName)
                        putExtra("peer_seed", peer.avatarSeed)
                        putExtra("is_incoming", true)
                    }
                    startActivity(intent)
                }
                sendBroadcast(Intent(ACTION_CALL_STATUS).apply {
                    putExtra(EXTRA_CALL_STATUS, "REQUEST")
                    putExtra(EXTRA_PEER, message.senderId)
                })
            }
            MessageType.CALL_ACCEPT -> if (fromIp == callTargetIp) { // only the host that this side is calling
                // The audio receiver is already running for the service's lifetime, so setting the
                // flag is enough to start playback. Only the sender has to be launched here.
                isCallActive = true
                startAudioSender(fromIp)
                sendBroadcast(Intent(ACTION_CALL_STATUS).apply { putExtra(EXTRA_CALL_STATUS, "ACCEPTED"); putExtra(EXTRA_PEER, message.senderId) })
            }
            MessageType.CALL_REJECT -> {
                callTargetIp = null
                sendBroadcast(Intent(ACTION_CALL_STATUS).apply { putExtra(EXTRA_CALL_STATUS, "REJECTED"); putExtra(EXTRA_PEER, message.senderId) })
            }
            MessageType.CALL_END -> {
                // With the flag cleared, the sender loop ends on its next pass and the receiver
                // drops incoming audio.
                isCallActive = false
                callTargetIp = null
                sendBroadcast(Intent(ACTION_CALL_STATUS).apply { putExtra(EXTRA_CALL_STATUS, "ENDED"); putExtra(EXTRA_PEER, message.senderId) })
            }
        }

        // Broadcast the message to ChatActivity/UI
        val messageForBroadcast = when (message.type) {
            // Every type, including call control, is broadcast after the switch. The stored copy
            // in messages still holds the image data, which the UI can read through
            // getConversation.
            MessageType.IMAGE -> {
                // Image data is left out of the broadcast
                message.copy(imageData = null)
            }
            else -> message
        }
        sendBroadcast(Intent(ACTION_MESSAGE_RECEIVED).apply { putExtra(EXTRA_MESSAGE, messageForBroadcast) })
    }

    /**
     * Returns null without sending when the peer is unknown. Otherwise it returns at once, before
     * delivery. The send runs in the background and its failures are only logged, so a returned
     * message is not proof of delivery. Call state is updated before the packet goes out.
     */
    fun sendMessage(
        toPeerId: String,
        text: String,
        type: MessageType = MessageType.TEXT,
        imageData: String? = null
    ): ChatMessage? {
        val peer = peers[toPeerId] ?: return null

        // The packet reuses message.id and message.timestamp, so our stored copy and the
        // receiver's copy carry the same values.
        val message = ChatMessage(
            senderId = myPeerId,
            receiverId = toPeerId,
            text = text,
            isOutgoing = true,
            type = type,
            imageData = imageData
        )

        // Store our own message right away
        if (type == MessageType.TEXT || type == MessageType.IMAGE) {
            val key = conversationKey(myPeerId, toPeerId)
            val list = messages.getOrPut(key) { CopyOnWriteArrayList() }
            list.add(message)
        }

        when (type) {
            MessageType.CALL_REQUEST -> callTargetIp = peer.ipAddress
            // Accepting starts our own audio sender toward the caller right away. The caller
            // starts its sender when this CALL_ACCEPT arrives.
            MessageType.CALL_ACCEPT -> { isCallActive = true; startAudioSender(peer.ipAddress) }
            MessageType.CALL_END, MessageType.CALL_REJECT -> { isCallActive = false; callTargetIp = null }
            else -> {}
        }

        scope.launch {
            try {
                val packet = ChatPacket(
                    type = "MESSAGE",
                    messageType = type,
                    messageId = message.id,
                    senderId = myPeerId,
                    senderName = myDisplayName,
                    text = text,
                    timestamp = message.timestamp,
                    imageData = imageData
                )
                // The connection is abandoned if it does not complete within 5000 ms.
                // PrintWriter's autoflush pushes the line out on println, before use closes the
                // socket.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(peer.ipAddress, peer.port), 5000)
                    val output = PrintWriter(OutputStreamWriter(socket.getOutputStream()), true)
                    output.println(gson.toJson(packet))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending message to $toPeerId", e)
            }
        }

        return message
    }

    // ---------- Audio over UDP ----------

    private fun startAudioReceiver() {
        // Runs for the service's lifetime, not per call. Datagrams keep being read, but they are
        // written to the track only while isCallActive, so audio arriving outside a call is
        // dropped. Stop() closing audioSocket makes receive throw, and the finally block then
        // stops and releases the track.
        scope.launch {
            try {
                audioSocket = DatagramSocket(AUDIO_PORT)
                val bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT)
                val audioTrack = AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AUDIO_FORMAT,
                    bufSize,
                    AudioTrack.MODE_STREAM
                )
                audioTrack.play()

                // Datagrams larger than the track's minimum buffer are cut to that size.
                val buffer = ByteArray(bufSize)
                try {
                    while (isRunning) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        audioSocket?.receive(packet)
                        if (isCallActive) audioTrack.write(packet.data, 0, packet.length)
                    }
                } finally {
                    audioTrack.stop()
                    audioTrack.release()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Audio receiver error", e)
            }
        }
    }

    /**
     * Each call gets a new microphone capture and socket, which are released in finally when
     * isCallActive drops. Each datagram carries one read of up to bufSize bytes. For example, if
     * the minimum buffer were 640 bytes, each packet would hold 40 ms at 16000 bytes per second. A
     * setup failure, such as the microphone being unavailable, clears isCallActive locally.
     */
    private fun startAudioSender(targetIp: String) {
        scope.launch {
            try {
                val bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
                val audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufSize
                )
                audioRecord.startRecording()

                val buffer = ByteArray(bufSize)
                val targetAddress = InetAddress.getByName(targetIp)
                val socket = DatagramSocket()

                try {
                    while (isCallActive) {
                        // While muted the recorder is not read and nothing is sent. Polling every
                        // 100 ms keeps the loop from spinning.
                        if (isMuted) { delay(100); continue }
                        val read = audioRecord.read(buffer, 0, buffer.size)
                        if (read > 0) {
                            val packet = DatagramPacket(buffer, read, targetAddress, AUDIO_PORT)
                            socket.send(packet)
                        }
                    }
                } finally {
                    audioRecord.stop()
                    audioRecord.release()
                    socket.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Audio sender error", e)
                isCallActive = false
            }
        }
    }

    /**
     * The sender loop reads this volatile flag, so the change takes effect within one read or 100
     * ms.
     */
    fun setMuted(muted: Boolean) { isMuted = muted }

    fun setSpeakerphone(enabled: Boolean) {
        isSpeakerphone = enabled
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = enabled
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION // a VoIP call either way; MODE_IN_CALL is for phone calls
    }

    /**
     * Returns a snapshot copy, so later incoming messages do not change a list the caller is
     * already holding.
     */
    fun getConversation(peerId: String): List<ChatMessage> {
        val key = conversationKey(myPeerId, peerId)
        return messages[key]?.toList() ?: emptyList()
    }

    // ---------- Notification sound ----------

    private fun playNotificationSound() {
        // The player is created on the main thread and releases itself when playback completes.
        scope.launch(Dispatchers.Main) {
            try {
                val mediaPlayer = MediaPlayer.create(this@ChatService, R.raw.ao)
                mediaPlayer.setOnCompletionListener { it.release() }
                mediaPlayer.start()
            } catch (e: Exception) {
                Log.e(TAG, "Error playing sound", e)
            }
        }
    }

    /**
     * The key does not depend on argument order: conversationKey("b1", "a7") and
     * conversationKey("a7", "b1") both give "a7::b1".
     */
    private fun conversationKey(a: String, b: String): String =
        listOf(a, b).sorted().let { "${it[0]}::${it[1]}" }

    override fun onDestroy() {
        super.onDestroy()
        // Calling stop() here sends BYE and closes every socket even if no client called stop()
        // first.
        stop()
    }
}
