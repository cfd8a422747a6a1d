/*
 * Answers OCR requests for the current screen. `recognize` reads a query, a match mode, a limit
 * and optional normalized regions from a JSON request. It then tries to reuse a cached result
 * before taking a screenshot and running ML Kit. Reuse is tried in order: the last fingerprint
 * when `OcrCacheFreshness` allows it for this generation, then a fresh capture's fingerprint with
 * the same region key, then a cached full-screen result for that fingerprint cut down to the
 * regions. Only on a full miss are regions merged, cropped and recognized, with bounds shifted
 * back to screen coordinates. The instance lock serializes access to the cache and the
 * last-capture fields.
 */
package online.dorbefen.androidagent.driver

import android.app.UiAutomation
import android.graphics.Bitmap
import android.graphics.Rect

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

import org.json.JSONArray
import org.json.JSONObject

/** ML Kit OCR over UiAutomation screenshots with fingerprint-keyed caches and background sampling. */
class OcrEngine(private val automation: UiAutomation) {
    /**
     * The client uses ML Kit's Chinese recognizer options and is built once, then reused for every
     * region and request.
     */
    private val recognizer: TextRecognizer = TextRecognition.getClient(
        ChineseTextRecognizerOptions.Builder().build(),
    )
    private val fingerprinter = ScreenFingerprint()
    /**
     * Newest entry first; `store` keeps at most `MAX_CACHE_ENTRIES` entries and at most one per
     * digest and region key pair.
     */
    private val cache = ArrayDeque<CachedResult>()
    /**
     * Because `lastFingerprint` starts null, the first request always takes a screenshot.
     */
    private var lastGeneration: Long = -1L
    /**
     * Set right after each capture in `recognize`; `screenDigest` also captures but leaves these
     * three fields alone.
     */
    private var lastCaptureNanos: Long = 0L
    private var lastFingerprint: ScreenFingerprint.Fingerprint? = null

