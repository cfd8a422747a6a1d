/*
 * Checks ScreenFingerprint. Equal bitmaps get equal fingerprints from of, changedBands names which
 * of 16 horizontal bands differ from another fingerprint, and capture screenshots through
 * UiAutomation and keeps the bitmap only on request.
 */
package online.dorbefen.androidagent.driver

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ScreenFingerprintTest {
    private val automation by lazy { InstrumentationRegistry.getInstrumentation().uiAutomation }

    /**
     * The frames are plain white, so two of the same size are identical pixel for pixel.
     */
    private fun frame(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    @Test
    fun changedBandsTellWhereTheFrameChanged() {
        val fingerprinter = ScreenFingerprint()
        val before = fingerprinter.of(frame(10, 32))
        assertEquals(before, fingerprinter.of(frame(10, 32)))
        assertEquals(emptyList<Int>(), before.changedBands(fingerprinter.of(frame(10, 32))))

        // 32 rows in 16 bands: row 21 lies in band 10.
        val after = fingerprinter.of(frame(10, 32).apply { setPixel(3, 21, Color.BLACK) })
        assertNotEquals(before.digest, after.digest)
        assertEquals(listOf(10), after.changedBands(before))
        // A frame of another height, 31 rows, cannot be compared band by band, so all 16 bands are
        // reported, just as they are against null.
        assertEquals((0 until 16).toList(), after.changedBands(fingerprinter.of(frame(10, 31))))
        assertEquals((0 until 16).toList(), after.changedBands(null))
    }

    @Test
    fun captureFingerprintsTheScreenAndKeepsTheBitmapOnlyWhenAsked() {
        showLines("Hello World")
        val fingerprinter = ScreenFingerprint()
        val kept = fingerprinter.capture(automation, keepBitmap = true)
        // The kept bitmap is the one that was fingerprinted, and a second capture of the unchanged
        // screen, without its bitmap, gives the same fingerprint.
        assertEquals(fingerprinter.of(kept.bitmap!!), kept.fingerprint)
        val released = fingerprinter.capture(automation, keepBitmap = false)
        assertNull(released.bitmap)
        assertEquals(kept.fingerprint, released.fingerprint)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun captureWithoutAScreenshotThrowsScreenshotUnavailable() {
        showLines("Hello World")
        // LEGACY graphics mode yields no screenshot, so capture must throw DriverException with
        // the code SCREENSHOT_UNAVAILABLE.
        val error = runCatching { ScreenFingerprint().capture(automation, keepBitmap = false) }.exceptionOrNull() as DriverException
        assertEquals("SCREENSHOT_UNAVAILABLE", error.code)
    }
}
