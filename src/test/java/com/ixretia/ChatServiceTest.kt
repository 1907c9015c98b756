/*
 * Checks ChatService without any activity: UDP discovery packets on DISCOVERY_PORT, chat lines on
 * CHAT_PORT, and what the service does with each. The service runs as "peer-me" named Alice. Bob
 * is a TestPeer sending HELLO, HEARTBEAT, BYE and TCP messages from loopback, so his address reads
 * 127.0.0.1. Results are read from service.peers, getConversation, the broadcasts recorded by the
 * application shadow, and the shadowed notification manager and media player. Every wait goes
 * through Host.waitFor, because the service receives on its own threads.
 */
package com.ixretia

import android.app.NotificationManager
import android.content.Intent
import com.google.gson.Gson
import com.ixretia.activities.ChatActivity
import com.ixretia.model.ChatMessage
import com.ixretia.model.DiscoveryPacket
import com.ixretia.model.MessageType
import com.ixretia.model.Peer
import com.ixretia.model.PeerStatus
import com.ixretia.network.ChatService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** Jobs 7 and 8: discovery over UDP and messages received over TCP. */
@RunWith(RobolectricTestRunner::class)
class ChatServiceTest {

    private val service: ChatService = Host.createService()
    private val bob = TestPeer()

    init {
        // ownPacketsAreIgnored reuses this id to send a packet that claims to come from the
        // service itself.
        service.start("peer-me", "Alice")
    }

    @After
    fun tearDown() {
        service.onDestroy()
        bob.close()
    }

    @Suppress("DEPRECATION")
    private fun Intent.peer() = getSerializableExtra(ChatService.EXTRA_PEER) as Peer

    @Test
    fun helloHeartbeatAndByeAnnounceAPeer() {
        bob.join(service)
        val peer = service.peers.getValue(bob.id)
        assertEquals("Bob", peer.displayName)
        assertEquals("127.0.0.1", peer.ipAddress)
        // join may send HELLO more than once, yet single() requires exactly one discovered
        // broadcast, so a repeated HELLO from a known peer must not count as a new discovery.
        Host.waitFor("the discovered broadcast") { Host.broadcasts(ChatService.ACTION_PEER_DISCOVERED).isNotEmpty() }
        assertEquals(bob.id, Host.broadcasts(ChatService.ACTION_PEER_DISCOVERED).single().peer().id)

        bob.announce("HEARTBEAT", PeerStatus.AWAY)
        Host.waitFor("Bob away") { service.peers.getValue(bob.id).status == PeerStatus.AWAY }
        Host.waitFor("the updated broadcast") { Host.broadcasts(ChatService.ACTION_PEER_UPDATED).isNotEmpty() }

        // After BYE, Bob stays in the peer list, marked OFFLINE.
        bob.announce("BYE")
        Host.waitFor("Bob offline") { service.peers.getValue(bob.id).status == PeerStatus.OFFLINE }
    }