    @Synchronized
    fun recognize(params: JSONObject, generation: Long): JSONObject {
        val requestStarted = System.nanoTime()
        val query = params.optString("query", "").trim()
        val containsMatch = if (params.has("contains")) params.optBoolean("contains", true) else true
        // The limit is clamped, so 0 becomes 1 and 1000 becomes 500. It caps the returned
        // elements, not `element_count`.
        val limit = params.optInt("limit", 100).coerceIn(1, 500)
        val regions = parseRegions(params)
        val regionKey = regionKey(regions)
        val timings = linkedMapOf<String, Double>()
        var cacheLevel: String
        var result: CachedResult? = null

        // When reuse is allowed, the cached result is served with no screenshot, so the reply
        // reflects the screen as of the last capture.
        val canReuse = OcrCacheFreshness.canReuse(generation, lastGeneration, lastCaptureNanos, requestStarted)
        if (canReuse && lastFingerprint != null) {
            result = lookup(lastFingerprint!!, regionKey)
            if (result != null) cacheLevel = "generation" else cacheLevel = "miss"
        } else {
            cacheLevel = "miss"
        }

        var captureForOcr: ScreenFingerprint.Capture? = null
        if (result == null) {
            // The bitmap is kept because a cache miss needs it for recognition; every branch after
            // this must recycle it.
            val capture = fingerprinter.capture(automation, keepBitmap = true)
            captureForOcr = capture
            lastCaptureNanos = System.nanoTime()
            timings["screenshot_ms"] = capture.screenshotMs
            timings["hash_ms"] = capture.hashMs
            // Generation and fingerprint are recorded even when no OCR follows, so the next
            // request can hit at the generation level.
            lastGeneration = generation
            lastFingerprint = capture.fingerprint
            result = lookup(capture.fingerprint, regionKey)
            if (result != null) {
                cacheLevel = "fingerprint"
            } else {
                val full = lookup(capture.fingerprint, FULL_SCREEN_KEY)
                // Only region requests use this path, since a full-screen request already matched
                // `FULL_SCREEN_KEY` above. The cut-down result is stored under the region key, so
                // a repeat skips the filtering.
                if (full != null && regions.isNotEmpty()) {
                    val pixels = toPixelRects(regions, full.displayWidth, full.displayHeight)
                    result = full.restrictedTo(pixels, regionKey)
                    store(result)
                    cacheLevel = "fullframe"
                }
            }
            // Any hit makes the kept bitmap unnecessary; nulling the capture keeps the recycled
            // bitmap from being used below.
            if (result != null) {
                capture.bitmap?.recycle()
                captureForOcr = null
            }
        }

        if (result == null) {
            val capture = captureForOcr ?: throw DriverException("SCREENSHOT_UNAVAILABLE", "Screenshot unavailable for recognition")
            val bitmap = capture.bitmap ?: throw DriverException("SCREENSHOT_UNAVAILABLE", "Screenshot bitmap was released")
            try {
                val ocrStarted = System.nanoTime()
                // Regions become pixel rects for this bitmap's size and overlapping ones are
                // merged, so no area is recognized twice.
                val pixelRects = toPixelRects(regions, bitmap.width, bitmap.height)
                // The background is sampled from the full bitmap in each element's screen bounds,
                // before the finally block recycles it.
                val elements = recognizeInto(bitmap, pixelRects).map { element ->
                    element.copy(backgroundRgb = OcrBackground.sample(bitmap, element.bounds))
                }
                timings["recognize_ms"] = (System.nanoTime() - ocrStarted) / 1_000_000.0
                // The bitmap size becomes the display size in the reply, and the fullframe path
                // later uses it to map regions.
                result = CachedResult(capture.fingerprint, regionKey, System.currentTimeMillis(),
                    bitmap.width, bitmap.height, elements)
                store(result)
            } finally {
                bitmap.recycle()
            }
        }

        val elementsJson = JSONArray()
        // Filtering runs over the cached elements, so query, contains and limit never change what
        // is cached. `element_count` still reports the unfiltered total.
        for (element in result.elements) {
            if (query.isNotEmpty()) {
                // Contains mode ignores case, while exact mode compares case-sensitively, so the
                // query "ok" matches "OK" only in contains mode.
                val matched = if (containsMatch) element.text.contains(query, ignoreCase = true) else element.text == query
                if (!matched) continue
            }
            elementsJson.put(elementJson(element, generation))
            // The check comes after the put, so exactly `limit` matches are returned when that
            // many exist.
            if (elementsJson.length() >= limit) break
        }
        timings["total_ms"] = (System.nanoTime() - requestStarted) / 1_000_000.0
        return JSONObject()
            .put("captured_at_ms", result.capturedAtMs)
            .put("display_width", result.displayWidth)
            .put("display_height", result.displayHeight)
            .put("generation", generation)
            .put("screen_hash", result.fingerprint.digest)
            .put("cache_level", cacheLevel)
            .put("element_count", result.elements.size)
            .put("region_count", regions.size)
            .put("timings", JSONObject()
                .put("total_ms", round2(timings["total_ms"] ?: 0.0))
                .put("screenshot_ms", round2(timings["screenshot_ms"] ?: 0.0))
                .put("hash_ms", round2(timings["hash_ms"] ?: 0.0))
                .put("recognize_ms", round2(timings["recognize_ms"] ?: 0.0)))
            .put("elements", elementsJson)
    }

    /** Captures the current screen digest without running OCR. */
    @Synchronized
    fun screenDigest(): String = fingerprinter.capture(automation, keepBitmap = false).fingerprint.digest

    // ---------- Recognition ----------

    private fun recognizeInto(bitmap: Bitmap, regionRects: List<Rect>): List<RecognizedElement> {
        // No regions means one pass over the whole bitmap; results from several regions are
        // concatenated in merged-rect order.
        if (regionRects.isEmpty()) return recognizeRegion(bitmap, null)
        val output = ArrayList<RecognizedElement>()
        regionRects.forEach { crop -> output.addAll(recognizeRegion(bitmap, crop)) }
        return output
    }

