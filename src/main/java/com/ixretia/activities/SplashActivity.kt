/*
 * Applies the stored dark-mode choice as the app-wide night mode, then opens the main screen or
 * the profile setup screen and closes itself.
 */
package com.ixretia.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.ixretia.utils.UserPrefs

/**
 * Minimal splash screen:
 * - On first run -> ProfileSetupActivity (name + avatar color)
 * - Otherwise    -> MainActivity
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so this activity is created with the chosen theme.
        AppCompatDelegate.setDefaultNightMode(
            if (UserPrefs.isDarkMode(this)) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
        super.onCreate(savedInstanceState)

        val next = if (UserPrefs.isSetupDone(this)) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, ProfileSetupActivity::class.java)
        }
        startActivity(next)
        // Finishing keeps the splash off the back stack.
        finish()
    }
}