    @Test
    fun everyStopSaysBye() {
        // reuseAddress lets this socket share the discovery port, and the 2 s timeout ends the
        // read loop once no more packets come.
        val listener = DatagramSocket(null).apply {
            reuseAddress = true
            soTimeout = 2000
            bind(InetSocketAddress("127.0.0.2", ChatService.DISCOVERY_PORT))
        }
        val discovery = System.setProperty(ChatService.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.2")
        try {
            val stopped = (1..20).map { "peer-$it" }
            // Twenty services are given an id and destroyed at once, without start; each must
            // still send a BYE under its own id.
            stopped.forEach { id -> Host.createService().apply { myPeerId = id }.onDestroy() }
            val byes = mutableSetOf<String>()
            val packet = DatagramPacket(ByteArray(1024), 1024)
            // Packets of other types are skipped and duplicates fall into the set; the loop ends
            // after all 20 ids or a 2 s silence.
            while (byes.size < stopped.size) {
                try { listener.receive(packet) } catch (_: SocketTimeoutException) { break }
                val sent = Gson().fromJson(String(packet.data, 0, packet.length), DiscoveryPacket::class.java)
                if (sent.type == "BYE") byes += sent.peerId
            }
            assertEquals(stopped.toSet(), byes)
        } finally {
            System.setProperty(ChatService.DISCOVERY_ADDRESS_PROPERTY, discovery)
            listener.close()
        }
    }

    @Test
    fun ownPacketsAreIgnored() {
        bob.join(service)
        // A HELLO under the service's own id; Bob's following heartbeat serves as a marker, and
        // afterwards the only listed peer may be Bob.
        TestPeer("peer-me", "Me").use { it.announce() }
        bob.announce("HEARTBEAT", PeerStatus.AWAY)
        Host.waitFor("Bob's heartbeat") { service.peers.getValue(bob.id).status == PeerStatus.AWAY }
        assertEquals(setOf(bob.id), service.peers.keys)
    }

    @Test
    fun silentPeerTurnsOfflineAfterTheTimeout() {
        bob.join(service)
        // One second before PEER_TIMEOUT, Bob must still be AVAILABLE; he then has up to 10 s to
        // turn OFFLINE.
        Thread.sleep(ChatService.PEER_TIMEOUT - 1000)
        assertEquals(PeerStatus.AVAILABLE, service.peers.getValue(bob.id).status)
        Host.waitFor("Bob offline", seconds = 10) { service.peers.getValue(bob.id).status == PeerStatus.OFFLINE }
    }

    @Test
    fun receivedMessageIsStoredMarkedNotifiedSoundedAndBroadcast() {
        // Registers the sound resource with a 250 ms length and no preparation delay, so the
        // shadow player can prepare and start it; the create listener collects every player made.
        val sound = DataSource.toDataSource("android.resource://${Host.app.packageName}/${R.raw.ao}")
        ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo(250, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        bob.join(service)

        bob.send(MessageType.TEXT, "hi Alice")
        Host.waitFor("the broadcast") { Host.broadcasts(ChatService.ACTION_MESSAGE_RECEIVED).isNotEmpty() }

        val message = service.getConversation(bob.id).single()
        assertEquals("hi Alice", message.text)
        assertFalse(message.isOutgoing)
        assertTrue(service.peers.getValue(bob.id).hasUnreadMessages)

        // Exactly one notification, titled with Bob's name and showing the text; tapping it opens
        // ChatActivity for Bob.
        val notification = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bob", shadowOf(notification).contentTitle)
        assertEquals("hi Alice", shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, tap.component?.className)
        assertEquals(bob.id, tap.getStringExtra("peer_id"))

        Host.waitFor("the sound") { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        @Suppress("DEPRECATION")
        val sent = Host.broadcasts(ChatService.ACTION_MESSAGE_RECEIVED).single().getSerializableExtra(ChatService.EXTRA_MESSAGE) as ChatMessage
        // The broadcast carries the same message id as the stored copy.
        assertEquals(message.id, sent.id)
    }

    @Test
    fun unreadMarkOutlastsHeartbeats() {
        bob.join(service)
        bob.send(MessageType.TEXT, "hi")
        Host.waitFor("the unread mark") { service.peers.getValue(bob.id).hasUnreadMessages }

        // A heartbeat replaces Bob's status but must not clear his unread mark.
        bob.announce("HEARTBEAT", PeerStatus.AWAY)
        Host.waitFor("the heartbeat") { service.peers.getValue(bob.id).status == PeerStatus.AWAY }
        assertTrue(service.peers.getValue(bob.id).hasUnreadMessages)
    }

    @Test
    fun imageIsNotifiedAsImageAndBroadcastWithoutItsData() {
        bob.join(service)
        // "AAAA" is kept whole in the conversation, but the broadcast copy must carry no image
        // data.
        bob.send(MessageType.IMAGE, "", "AAAA")
        Host.waitFor("the broadcast") { Host.broadcasts(ChatService.ACTION_MESSAGE_RECEIVED).isNotEmpty() }

        assertEquals("AAAA", service.getConversation(bob.id).single().imageData)
        @Suppress("DEPRECATION")
        val sent = Host.broadcasts(ChatService.ACTION_MESSAGE_RECEIVED).single().getSerializableExtra(ChatService.EXTRA_MESSAGE) as ChatMessage
        assertNull(sent.imageData)
        val notification = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Sent an image", shadowOf(notification).contentText)
    }

    @Test
    fun lineThatIsNotAPacketIsDroppedAndTheServerGoesOn() {
        // Retries until the chat port accepts, then writes one line that is not JSON; Bob's next
        // message must still be stored, and as the only one.
        Host.waitFor("the chat server") {
            runCatching { Socket(InetAddress.getLoopbackAddress(), ChatService.CHAT_PORT).use { it.getOutputStream().write("not json\n".toByteArray()) } }.isSuccess
        }
        bob.send(MessageType.TEXT, "after")
        Host.waitFor("the next message") { service.getConversation(bob.id).isNotEmpty() }
        assertEquals("after", service.getConversation(bob.id).single().text)
    }
}