    private fun recognizeRegion(bitmap: Bitmap, crop: Rect?): List<RecognizedElement> {
        val offsetX: Int; val offsetY: Int; val source: Bitmap
        if (crop == null) { source = bitmap; offsetX = 0; offsetY = 0 }
        else {
            // Clamping keeps `createBitmap` inside the bitmap, so a crop lying entirely off-screen
            // collapses to zero width or height and yields nothing.
            val left = crop.left.coerceIn(0, bitmap.width)
            val top = crop.top.coerceIn(0, bitmap.height)
            val right = crop.right.coerceIn(0, bitmap.width)
            val bottom = crop.bottom.coerceIn(0, bitmap.height)
            if (right - left <= 0 || bottom - top <= 0) return emptyList()
            source = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
            offsetX = left; offsetY = top
        }
        val output = ArrayList<RecognizedElement>()
        try {
            // `Tasks.await` blocks this thread until ML Kit finishes and throws if called on the
            // main thread; the catch below turns any exception into `OCR_FAILED`.
            val visionText = Tasks.await(
                recognizer.process(InputImage.fromBitmap(source, 0)),
            )
            visionText.textBlocks.forEach { block ->
                block.lines.forEach { line ->
                    val words = line.elements
                    // Word-level boxes are preferred; a line's own text and box are used only when
                    // the line has no words.
                    if (words.isEmpty()) addElement(output, line.text, line.boundingBox, offsetX, offsetY)
                    else words.forEach { addElement(output, it.text, it.boundingBox, offsetX, offsetY) }
                }
            }
        } catch (error: Exception) {
            throw DriverException("OCR_FAILED", "${error.javaClass.simpleName}: ${error.message ?: "OCR failed"}")
        } finally {
            // `createBitmap` may return the source object itself, so only a distinct crop copy is
            // recycled here; the caller recycles the full bitmap.
            if (source !== bitmap) source.recycle()
        }
        return output
    }

    private fun addElement(output: MutableList<RecognizedElement>, text: String, bounds: Rect?, offsetX: Int, offsetY: Int) {
        val normalized = text.trim()
        if (normalized.isEmpty() || bounds == null) return
        // Bounds are relative to the crop, so a crop at top 540 moves a box at top 10 to top 550
        // on screen. The copy leaves ML Kit's rect untouched.
        val shifted = Rect(bounds).apply { offset(offsetX, offsetY) }
        output.add(RecognizedElement(normalized, shifted))
    }

    // ---------- Cache ----------

    private fun lookup(fingerprint: ScreenFingerprint.Fingerprint, regionKey: String): CachedResult? =
        cache.firstOrNull { it.fingerprint.digest == fingerprint.digest && it.regionKey == regionKey }

    private fun store(result: CachedResult) {
        // Removing any matching entry first keeps one entry per key pair; after five distinct
        // keys, the oldest falls off the end.
        cache.removeAll { it.fingerprint.digest == result.fingerprint.digest && it.regionKey == result.regionKey }
        cache.addFirst(result)
        while (cache.size > MAX_CACHE_ENTRIES) cache.removeLast()
    }

    // ---------- Region helpers ----------

    private fun parseRegions(params: JSONObject): List<NormalizedRegion> {
        val jsonRegions = params.optJSONArray("regions") ?: return emptyList()
        val parsed = ArrayList<NormalizedRegion>()
        for (index in 0 until jsonRegions.length()) {
            val region = jsonRegions.optJSONObject(index) ?: continue
            // Missing fields default to the full span and each value is clamped, so x_min -0.2
            // with x_max 0.5 becomes 0.0..0.5.
            val normalized = NormalizedRegion(
                region.optDouble("x_min", 0.0).coerceIn(0.0, 1.0),
                region.optDouble("y_min", 0.0).coerceIn(0.0, 1.0),
                region.optDouble("x_max", 1.0).coerceIn(0.0, 1.0),
                region.optDouble("y_max", 1.0).coerceIn(0.0, 1.0),
            )
            // Regions with zero or inverted extent are dropped.
            if (normalized.xMax > normalized.xMin && normalized.yMax > normalized.yMin) parsed.add(normalized)
        }
        // A region covering the whole screen makes the request a full-screen one.
        if (parsed.any { it.xMin <= 0.0 && it.yMin <= 0.0 && it.xMax >= 1.0 && it.yMax >= 1.0 }) return emptyList()
        return parsed
    }

    private fun toPixelRects(regions: List<NormalizedRegion>, width: Int, height: Int): List<Rect> {
        // Truncation can make a tiny region zero pixels wide: 0.0001..0.0005 of 1080 gives 0..0,
        // and such rects are filtered out.
        val rects = regions.map { it.toRect(width, height) }.filter { it.width() > 0 && it.height() > 0 }
        return mergeOverlapping(rects)
    }

