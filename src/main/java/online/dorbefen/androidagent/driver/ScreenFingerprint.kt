package online.dorbefen.androidagent.driver

import android.app.UiAutomation
import android.graphics.Bitmap

/**
 * The screen fingerprint: how the agent detects "something changed" for
 * smart_wait.
 *
 * The frame is split into [bands] horizontal slices, and each slice is hashed
 * (FNV-1a) through its own pixel array — so we get, for the same one screenshot:
 *  - a whole-frame [Fingerprint.digest] (cheap "anything at all changed?"),
 *  - per-band hashes (WHERE on screen it changed, and what kept quiet), and
 *  - optionally the bitmap itself.
 * All of it in a single pass per band, so one screenshot serves every
 * smart_wait predicate.
 *
 * Every pixel of the frame is hashed, so a change anywhere on screen shows up.
 */
class ScreenFingerprint(private val bands: Int = 16) {
    /** @property digest hex FNV-1a of the whole frame. @property bandHashes one FNV-1a per horizontal slice. */
    data class Fingerprint(
        val digest: String,
        val bandHashes: LongArray,
        val width: Int,
        val height: Int,
    ) {
        /** Indices of bands that differ from [other] — i.e. where the screen moved. */
        fun changedBands(other: Fingerprint?): List<Int> {
            // With no previous frame or a different size, band indices don't line up, so every
            // band counts as changed.
            if (other == null || other.width != width || other.height != height) {
                return bandHashes.indices.toList()
            }

            return bandHashes.indices.filter { bandHashes[it] != other.bandHashes[it] }
        }

        // LongArray has identity equality; compare structurally to match the digest.
        override fun equals(other: Any?): Boolean = this === other ||
            other is Fingerprint &&
            digest == other.digest &&
            width == other.width &&
            height == other.height
        /**
         * Uses only the digest, which stays consistent with equals because equal fingerprints
         * share a digest.
         */
        override fun hashCode(): Int = digest.hashCode()
    }

    /** A fingerprint plus the frame it was taken from (when kept) and the per-step timings. */
    data class Capture(
        val fingerprint: Fingerprint,
        val bitmap: Bitmap?,
        val screenshotMs: Double,
        val hashMs: Double,
    )

    // Reused scratch for one band's pixels, grown when a band needs more room.
    private var scratch = IntArray(0)

    /** Hash [bitmap] into per-band FNV-1a hashes and a whole-frame digest. */
    @Synchronized
    fun of(bitmap: Bitmap): Fingerprint {
        val w = bitmap.width
        val h = bitmap.height
        /**
         * Band height is ceil(h / bands), at least 1: h=2400 gives 150 rows, h=2401 gives 151, and
         * h=10 gives 1, so bands 10..15 start past the frame.
         */
        val bandHeight = kotlin.math.max(1, (bands + h - 1) / bands)
        val needed = w * bandHeight
        if (scratch.size < needed) {
            scratch = IntArray(needed)
        }
        val bandHashes = LongArray(bands)
        var digest = FNV_OFFSET

        for (b in 0 until bands) {
            val y0 = b * bandHeight
            if (y0 >= h) {
                // Frame shorter than the band grid: trailing bands stay at the offset.
                bandHashes[b] = FNV_OFFSET
                continue
            }

            // The last band in range may be shorter than bandHeight.
            val rows = kotlin.math.min(bandHeight, h - y0)
            bitmap.getPixels(scratch, 0, w, 0, y0, w, rows)
            var hash = FNV_OFFSET

            for (i in 0 until w * rows) {
                // The mask keeps pixels with alpha ≥ 0x80 from sign-extending into the upper 32
                // bits; each whole ARGB int is folded in as one step.
                hash = (hash xor (scratch[i].toLong() and 0xffffffffL)) * FNV_PRIME
            }

            bandHashes[b] = hash
            // Fold band order into the digest: a move between bands is a change.
            digest = (digest xor hash) * FNV_PRIME
        }

        /**
         * Unsigned hex without leading zeros.
         */
        return Fingerprint(java.lang.Long.toHexString(digest), bandHashes, w, h)
    }

    /** One screenshot in, everything the agent might need out — one capture serves every predicate. */
    fun capture(automation: UiAutomation, keepBitmap: Boolean): Capture {
        val t0 = System.nanoTime()
        val bitmap = automation.takeScreenshot()
            ?: throw DriverException(
                "SCREENSHOT_UNAVAILABLE",
                "UiAutomation.takeScreenshot returned null",
            )

        val screenshotMs = (System.nanoTime() - t0) / 1e6
        val t1 = System.nanoTime()
        val fingerprint = of(bitmap)
        val hashMs = (System.nanoTime() - t1) / 1e6

        // The fingerprint is already computed, so the pixels can be released; the Capture then
        // carries no bitmap.
        if (!keepBitmap) {
            bitmap.recycle()
        }

        return Capture(
            fingerprint,
            if (keepBitmap) bitmap else null,
            screenshotMs,
            hashMs,
        )
    }

    private companion object {
        // 64-bit FNV-1a parameters.
        private const val FNV_OFFSET = -0x340d631b7bdddcdbL
        private const val FNV_PRIME = 0x100000001b3L
    }
}
