/*
 * Shows the user's own profile and a list of nearby peers, and starts and binds ChatService, which
 * supplies the peer map. onCreate sets the night mode, builds the views and adapter, and registers
 * the broadcast receiver before checking permissions. The permission result, or an empty list of
 * missing permissions, leads to startChatService. The service connection then calls start with the
 * stored peer id and name and fills the list. chatService stays null until binding completes, so
 * every read of it falls back to an empty list, zero peers or doing nothing.
 */
package com.ixretia.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixretia.R
import com.ixretia.adapters.PeerAdapter
import com.ixretia.databinding.ActivityMainBinding
import com.ixretia.model.Peer
import com.ixretia.model.PeerStatus
import com.ixretia.network.ChatService
import com.ixretia.utils.AvatarUtils
import com.ixretia.utils.UserPrefs

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var peerAdapter: PeerAdapter

    /**
     * Set only in onServiceConnected and cleared on disconnect; each use goes through ?. so menu
     * actions and status changes made before binding reach no service.
     */
    private var chatService: ChatService? = null
    /**
     * Holds bindService's return value so onDestroy unbinds only a binding that actually
     * succeeded.
     */
    private var isBound = false

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // A denial only shows a toast; the service is started either way.
        if (!allGranted) {
            Toast.makeText(this, "Permissions required for discovery and media features", Toast.LENGTH_LONG).show()
        }
        startChatService()
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the service runs in this process and returns its LocalBinder.
            val binder = service as ChatService.LocalBinder
            chatService = binder.getService()
            chatService?.start(UserPrefs.getPeerId(this@MainActivity), UserPrefs.getDisplayName(this@MainActivity))
            // Fills the list with whatever peers the service already knows, without waiting for
            // the first broadcast.
            refreshPeers()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            chatService = null
        }
    }

    private val peerReceiver = object : BroadcastReceiver() {
        // All four registered actions lead to the same full reload; the intent's action and extras
        // are ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshPeers()
            updateOnlineCount()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set before super.onCreate so the theme is resolved in the right mode when
        // the views are built.
        applyDarkMode()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupMyProfile()
        setupRecyclerView()
        registerReceivers()
        // Runs last because onServiceConnected calls refreshPeers, which needs the lateinit
        // binding and peerAdapter to be set already.
        checkPermissionsAndStart()
    }

    override fun onResume() {
        super.onResume()
        // Re-reading prefs here shows edits made in ProfileSetupActivity once the user comes back.
        setupMyProfile()
        refreshPeers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding does not stop the service, because startService also started it and it keeps
        // running until stopped.
        if (isBound) { unbindService(serviceConnection); isBound = false }
        // Errors such as the receiver not being registered are ignored so teardown can finish.
        try { unregisterReceiver(peerReceiver) } catch (_: Exception) {}
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun setupMyProfile() {
        val myName   = UserPrefs.getDisplayName(this)
        val myColor  = UserPrefs.getAvatarColor(this)
        val myStatus = UserPrefs.getUserStatus(this)

        binding.tvMyName.text = myName
        binding.tvMyStatus.text = "● ${AvatarUtils.statusLabel(myStatus)}"
        binding.tvMyStatus.setTextColor(AvatarUtils.statusColor(myStatus))
        binding.ivMyAvatar.setImageBitmap(AvatarUtils.createAvatarBitmap(this, myName, myColor, 48))

        // Tap avatar to edit profile
        binding.ivMyAvatar.setOnClickListener {
            startActivity(Intent(this, ProfileSetupActivity::class.java))
        }

        // Tap status label to change status
        binding.tvMyStatus.setOnClickListener { showStatusPicker() }
    }

    private fun showStatusPicker() {
        // The dialog's index maps straight back into statuses because labels are built from the
        // same array in the same order.
        val statuses = PeerStatus.values()
        val labels = statuses.map { AvatarUtils.statusLabel(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Set your status")
            .setItems(labels) { _, which ->
                val newStatus = statuses[which]
                // The new status is saved even if the service is not bound; only the live update
                // in the next line depends on binding.
                UserPrefs.setUserStatus(this, newStatus)
                chatService?.updateMyStatus(newStatus)
                setupMyProfile()
            }
            .show()
    }

    private fun setupRecyclerView() {
        // Starts empty; refreshPeers supplies rows once the service is connected.
        peerAdapter = PeerAdapter(this, emptyList()) { peer -> openChat(peer) }
        binding.rvContacts.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = peerAdapter
        }
    }

    /**
     * Collects only permissions not yet granted. For example, on API 30 with location already
     * granted, needed becomes RECORD_AUDIO and READ_EXTERNAL_STORAGE, and NEARBY_WIFI_DEVICES is
     * never asked for below API 33.
     */
    private fun checkPermissionsAndStart() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
            != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.NEARBY_WIFI_DEVICES)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.RECORD_AUDIO)

        val mediaPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.READ_EXTERNAL_STORAGE

        if (ContextCompat.checkSelfPermission(this, mediaPermission) != PackageManager.PERMISSION_GRANTED)
            needed.add(mediaPermission)

        if (needed.isEmpty()) startChatService()
        else permissionLauncher.launch(needed.toTypedArray())
    }

    private fun startChatService() {
        val intent = Intent(this, ChatService::class.java)
        // Starting the service before binding lets it outlive the binding this activity holds.
        startService(intent)
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun openChat(peer: Peer) {
        val intent = Intent(this, ChatActivity::class.java).apply {
            // ChatActivity must read these exact extra keys.
            putExtra("peer_id",   peer.id)
            putExtra("peer_name", peer.displayName)
            putExtra("peer_ip",   peer.ipAddress)
            putExtra("peer_seed", peer.avatarSeed)
        }
        startActivity(intent)
    }

    private fun refreshPeers() {
        // Online peers first, then by name
        val peers = chatService?.peers?.values
            ?.sortedWith(compareBy({ it.status == PeerStatus.OFFLINE }, { it.displayName }))
            ?: emptyList()
        peerAdapter.updatePeers(peers)
        // The empty hint and the list are toggled in opposite directions, so only one of them is
        // ever visible.
        binding.tvEmptyHint.visibility = if (peers.isEmpty()) View.VISIBLE else View.GONE
        binding.rvContacts.visibility  = if (peers.isEmpty()) View.GONE   else View.VISIBLE
    }

    private fun updateOnlineCount() {
        // Any status other than OFFLINE counts as online; an unbound service also gives 0, which
        // shows "scanning…".
        val n = chatService?.peers?.values?.count { it.status != PeerStatus.OFFLINE } ?: 0
        binding.tvOnlineCount.text = if (n == 0) "scanning…" else "$n online"
    }

    private fun registerReceivers() {
        val filter = IntentFilter().apply {
            // Broadcasts reach the receiver only if the sender uses these exact action strings.
            addAction("com.ixretia.PEER_DISCOVERED")
            addAction("com.ixretia.PEER_LOST")
            addAction("com.ixretia.PEER_UPDATED")
            addAction("com.ixretia.MESSAGE_RECEIVED")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // On API 33 and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out;
            // older versions register without a flag.
            registerReceiver(peerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(peerReceiver, filter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu); return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val darkModeItem = menu.findItem(R.id.action_dark_mode)
        val isDark = UserPrefs.isDarkMode(this)
        // Title and icon describe the current mode, not the mode that tapping will switch to.
        if (isDark) {
            darkModeItem.title = "Dark Mode"
            darkModeItem.setIcon(R.drawable.ic_moon)   // shows moon = currently dark
        } else {
            darkModeItem.title = "Light Mode"
            darkModeItem.setIcon(R.drawable.ic_sun)    // shows sun = currently light
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_profile -> {
                startActivity(Intent(this, ProfileSetupActivity::class.java)); true
            }
            R.id.action_dark_mode -> {
                toggleDarkMode(); true
            }
            R.id.action_refresh -> {
                Toast.makeText(this, "Scanning for peers…", Toast.LENGTH_SHORT).show()
                // Calls start again with the same id and name as at binding; does nothing if the
                // service is not bound.
                chatService?.start(UserPrefs.getPeerId(this), UserPrefs.getDisplayName(this))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ── Dark mode ─────────────────────────────────────────────────────────

    private fun applyDarkMode() {
        val isDark = UserPrefs.isDarkMode(this)
        // setDefaultNightMode applies to the whole app process, not just this activity.
        AppCompatDelegate.setDefaultNightMode(
            if (isDark) AppCompatDelegate.MODE_NIGHT_YES
            else        AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    private fun toggleDarkMode() {
        // Flips the stored preference first, so applyDarkMode and the recreated activity both read
        // the new value.
        val newMode = !UserPrefs.isDarkMode(this)
        UserPrefs.setDarkMode(this, newMode)
        applyDarkMode()
        // recreate() restarts the activity so the theme change takes effect
        recreate()
    }
}
