/*
 * Robolectric tests that drive MainActivity against a ChatService the test creates and inspects,
 * covering the own-profile header and status picker, the contact list, the toolbar menu and the
 * permission request. Most tests go through launch(), which stores a profile and grants
 * permissions before building the activity, then waits until the service reports a peer id.
 * TestPeer instances made through peer() join or announce to that service to populate the list.
 * Each test checks the UI, UserPrefs and the service's own fields together. tearDown releases the
 * service and every peer.
 */
package com.ixretia

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixretia.activities.ChatActivity
import com.ixretia.activities.MainActivity
import com.ixretia.activities.ProfileSetupActivity
import com.ixretia.model.MessageType
import com.ixretia.model.PeerStatus
import com.ixretia.network.ChatService
import com.ixretia.utils.AvatarUtils
import com.ixretia.utils.UserPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3 to 6: own header, contact list, menu and permissions. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own service. Its fields
     * myPeerId, myStatus and myDisplayName show what the activity pushed into it.
     */
    private val service: ChatService = Host.createService()
    /**
     * Every peer made through peer() is recorded here, so tearDown closes it even when an
     * assertion fails partway through a test.
     */
    private val peers = mutableListOf<TestPeer>()

    @After
    fun tearDown() {
        service.onDestroy()
        peers.forEach { it.close() }
    }

    /**
     * The order matters here. The permission test below shows that without granted permissions the
     * activity asks for them and the service keeps an empty peer id. A non-empty myPeerId is what
     * this helper treats as "started".
     */
    private fun launch(): MainActivity {
        Host.setUpUser("Alice")
        Host.grantAllPermissions()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor("the service to start") { service.myPeerId.isNotEmpty() }
        return main
    }

    private fun peer(id: String, name: String) = TestPeer(id, name).also { peers += it }

    /**
     * The view type comes from the call site, as in main.view<TextView>(R.id.tvMyName), so no cast
     * is needed.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    @Test
    fun headerShowsProfileAndStatusPickerStoresShowsAndAnnouncesTheChoice() {
        val main = launch()
        assertEquals("Alice", main.view<TextView>(R.id.tvMyName).text.toString())
        assertEquals("● Available", main.view<TextView>(R.id.tvMyStatus).text.toString())

        main.view<TextView>(R.id.tvMyStatus).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val list = picker.listView
        // The picker has one row per PeerStatus value, so the index of AWAY in values() is also
        // its row position.
        assertEquals(PeerStatus.values().size, list.adapter.count)
        val away = PeerStatus.values().indexOf(PeerStatus.AWAY)
        // performItemClick needs a row view, so the adapter builds one for that position. The
        // position doubles as the item id.
        list.performItemClick(list.adapter.getView(away, null, list), away, away.toLong())

        assertEquals(PeerStatus.AWAY, UserPrefs.getUserStatus(main))
        assertEquals("● Away", main.view<TextView>(R.id.tvMyStatus).text.toString())
        assertEquals(AvatarUtils.statusColor(PeerStatus.AWAY), main.view<TextView>(R.id.tvMyStatus).currentTextColor)
        // The choice reaches the service at once, not only the stored preference.
        assertEquals("the next heartbeat carries it", PeerStatus.AWAY, service.myStatus)
    }

    @Test
    fun contactListShowsPeersOnlineFirstBlinksUnreadAndOpensChat() {
        val main = launch()
        val list = main.view<RecyclerView>(R.id.rvContacts)
        // With no peers yet, the empty hint shows and the count reads "scanning…" rather than "0
        // online".
        assertEquals(View.VISIBLE, main.view<View>(R.id.tvEmptyHint).visibility)
        assertEquals("scanning…", main.view<TextView>(R.id.tvOnlineCount).text.toString())

        val amy = peer("peer-amy", "Amy").apply { join(service) }
        val zed = peer("peer-zed", "Zed").apply { announce(status = PeerStatus.DND) }
        Host.waitFor("two peers") { list.adapter?.itemCount == 2 }
        // After BYE, only Zed counts as online ("1 online"), but Amy's row stays in the list,
        // shown as Offline.
        amy.announce("BYE")
        Host.waitFor("Amy offline") { main.view<TextView>(R.id.tvOnlineCount).text.toString() == "1 online" }

        assertEquals(View.GONE, main.view<View>(R.id.tvEmptyHint).visibility)
        val rows = list.rows()
        // Zed comes first although Amy arrived first: online peers sort ahead of offline ones.
        assertEquals(listOf("Zed", "Amy"), rows.map { it.findViewById<TextView>(R.id.tvContactName).text.toString() })
        assertEquals("127.0.0.1", rows[0].findViewById<TextView>(R.id.tvContactIp).text.toString())
        assertEquals("Do Not Disturb", rows[0].findViewById<TextView>(R.id.tvContactStatus).text.toString())
        assertEquals("Offline", rows[1].findViewById<TextView>(R.id.tvContactStatus).text.toString())

        zed.send(MessageType.TEXT, "hi")
        // Rows are looked up afresh on each check instead of reusing the earlier list, because
        // RecyclerView may rebind or replace row views after an update. The incoming text makes
        // Zed's name animate and turn icq_logo_green.
        Host.waitFor("Zed to blink") { list.rows()[0].findViewById<TextView>(R.id.tvContactName).animation != null }
        val zedName = list.rows()[0].findViewById<TextView>(R.id.tvContactName)
        assertEquals(main.getColor(R.color.icq_logo_green), zedName.currentTextColor)

        // Tapping a row starts ChatActivity with the peer's id and name in the peer_id and
        // peer_name extras.
        list.rows()[0].performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals("peer-zed", chat.getStringExtra("peer_id"))
        assertEquals("Zed", chat.getStringExtra("peer_name"))
    }

    @Test
    fun menuOpensProfileSwitchesDarkModeAndRefreshes() {
        val main = launch()
        val menu = main.view<Toolbar>(R.id.toolbar).menu
        assertEquals(3, menu.size())
        // While light mode is on, the item's title reads "Light Mode".
        assertEquals("Light Mode", menu.findItem(R.id.action_dark_mode).title.toString())

        shadowOf(main).clickMenuItem(R.id.action_profile)
        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // The name is changed straight in the preferences. The assertion after Refresh shows that
        // Refresh copies the stored name into the service, besides showing the toast.
        UserPrefs.setDisplayName(main, "Alicia")
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        assertEquals("Scanning for peers…", ShadowToast.getTextOfLatestToast())
        assertEquals("Alicia", service.myDisplayName)

        // The recreation that follows is left queued: Robolectric's recreate loops on a night-mode change.
        shadowOf(main).clickMenuItem(R.id.action_dark_mode)
        assertTrue(UserPrefs.isDarkMode(main))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Because the recreation stays queued, the menu is re-prepared by hand to see the new
        // title and the ic_moon icon.
        main.onPrepareOptionsMenu(menu)
        assertEquals("Dark Mode", menu.findItem(R.id.action_dark_mode).title.toString())
        assertEquals(R.drawable.ic_moon, shadowOf(menu.findItem(R.id.action_dark_mode).icon).createdFromResId)
    }

    @Test
    fun missingPermissionsAreAskedAndTheServiceStartsWhenSomeAreRefused() {
        // No permissions are granted here, unlike in launch(), so setup() ends with a permission
        // request.
        Host.setUpUser("Alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)))
        assertEquals("nothing starts before the answer", "", service.myPeerId)

        // The answers follow the order of requestedPermissions, since grant results are matched to
        // permissions by index. Only RECORD_AUDIO is refused.
        val answers = request.requestedPermissions.map {
            if (it == Manifest.permission.RECORD_AUDIO) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        }.toIntArray()
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers)

        assertEquals("Permissions required for discovery and media features", ShadowToast.getTextOfLatestToast())
        // Even with one refusal, the activity shows the toast and still starts ChatService. The
        // service then takes the peer id stored in UserPrefs.
        assertEquals(ChatService::class.java.name, shadowOf(Host.app).nextStartedService.component?.className)
        Host.waitFor("the service to start") { service.myPeerId == UserPrefs.getPeerId(main) }
    }
}
