package com.ixretia

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixretia.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app (README: the start command): SplashActivity in Robolectric, with the phone's
 * part done by Host (permissions granted, ChatService created for bindService), then every
 * activity that the app's intents ask for, and prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        Host.grantAllPermissions()
        val service = Host.createService()
        try {
            var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val path = mutableListOf(screen.javaClass.simpleName)
            while (true) {
                val next = shadowOf(Host.app).nextStartedActivity ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<out Activity>
                screen = Robolectric.buildActivity(type, next).setup().get()
                path += screen.javaClass.simpleName
            }
            println("Screens: " + path.joinToString(" -> "))
            println("Showing ${screen.javaClass.simpleName}:")
            texts(screen.window.decorView).forEach { println("  $it") }
        } finally {
            service.onDestroy()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
