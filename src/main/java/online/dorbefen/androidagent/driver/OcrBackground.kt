package online.dorbefen.androidagent.driver

import android.graphics.Bitmap
import android.graphics.Rect

/** Samples the background colour behind a recognized word. */
internal object OcrBackground {
    /** Pixels outside the word's box that are taken as its surroundings. */
    private const val MARGIN = 2

    /**
     * The most frequent colour on the edge of [bounds] grown by [MARGIN] and clamped to the bitmap,
     * as [r, g, b]; null when [bounds] has no pixel inside the bitmap.
     */
    fun sample(bitmap: Bitmap, bounds: Rect): List<Int>? {
        val inside = Rect(bounds)
        if (!inside.intersect(0, 0, bitmap.width, bitmap.height)) return null
        val ring = Rect(bounds.left - MARGIN, bounds.top - MARGIN, bounds.right + MARGIN, bounds.bottom + MARGIN)
        ring.intersect(0, 0, bitmap.width, bitmap.height)
        val counts = HashMap<Int, Int>()
        fun count(x: Int, y: Int) = counts.merge(bitmap.getPixel(x, y) and 0xffffff, 1, Int::plus)
        for (x in ring.left until ring.right) { count(x, ring.top); count(x, ring.bottom - 1) }
        for (y in ring.top until ring.bottom) { count(ring.left, y); count(ring.right - 1, y) }
        val rgb = counts.maxByOrNull { it.value }!!.key
        return listOf(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff)
    }
}
