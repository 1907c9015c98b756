/*
 * Robolectric tests of SplashActivity routing. Empty preferences lead to ProfileSetupActivity with
 * night mode off, while a stored profile leads to MainActivity with the stored dark-mode choice
 * applied as the default night mode. Each test reads the splash's next started activity.
 */
package com.ixretia

import androidx.appcompat.app.AppCompatDelegate
import com.ixretia.activities.MainActivity
import com.ixretia.activities.ProfileSetupActivity
import com.ixretia.activities.SplashActivity
import com.ixretia.utils.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the splash screen sends a first-time user to profile setup, anyone else to the contacts. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstTimeUserGoesToProfileSetupInLightMode() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        // Without a stored dark-mode choice, the default night mode is set to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun userWithProfileGoesToContactsInStoredDarkMode() {
        Host.setUpUser()
        // Dark mode is stored before the splash is built, so the splash reads it at startup and
        // applies MODE_NIGHT_YES.
        UserPrefs.setDarkMode(Host.app, true)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
