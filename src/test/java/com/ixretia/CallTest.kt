/*
 * Drives CallActivity through outgoing and incoming calls with Bob, a loopback TestPeer, while the
 * service runs as Alice. The init block runs after the field initialisers, so the service and Bob
 * exist before the user is set up, the service started and Bob discovered. Only then are the fake
 * microphone and the AudioTrack listener installed. Bob reads what the app signals with
 * bob.next(), and his own signals go out with bob.send and are awaited with Host.waitFor. Audio is
 * judged by two counters: bytes written to any AudioTrack, and reads of the shadowed microphone.
 */
package com.ixretia

import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.ixretia.activities.CallActivity
import com.ixretia.activities.ChatActivity
import com.ixretia.model.ChatMessage
import com.ixretia.model.MessageType
import com.ixretia.network.ChatService
import com.ixretia.utils.UserPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/** Job 11: calls between this app and Bob, signalled over TCP, with audio over UDP. */
@RunWith(RobolectricTestRunner::class)
class CallTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own service and Bob,
     * and no call state carries over.
     */
    private val service: ChatService = Host.createService()
    private val bob = TestPeer()
    /**
     * Grows by the size of every buffer written to an AudioTrack, so a positive value shows that
     * received audio reached playback.
     */
    private val played = AtomicInteger()
    /**
     * Counts reads of the shadow microphone; the stray-accept test requires that it stays at zero.
     */
    private val micReads = AtomicInteger()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }

    init {
        Host.setUpUser("Alice")
        // UserPrefs makes the peer id on first use and keeps it, so every later read in this test
        // gives the same id.
        service.start(UserPrefs.getPeerId(Host.app), "Alice")
        // Bob must be in the service's peer list before any call, since the calls are placed by
        // his id.
        bob.join(service)
        // The phone's microphone: it gives a buffer every 20 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Returning size reports a full buffer on every read, and the sleep keeps a capture
            // loop from spinning.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                micReads.incrementAndGet()
                Thread.sleep(20)
                return size
            }
        })
        // The listener is registered on ShadowAudioTrack itself rather than on one track, which is
        // why tearDown has to remove it; otherwise a later test would still feed this instance's
        // counter.
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        service.onDestroy()
        bob.close()
    }

    private fun open(intent: Intent): CallActivity = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    private fun CallActivity.status() = findViewById<TextView>(R.id.tvCallStatus).text.toString()
    private fun CallActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun CallActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Alice taps Call in her chat with Bob; the screen that opens is returned. */
    private fun callBob(): CallActivity {
        // The chat screen starts CallActivity itself, so the intent comes from the chat's shadow
        // rather than the application's.
        val chatIntent = Intent(Host.app, ChatActivity::class.java).putExtra("peer_id", bob.id).putExtra("peer_name", bob.name)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
        chat.findViewById<View>(R.id.btnCall).performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component?.className)
        // Bob has the CALL_REQUEST before the call screen is even built.
        assertEquals(MessageType.CALL_REQUEST, bob.next().messageType)
        return open(started)
    }

    /** Bob calls Alice; the incoming screen that the service opens is returned. */
    private fun bobCalls(): CallActivity {
        // The incoming screen is started on the application, not on an activity, so the test polls
        // the application shadow until something has been started.
        bob.send(MessageType.CALL_REQUEST, "Calling...")
        Host.waitFor("the incoming call screen") { shadowOf(Host.app).peekNextStartedActivity() != null }
        val started = shadowOf(Host.app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component?.className)
        return open(started)
    }

    @Test
    fun outgoingCallConnectsStreamsAudioAndClosesWhenBobHangsUp() {
        val call = callBob()
        assertEquals("Calling...", call.status())
        assertEquals("Bob", call.findViewById<TextView>(R.id.tvCallName).text.toString())
        assertTrue(call.visible(R.id.btnHangup))
        assertFalse(call.visible(R.id.incomingCallControls))

        // Bob's accept must turn the status to Connected, and played > 0 confirms that UDP audio
        // actually reached an AudioTrack.
        bob.send(MessageType.CALL_ACCEPT)
        Host.waitFor("Connected") { call.status() == "Connected" }
        Host.waitFor("audio over UDP") { played.get() > 0 }

        bob.send(MessageType.CALL_END)
        Host.waitFor("the screen to close") { call.isFinishing }
        assertEquals("Call Ended", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun outgoingCallClosesWhenBobRejects() {
        val call = callBob()
        bob.send(MessageType.CALL_REJECT)
        Host.waitFor("the screen to close") { call.isFinishing }
        assertEquals("Call Rejected", ShadowToast.getTextOfLatestToast())
    }

    /** How many CALL_ACCEPT messages the service has received and broadcast. */
    private fun acceptsReceived() = Host.broadcasts(ChatService.ACTION_MESSAGE_RECEIVED)
        .count { it.getSerializableExtra(ChatService.EXTRA_MESSAGE, ChatMessage::class.java)?.type == MessageType.CALL_ACCEPT }

    @Test
    fun callAcceptThatAliceDidNotAskForStartsNoMicrophone() {
        // An accept with no call pending; the wait makes sure it was received and broadcast rather
        // than lost, so its ignoring is what gets tested.
        bob.send(MessageType.CALL_ACCEPT)
        Host.waitFor("Bob's accept") { acceptsReceived() == 1 }

        val call = callBob()
        bob.send(MessageType.CALL_REJECT)
        Host.waitFor("the screen to close") { call.isFinishing }
        // A second stray accept, arriving after the rejected call's screen has closed.
        bob.send(MessageType.CALL_ACCEPT)
        Host.waitFor("Bob's late accept") { acceptsReceived() == 2 }

        // The fake microphone is read every 20 ms, so a capture started by either stray accept
        // would log about 15 reads in these 300 ms.
        Thread.sleep(300)
        assertFalse(Host.broadcasts(ChatService.ACTION_CALL_STATUS).any { it.getStringExtra(ChatService.EXTRA_CALL_STATUS) == "ACCEPTED" })
        assertEquals("microphone reads", 0, micReads.get())
    }

    @Test
    fun incomingCallIsAcceptedMutedPutOnSpeakerAndHungUp() {
        val call = bobCalls()
        assertEquals("Incoming Call...", call.status())
        assertTrue(call.visible(R.id.incomingCallControls))
        assertFalse(call.visible(R.id.btnHangup))
        assertFalse(call.findViewById<View>(R.id.btnMute).isEnabled)

        // Accepting works without idling the looper: CALL_ACCEPT reaches Bob and the status reads
        // Connected straight after the click.
        call.click(R.id.btnAccept)
        assertEquals(MessageType.CALL_ACCEPT, bob.next().messageType)
        assertEquals("Connected", call.status())
        assertTrue(call.visible(R.id.btnHangup))

        // Mute toggles: the first click selects the button and dims it to half alpha, the second
        // clears the selection.
        call.click(R.id.btnMute)
        assertTrue(call.findViewById<View>(R.id.btnMute).isSelected)
        assertEquals(0.5f, call.findViewById<View>(R.id.btnMute).alpha)
        call.click(R.id.btnMute)
        assertFalse(call.findViewById<View>(R.id.btnMute).isSelected)

        // The speaker button flips the AudioManager speakerphone on, then off again.
        call.click(R.id.btnSpeaker)
        assertTrue(call.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        call.click(R.id.btnSpeaker)
        assertFalse(call.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        call.click(R.id.btnHangup)
        assertEquals(MessageType.CALL_END, bob.next().messageType)
        assertTrue(call.isFinishing)
    }

    @Test
    fun incomingCallIsRejected() {
        val call = bobCalls()
        call.click(R.id.btnReject)
        assertEquals(MessageType.CALL_REJECT, bob.next().messageType)
        assertTrue(call.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun eachCallButtonShowsItsWholeWordOnAPhoneScreen() {
        val screen = bobCalls()
        for (id in listOf(R.id.btnMute, R.id.btnSpeaker, R.id.btnHangup, R.id.btnAccept, R.id.btnReject)) {
            val button = screen.findViewById<ImageButton>(id)
            // A button with MATCH_PARENT or WRAP_CONTENT width would give a negative room here and
            // fail, so each button needs a fixed width; the assertion message names the failing
            // button by its content description.
            val room = button.layoutParams.width - button.paddingLeft - button.paddingRight
            assertTrue(button.contentDescription.toString(), button.drawable.intrinsicWidth <= room)
        }
    }
}
