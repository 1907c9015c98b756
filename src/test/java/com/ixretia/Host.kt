package com.ixretia

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.google.gson.Gson
import com.ixretia.model.ChatPacket
import com.ixretia.model.DiscoveryPacket
import com.ixretia.model.MessageType
import com.ixretia.model.PeerStatus
import com.ixretia.network.ChatService
import com.ixretia.utils.UserPrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.PrintWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The phone's part, done as Robolectric leaves it to a test: the user who has set up a profile,
 * the granted permissions, and ChatService created and handed to bindService.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUpUser(name: String = "Alice") {
        UserPrefs.setDisplayName(app, name)
        UserPrefs.setSetupDone(app, true)
    }

    fun grantAllPermissions() = shadowOf(app).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.NEARBY_WIFI_DEVICES,
        android.Manifest.permission.RECORD_AUDIO,
        android.Manifest.permission.READ_MEDIA_IMAGES
    )

    /** Creates the service as the system would and answers bindService with its binder. */
    fun createService(): ChatService {
        val service = Robolectric.setupService(ChatService::class.java)
        val intent = Intent(app, ChatService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ChatService::class.java), service.onBind(intent)
        )
        return service
    }

    /** The broadcasts sent so far with [action], copied under the list's lock: the service adds from its threads. */
    fun broadcasts(action: String): List<Intent> =
        shadowOf(app).broadcastIntents.let { synchronized(it) { it.toList() } }.filter { it.action == action }

    /** Runs the main looper until [done] holds (background threads deliver meanwhile). */
    fun waitFor(what: String, seconds: Long = 5, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}

/** The other peer on the network, played over loopback: it listens for chat lines on its own port. */
class TestPeer(val id: String = "peer-bob", val name: String = "Bob") : AutoCloseable {
    private val gson = Gson()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val received = LinkedBlockingQueue<ChatPacket>()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                try {
                    server.accept().use { s ->
                        s.getInputStream().bufferedReader().readLine()
                            ?.let { received.add(gson.fromJson(it, ChatPacket::class.java)) }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    fun announce(type: String = "HELLO", status: PeerStatus = PeerStatus.AVAILABLE) {
        val json = gson.toJson(DiscoveryPacket(type, id, name, server.localPort, status)).toByteArray()
        DatagramSocket().use {
            it.send(DatagramPacket(json, json.size, InetAddress.getLoopbackAddress(), ChatService.DISCOVERY_PORT))
        }
    }

    /** Says HELLO, again as a heartbeat would, until [service] lists this peer. */
    fun join(service: ChatService) = Host.waitFor("$name to be discovered") {
        announce()
        service.peers.containsKey(id)
    }

    fun send(type: MessageType, text: String = "", imageData: String? = null) {
        val packet = ChatPacket("MESSAGE", type, "m-${System.nanoTime()}", id, name, text, System.currentTimeMillis(), imageData)
        // The service opens its chat port on its own thread, maybe after discovery has found this peer.
        Host.waitFor("the chat server") {
            runCatching { Socket(InetAddress.getLoopbackAddress(), ChatService.CHAT_PORT) }.getOrNull()
                ?.use { PrintWriter(it.getOutputStream(), true).println(gson.toJson(packet)) } != null
        }
    }

    fun next(): ChatPacket = checkNotNull(received.poll(5, TimeUnit.SECONDS)) { "$name received nothing" }

    override fun close() = server.close()
}

/** The rows a RecyclerView shows, after laying it out on a phone-sized screen. */
fun androidx.recyclerview.widget.RecyclerView.rows(): List<android.view.View> {
    measure(
        android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY)
    )
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it) }
}
