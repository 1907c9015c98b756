package com.ixretia.utils

import android.content.Context
import android.content.SharedPreferences
import com.ixretia.model.PeerStatus
import java.util.UUID

/**
 * The user's own profile and settings, kept in the app's SharedPreferences so that every screen
 * and ChatService read the same values, also after a restart.
 */
object UserPrefs {

    private const val PREFS_NAME = "user_prefs"
    private const val KEY_PEER_ID = "peer_id"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_AVATAR_COLOR = "avatar_color"
    private const val KEY_USER_STATUS = "user_status"
    private const val KEY_DARK_MODE = "dark_mode"
    private const val KEY_SETUP_DONE = "setup_done"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** This install's peer id: made once, then kept. */
    fun getPeerId(ctx: Context): String =
        prefs(ctx).getString(KEY_PEER_ID, null)
            ?: UUID.randomUUID().toString().also { prefs(ctx).edit().putString(KEY_PEER_ID, it).apply() }

    fun getDisplayName(ctx: Context): String = prefs(ctx).getString(KEY_DISPLAY_NAME, null) ?: "User"

    fun setDisplayName(ctx: Context, name: String) =
        prefs(ctx).edit().putString(KEY_DISPLAY_NAME, name).apply()

    /** Defaults to the first swatch of profile setup (green). */
    fun getAvatarColor(ctx: Context): Int = prefs(ctx).getInt(KEY_AVATAR_COLOR, 0xFF4CAF50.toInt())

    fun setAvatarColor(ctx: Context, color: Int) =
        prefs(ctx).edit().putInt(KEY_AVATAR_COLOR, color).apply()

    /** AVAILABLE until the user picks another status. */
    fun getUserStatus(ctx: Context): PeerStatus =
        prefs(ctx).getString(KEY_USER_STATUS, null)
            ?.let { name -> PeerStatus.values().firstOrNull { it.name == name } }
            ?: PeerStatus.AVAILABLE

    fun setUserStatus(ctx: Context, status: PeerStatus) =
        prefs(ctx).edit().putString(KEY_USER_STATUS, status.name).apply()

    fun isDarkMode(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_DARK_MODE, false)

    fun setDarkMode(ctx: Context, dark: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_DARK_MODE, dark).apply()

    fun isSetupDone(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SETUP_DONE, false)

    fun setSetupDone(ctx: Context, done: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_SETUP_DONE, done).apply()
}
