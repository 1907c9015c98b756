/*
 * Exercises ChatActivity with Bob, a loopback TestPeer, and a real ChatService bound through Host.
 * NATIVE graphics mode gives real pixels when bitmaps are compressed, decoded and scaled, which
 * the photo tests measure. Bob's messages go through receive, which waits until the service's
 * conversation grows by one. What Alice sends is read back from Bob's socket with bob.next().
 * pickPhoto plays the photo picker by answering the activity's pending result request with a PNG
 * file. Rows are read after laying the list out at 1080 by 4000 pixels.
 */
package com.ixretia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixretia.activities.CallActivity
import com.ixretia.activities.ChatActivity
import com.ixretia.adapters.MessageAdapter
import com.ixretia.model.MessageType
import com.ixretia.model.PeerStatus
import com.ixretia.network.ChatService
import com.ixretia.utils.UserPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** Jobs 9 and 10: a conversation with text, emoji and photos. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatActivityTest {

    private val service: ChatService = Host.createService()
    private val bob = TestPeer()

    init {
        // Marks setup done and names the user Alice, before the service is started under that
        // name.
        Host.setUpUser("Alice")
        service.start(UserPrefs.getPeerId(Host.app), "Alice")
        bob.join(service)
    }

    @After
    fun tearDown() {
        service.onDestroy()
        bob.close()
    }

    private fun openChat(): ChatActivity {
        val intent = Intent(Host.app, ChatActivity::class.java)
            .putExtra("peer_id", bob.id).putExtra("peer_name", bob.name).putExtra("peer_seed", bob.id.hashCode())
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // Opening the chat is expected to clear Bob's unread mark once the service is bound, so
        // the mark going false signals the binding. With no unread message the wait ends at once.
        Host.waitFor("the service to bind") { !service.peers.getValue(bob.id).hasUnreadMessages }
        return chat
    }

    private val ChatActivity.list get() = findViewById<RecyclerView>(R.id.rvMessages)
    /**
     * One view type per laid-out row: incoming or outgoing.
     */
    private fun ChatActivity.viewTypes() = list.rows().map { list.getChildViewHolder(it).itemViewType }
    private fun ChatActivity.input() = findViewById<EditText>(R.id.etMessage)

    private fun receive(type: MessageType, text: String = "", imageData: String? = null) {
        // The count is taken before sending, so waiting for one more works whatever the
        // conversation already holds.
        val before = service.getConversation(bob.id).size
        bob.send(type, text, imageData)
        Host.waitFor("the message") { service.getConversation(bob.id).size == before + 1 }
    }

    private fun imageOf(row: View) = row.findViewById<ImageView>(R.id.ivMessageImage)

    private fun jpegBase64(width: Int, height: Int): String {
        val out = ByteArrayOutputStream()
        // Bob's photo is built the way a peer would send it: a JPEG at quality 90, Base64 with the
        // DEFAULT flags, which wrap lines.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /** The photo picker's part: the user picks a [width] x [height] picture. */
    private fun ChatActivity.pickPhoto(width: Int, height: Int) {
        // The click is what records the activity's request for a result; the file is written
        // before the answer so the activity can read it through the file URI.
        findViewById<View>(R.id.btnSendPhoto).performClick()
        val file = File.createTempFile("photo", ".png")
        file.outputStream().use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val request = shadowOf(this).nextStartedActivityForResult
        // Answers exactly the recorded request with RESULT_OK and the file's URI as data.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun sentImage(): Bitmap {
        // Fails unless Bob's next packet is an IMAGE, then decodes its Base64 JPEG back to a
        // bitmap.
        val packet = bob.next()
        assertEquals(MessageType.IMAGE, packet.messageType)
        val bytes = Base64.decode(packet.imageData, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun conversationSendsTextAndEmojiFollowsThePeerAndGoesBack() {
        receive(MessageType.TEXT, "hi Alice")
        val chat = openChat()
        assertEquals(listOf(MessageAdapter.VIEW_TYPE_INCOMING), chat.viewTypes())
        // The time shows as two digits, a colon and two digits, for example 09:05.
        assertTrue(chat.list.rows()[0].findViewById<TextView>(R.id.tvMessageTime).text.matches(Regex("\\d\\d:\\d\\d")))

        // Surrounding spaces are trimmed from what is sent, and the field is cleared after
        // sending.
        chat.input().setText("  hello  ")
        chat.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("hello", bob.next().text)
        assertEquals("", chat.input().text.toString())
        assertEquals(listOf(MessageAdapter.VIEW_TYPE_INCOMING, MessageAdapter.VIEW_TYPE_OUTGOING), chat.viewTypes())

        // Blank input sends nothing: the conversation keeps its 2 messages and the spaces stay in
        // the field.
        chat.input().setText("   ")
        chat.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("blank text is not sent", 2, service.getConversation(bob.id).size)
        assertEquals("   ", chat.input().text.toString())

        chat.input().setText("ok")
        // The emoji bar's first button appends 😊 after the text already typed.
        chat.findViewById<LinearLayout>(R.id.emojiBar).getChildAt(0).performClick()
        assertEquals("ok😊", chat.input().text.toString())

        receive(MessageType.TEXT, "how are you?")
        // A message that arrives while the chat is open reloads the list to three rows.
        Host.waitFor("the list to reload") { chat.viewTypes().size == 3 }

        // Bob's heartbeat with a new status must reach the header, shown after a bullet.
        bob.announce("HEARTBEAT", PeerStatus.AWAY)
        Host.waitFor("Bob's status") { chat.findViewById<TextView>(R.id.tvChatStatus).text.toString() == "● Away" }

        shadowOf(chat).clickMenuItem(android.R.id.home)
        assertTrue(chat.isFinishing)
    }

    @Test
    fun pickedPhotoIsScaledToAtMost800SentAsJpegAndShownInBothConversations() {
        val chat = openChat()
        // 1600 by 1200 is scaled by 800 / 1600 = 0.5 to 800 by 600, both in the sent packet and in
        // Alice's own row.
        chat.pickPhoto(1600, 1200)

        val sent = sentImage()
        assertEquals(800 to 600, sent.width to sent.height)
        val shown = (imageOf(chat.list.rows().single()).drawable as BitmapDrawable).bitmap
        assertEquals(800 to 600, shown.width to shown.height)

        // Bob's 120 by 90 photo is shown at its own size, not scaled up.
        receive(MessageType.IMAGE, "", jpegBase64(120, 90))
        Host.waitFor("Bob's photo") { chat.list.rows().size == 2 }
        val received = (imageOf(chat.list.rows()[1]).drawable as BitmapDrawable).bitmap
        assertEquals(120 to 90, received.width to received.height)
    }

    @Test
    fun portraitIsScaledByItsHeightAndSmallPhotoIsLeftAsItIs() {
        val chat = openChat()
        // In portrait the height is the long side: 800 / 1600 = 0.5 gives 600 by 800. A 300 by 200
        // picture is under 800 on both sides, so it is sent unchanged.
        chat.pickPhoto(1200, 1600)
        assertEquals(600 to 800, sentImage().let { it.width to it.height })
        chat.pickPhoto(300, 200)
        assertEquals(300 to 200, sentImage().let { it.width to it.height })
    }

    @Test
    fun imageDataThatDoesNotDecodeShowsThePlaceholder() {
        // One string that is not Base64 and one that decodes to bytes that are not a picture; both
        // arrive before the chat opens, and both rows must show the placeholder.
        receive(MessageType.IMAGE, "", "not base64 at all!")
        receive(MessageType.IMAGE, "", Base64.encodeToString("not a picture".toByteArray(), Base64.DEFAULT))
        val chat = openChat()
        val placeholder = chat.getDrawable(android.R.drawable.ic_menu_report_image) as BitmapDrawable
        chat.list.rows().forEach {
            assertTrue((imageOf(it).drawable as BitmapDrawable).bitmap.sameAs(placeholder.bitmap))
        }
        assertEquals(2, chat.list.rows().size)
    }

    @Test
    fun incomingCallRequestIsHonouredOnlyFromThisChatsPeer() {
        val chat = openChat()
        // Imitates the service's call-status broadcast, with the extras "status" and "peer" named
        // directly.
        fun request(peer: String) = Host.app.sendBroadcast(
            Intent(ChatService.ACTION_CALL_STATUS).putExtra("status", "REQUEST").putExtra("peer", peer)
        )
        request("peer-carol")
        // An always-true condition idles the main looper once, so the broadcast is delivered
        // before the check.
        Host.waitFor("the broadcast") { true }
        assertNull(shadowOf(chat).nextStartedActivity)

        // Only a request from this chat's peer opens CallActivity, marked incoming and carrying
        // Bob's id.
        request(bob.id)
        Host.waitFor("the call screen") { shadowOf(chat).peekNextStartedActivity() != null }
        val call = shadowOf(chat).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component?.className)
        assertEquals(bob.id, call.getStringExtra("peer_id"))
        assertTrue(call.getBooleanExtra("is_incoming", false))
    }
}