    /**
     * Inputs are sorted by top, and each one is merged into the first merged rect it overlaps.
     * A union can reach another merged rect, so passes repeat until none merges. Copies are made,
     * so union never mutates the caller's rects.
     */
    private fun mergeOverlapping(rects: List<Rect>): List<Rect> {
        if (rects.size <= 1) return rects
        val sorted = rects.sortedBy { it.top }
        val merged = mutableListOf<Rect>()
        for (rect in sorted) {
            // `Rect.intersects` needs shared area, so rects that only touch, one with bottom 100
            // and the next with top 100, stay separate.
            val target = merged.firstOrNull { Rect.intersects(it, rect) }
            if (target != null) target.union(rect) else merged.add(Rect(rect))
        }
        // Example: (0,0,10,10), (20,0,30,10) and (5,5,25,8) leave two rects after one pass, with
        // the first grown to (0,0,25,10). A second pass joins it with (20,0,30,10) into
        // (0,0,30,10).
        return if (merged.size < rects.size) mergeOverlapping(merged) else merged
    }

    /**
     * Sorting makes the key independent of request order. Four decimals turn x 0..0.5, y 0.2..0.6
     * into "0.0000,0.2000,0.5000,0.6000".
     */
    private fun regionKey(regions: List<NormalizedRegion>): String =
        if (regions.isEmpty()) FULL_SCREEN_KEY else regions
            .sortedWith(compareBy<NormalizedRegion> { it.yMin }.thenBy { it.xMin })
            .joinToString(";") { "%.4f,%.4f,%.4f,%.4f".format(it.xMin, it.yMin, it.xMax, it.yMax) }

    /**
     * One bounds object appears both at top level and inside `target_ref`, which also repeats the
     * text and the request generation.
     */
    private fun elementJson(element: RecognizedElement, generation: Long): JSONObject {
        val bounds = rectJson(element.bounds)
        return JSONObject()
            .put("text", element.text)
            .put("background_rgb", element.backgroundRgb?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put("target_ref", JSONObject()
                .put("source", "ocr")
                .put("generation", generation)
                .put("bounds", bounds)
                .put("text", element.text))
            .put("bounds", bounds)
    }

    private fun rectJson(rect: Rect): JSONObject =
        JSONObject().put("left", rect.left).put("top", rect.top).put("right", rect.right).put("bottom", rect.bottom)

    /**
     * Rounds to two decimals, so 3.14159 ms is reported as 3.14.
     */
    private fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0

    private data class CachedResult(
        val fingerprint: ScreenFingerprint.Fingerprint,
        val regionKey: String,
        val capturedAtMs: Long,
        val displayWidth: Int,
        val displayHeight: Int,
        val elements: List<RecognizedElement>,
    ) {
        /**
         * An element is kept when its box centre lies in any region. A word spanning x 100..200
         * has centre 150, so it stays for a region ending at 160 even though it spills past the
         * edge.
         */
        fun restrictedTo(regions: List<Rect>, key: String): CachedResult {
            val filtered = elements.filter { element ->
                val centerX = element.bounds.centerX()
                val centerY = element.bounds.centerY()
                regions.any { it.contains(centerX, centerY) }
            }
            return copy(regionKey = key, elements = filtered)
        }
    }

    private data class NormalizedRegion(val xMin: Double, val yMin: Double, val xMax: Double, val yMax: Double) {
        /**
         * Coordinates truncate, so xMin 0.25 and xMax 0.333 on a 1080-wide screen give left 270
         * and right 359.
         */
        fun toRect(width: Int, height: Int): Rect =
            Rect(
                (xMin.coerceIn(0.0, 1.0) * width).toInt(),
                (yMin.coerceIn(0.0, 1.0) * height).toInt(),
                (xMax.coerceIn(0.0, 1.0) * width).toInt(),
                (yMax.coerceIn(0.0, 1.0) * height).toInt(),
            )
    }

    private data class RecognizedElement(
        val text: String,
        val bounds: Rect,
        val backgroundRgb: List<Int>? = null,
    )

    private companion object {
        /**
         * Region key for requests with no usable regions, including those where one region spans
         * the whole screen.
         */
        const val FULL_SCREEN_KEY = "full"
        const val MAX_CACHE_ENTRIES = 4
    }
}
