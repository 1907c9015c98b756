package com.ixretia.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixretia.databinding.ActivityProfileSetupBinding
import com.ixretia.utils.AvatarUtils
import com.ixretia.utils.UserPrefs

/**
 * First-time setup: ask user for display name and pick an avatar color.
 * Shown at launch only until it is done (checked via UserPrefs.isSetupDone); MainActivity opens it
 * again to edit the profile.
 */
class ProfileSetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileSetupBinding

    // Pre-defined avatar background colors
    private val avatarColors = listOf(
        0xFF4CAF50.toInt(),  // green
        0xFF42A5F5.toInt(),  // blue
        0xFF7E57C2.toInt(),  // purple
        0xFFEF5350.toInt(),  // red
        0xFFFF7043.toInt(),  // orange
        0xFF26A69A.toInt()   // teal
    )
    /**
     * Defaults to the first swatch, so saving without tapping a color still stores a valid value.
     */
    private var selectedColor = avatarColors[0]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initial avatar preview
        updateAvatar("U")

        // Update avatar preview as user types
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val name = s?.toString()?.trim() ?: ""
                // An empty trimmed name falls back to "U", so the preview always shows a letter.
                updateAvatar(name.ifEmpty { "U" })
            }
        })

        // Color picker buttons
        val colorViews = listOf(
            binding.color1, binding.color2, binding.color3,
            binding.color4, binding.color5, binding.color6
        )
        // Each view is paired with avatarColors[i] by index, so both lists must keep the same
        // length (six). A longer view list would go out of bounds.
        colorViews.forEachIndexed { i, view ->
            view.setBackgroundColor(avatarColors[i])
            view.setOnClickListener {
                selectedColor = avatarColors[i]
                val name = binding.etName.text.toString().trim()
                // Redraws with the current name so the letter stays while only the color changes.
                updateAvatar(name.ifEmpty { "U" })
            }
        }

        // Start button
        binding.btnStart.setOnClickListener {
            val name = binding.etName.text.toString().trim()
            // The name is checked after trimming. Fewer than two characters saves nothing and
            // keeps the user here.
            if (name.length < 2) {
                Toast.makeText(this, "Please enter a name (min 2 chars)", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            UserPrefs.setDisplayName(this, name)
            UserPrefs.setAvatarColor(this, selectedColor)
            // Already set up: opened from MainActivity, which is still below and shows the edit.
            val editing = UserPrefs.isSetupDone(this)
            // The flag is written after the name and color. Once it is true, SplashActivity skips
            // this screen.
            UserPrefs.setSetupDone(this, true)
            if (!editing) startActivity(Intent(this, MainActivity::class.java))
            // Finishing keeps this screen off the back stack, so Back from MainActivity does not
            // return here.
            finish()
        }
    }

    /**
     * Create initials-based avatar and display it in the preview ImageView.
     */
    private fun updateAvatar(name: String) {
        val bmp = AvatarUtils.createAvatarBitmap(this, name, selectedColor, 80)
        binding.ivAvatar.setImageBitmap(bmp)
    }
}
