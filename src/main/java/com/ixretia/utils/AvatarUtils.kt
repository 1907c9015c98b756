package com.ixretia.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.ixretia.model.PeerStatus
import kotlin.math.roundToInt

/** Letter avatars and the labels and colours of the statuses. */
object AvatarUtils {

    /**
     * A round avatar [sizeDp] wide: the name's first letter, upper case, on a circle filled with
     * the colour [seed] (made opaque), so a colour passed as the seed shows exactly that colour.
     * The letter is white on dark colours and black on light ones.
     */
    fun createAvatarBitmap(context: Context, name: String, seed: Int, sizeDp: Int): Bitmap {
        val size = (sizeDp * context.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val fill = seed or 0xFF000000.toInt()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

        val luminance = 0.299 * Color.red(fill) + 0.587 * Color.green(fill) + 0.114 * Color.blue(fill)
        paint.color = if (luminance > 160) Color.BLACK else Color.WHITE
        paint.textSize = size * 0.5f
        paint.textAlign = Paint.Align.CENTER
        val letter = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, paint)
        return bitmap
    }

    fun statusLabel(status: PeerStatus): String = when (status) {
        PeerStatus.AVAILABLE -> "Available"
        PeerStatus.FREE_FOR_CHAT -> "Free for Chat"
        PeerStatus.AWAY -> "Away"
        PeerStatus.NA -> "Not Available"
        PeerStatus.OCCUPIED -> "Occupied"
        PeerStatus.DND -> "Do Not Disturb"
        PeerStatus.PRIVACY -> "Privacy"
        PeerStatus.OFFLINE -> "Offline"
    }

    /** Green for available kinds, amber for away kinds, red for busy kinds, grey for offline. */
    fun statusColor(status: PeerStatus): Int = when (status) {
        PeerStatus.AVAILABLE, PeerStatus.FREE_FOR_CHAT -> 0xFF2E7D32.toInt()
        PeerStatus.AWAY, PeerStatus.NA -> 0xFFEF6C00.toInt()
        PeerStatus.OCCUPIED, PeerStatus.DND -> 0xFFC62828.toInt()
        PeerStatus.PRIVACY -> 0xFF6A1B9A.toInt()
        PeerStatus.OFFLINE -> 0xFF757575.toInt()
    }
}
