/*
 * Robolectric tests of ProfileSetupActivity, where typing a name and tapping a colour swatch
 * redraw the avatar bitmap, and Start stores the profile. NATIVE graphics mode is needed so the
 * bitmap holds real drawn pixels that getPixel can compare. The tests cover a first run, which
 * opens MainActivity and finishes, an edit with setup already done, which only finishes, and a
 * name too short after trimming, which shows a toast and changes nothing.
 */
package com.ixretia

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import com.ixretia.activities.MainActivity
import com.ixretia.activities.ProfileSetupActivity
import com.ixretia.utils.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Job 2: name and colour make the letter avatar; Start stores them and opens the contacts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileSetupTest {

    /**
     * Built in a field initializer, so each test starts with a fresh activity and fresh views.
     */
    private val setup = Robolectric.buildActivity(ProfileSetupActivity::class.java).setup().get()
    private val name = setup.findViewById<EditText>(R.id.etName)
    /**
     * The bitmap is read again on each call, so each check sees the latest redraw.
     */
    private fun avatar(): Bitmap = (setup.findViewById<ImageView>(R.id.ivAvatar).drawable as BitmapDrawable).bitmap

    /** A pixel inside the circle, above the letter. */
    private fun fill(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 10)

    @Test
    fun nameAndSwatchDrawTheAvatarAndStartStoresTheProfile() {
        // The bitmap taken before typing is kept to prove that typing alone triggers a redraw.
        val placeholder = avatar()
        name.setText("  Bob ")
        assertFalse("the typed name redraws the letter", placeholder.sameAs(avatar()))
        // With no swatch tapped, the fill is 0xFF4CAF50. Tapping color4 changes it to 0xFFEF5350,
        // and Start stores that same value.
        assertEquals(0xFF4CAF50.toInt(), fill(avatar()))

        setup.findViewById<android.view.View>(R.id.color4).performClick()
        assertEquals(0xFFEF5350.toInt(), fill(avatar()))

        setup.findViewById<android.view.View>(R.id.btnStart).performClick()

        // "  Bob " is stored trimmed as "Bob".
        assertEquals("Bob", UserPrefs.getDisplayName(setup))
        assertEquals(0xFFEF5350.toInt(), UserPrefs.getAvatarColor(setup))
        assertTrue(UserPrefs.isSetupDone(setup))
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun savingAnEditedProfileReturnsToTheContactsBelow() {
        // With setup already marked done, Start saves the profile and only finishes, returning to
        // the screen beneath it.
        UserPrefs.setSetupDone(setup, true) // opened again from the contacts' avatar or menu
        name.setText("Bobby")
        setup.findViewById<android.view.View>(R.id.btnStart).performClick()

        assertEquals("Bobby", UserPrefs.getDisplayName(setup))
        assertNull("no second contacts screen", shadowOf(setup).nextStartedActivity)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun nameUnderTwoCharactersAfterTrimmingShowsToastAndStays() {
        // " a   " trims to "a", one character, below the minimum of two. The profile stays
        // unsaved, nothing is started and the activity stays open.
        name.setText(" a   ")
        setup.findViewById<android.view.View>(R.id.btnStart).performClick()

        assertEquals("Please enter a name (min 2 chars)", ShadowToast.getTextOfLatestToast())
        assertFalse(UserPrefs.isSetupDone(setup))
        assertNull(shadowOf(setup).nextStartedActivity)
        assertFalse(setup.isFinishing)
    }
}
