/*
 * Runs OcrEngine.recognize and screenDigest against real text that showLines puts on a Robolectric
 * screen, and checks the JSON that comes back: the words in elements with their bounds, target_ref
 * and background_rgb, the element_count and region_count, and cache_level. NATIVE graphics mode
 * gives the screenshots real pixels. The one test switched to LEGACY has none, and recognize must
 * then fail. JUnit makes a new instance, and so a new engine with empty caches, for each test, and
 * every test shows its screen before it first touches the lazily built engine.
 */
package online.dorbefen.androidagent.driver

import android.graphics.Color
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class OcrEngineTest {
    private val instrumentation = InstrumentationRegistry.getInstrumentation()
    private val engine by lazy { OcrEngine(instrumentation.uiAutomation) }

    /**
     * Throws JSONException when the result has no elements array; element below throws
     * NoSuchElementException when no word has exactly that text.
     */
    private fun elements(result: JSONObject): List<JSONObject> =
        result.getJSONArray("elements").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    private fun texts(result: JSONObject): List<String> = elements(result).map { it.getString("text") }

    private fun element(result: JSONObject, text: String): JSONObject = elements(result).first { it.getString("text") == text }

    /**
     * Gives the view's top or bottom edge as a fraction of the root view's height, the unit that
     * region bounds use; a top at y 100 with height 80 on an 800-pixel root gives 0.225 for the
     * bottom.
     */
    private fun screenFraction(view: TextView, bottom: Boolean): Double {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        return (location[1] + if (bottom) view.height else 0).toDouble() / view.rootView.height
    }

    @Test
    fun recognizeReturnsTheWordsShownWithTheirBoxes() {
        val views = showLines("Hello World", "Settings 设置", "Battery 42%")
        val result = engine.recognize(JSONObject(), 7)

        assertTrue(texts(result).containsAll(listOf("Hello", "World", "Settings", "设置", "Battery", "42%")))
        val hello = element(result, "Hello")
        val bounds = hello.getJSONObject("bounds")
        val location = IntArray(2).also { views[0].getLocationOnScreen(it) }
        assertTrue(bounds.getInt("left") >= location[0] && bounds.getInt("right") <= location[0] + views[0].width)
        assertTrue(bounds.getInt("top") >= location[1] && bounds.getInt("bottom") <= location[1] + views[0].height)
        assertEquals("ocr", hello.getJSONObject("target_ref").getString("source"))
        // The generation passed to recognize comes back in each target_ref, and a new engine's
        // first call is a miss.
        assertEquals(7, hello.getJSONObject("target_ref").getLong("generation"))
        assertEquals("miss", result.getString("cache_level"))
    }

    @Test
    fun screenDigestChangesWhenTheScreenChanges() {
        val views = showLines("Hello World")
        val before = engine.screenDigest()
        assertEquals(before, engine.screenDigest())
        instrumentation.runOnMainSync { views[0].text = "Goodbye" }
        // Waiting for idle lets the new text be laid out and drawn before the next digest is
        // taken.
        instrumentation.waitForIdleSync()
        assertNotEquals(before, engine.screenDigest())
    }

    @Test
    fun queryMatchesBySubstringOrExactlyAndLimitCountsMatches() {
        showLines("Hello World", "Battery 42%")
        // By default query matches as a case-insensitive substring; with contains false, lowercase
        // "world" misses and only the exact "World" matches.
        assertEquals(listOf("World"), texts(engine.recognize(JSONObject().put("query", "worl"), 1)))
        assertEquals(emptyList<String>(), texts(engine.recognize(JSONObject().put("query", "world").put("contains", false), 2)))
        assertEquals(listOf("World"), texts(engine.recognize(JSONObject().put("query", "World").put("contains", false), 3)))
        // With limit 0, one element is still returned, while element_count counts every recognized
        // word, at least the four shown.
        val limited = engine.recognize(JSONObject().put("limit", 0), 4)
        assertEquals(1, limited.getJSONArray("elements").length())
        assertTrue(limited.getInt("element_count") >= 4)
    }

    @Test
    fun regionsRestrictRecognitionAndInvertedOrFullScreenOnesAreDropped() {
        val views = showLines("Hello World", "Battery 42%")
        val top = JSONObject().put("y_max", screenFraction(views[0], bottom = true))
        // This region has x_min above x_max and is dropped, so region_count reports only the top
        // region.
        val inverted = JSONObject().put("x_min", 0.8).put("x_max", 0.2)
        val result = engine.recognize(JSONObject().put("regions", JSONArray().put(top).put(inverted)), 1)

        assertEquals(1, result.getInt("region_count"))
        assertTrue(texts(result).contains("Hello"))
        assertFalse(texts(result).contains("Battery"))
        // An empty region spans the whole screen and is dropped as well, leaving region_count 0
        // and every line recognized.
        val wholeScreen = engine.recognize(JSONObject().put("regions", JSONArray().put(JSONObject())), 2)
        assertEquals(0, wholeScreen.getInt("region_count"))
        assertTrue(texts(wholeScreen).containsAll(listOf("Hello", "Battery")))
    }

    @Test
    fun overlappingRegionsAreMergedSoEachWordIsRecognisedOnce() {
        val views = showLines("Hello World", "Battery 42%")
        // Both tallLeft and topLine cover Hello, while smallRight covers only the top-right
        // corner; one Hello shows that overlapping regions are not read twice.
        val tallLeft = JSONObject().put("x_max", 0.5)
        val smallRight = JSONObject().put("x_min", 0.7).put("y_max", 0.05)
        val topLine = JSONObject().put("y_max", screenFraction(views[0], bottom = true))
        val result = engine.recognize(JSONObject().put("regions", JSONArray().put(tallLeft).put(smallRight).put(topLine)), 1)
        assertEquals(1, texts(result).count { it == "Hello" })
    }

    @Test
    fun eachCacheLevelIsReported() {
        val views = showLines("Hello World", "Battery 42%")
        val lower = JSONObject().put("regions", JSONArray().put(JSONObject().put("y_min", screenFraction(views[1], bottom = false))))

        // The first call misses. A new generation on an unchanged screen is answered by
        // fingerprint, and repeating generation 2 within OcrCacheFreshness's one second is
        // answered by generation.
        assertEquals("miss", engine.recognize(JSONObject(), 1).getString("cache_level"))
        assertEquals("fingerprint", engine.recognize(JSONObject(), 2).getString("cache_level"))
        assertEquals("generation", engine.recognize(JSONObject(), 2).getString("cache_level"))
        // A region request on the same screen is answered from the cached full frame, cut to the
        // area below the first line.
        val fullFrame = engine.recognize(lower, 3)
        assertEquals("fullframe", fullFrame.getString("cache_level"))
        assertEquals(listOf("Battery", "42%"), texts(fullFrame))
        assertEquals("fingerprint", engine.recognize(lower, 4).getString("cache_level"))
        instrumentation.runOnMainSync { views[0].text = "Goodbye" }
        instrumentation.waitForIdleSync()
        // MAX_CAPTURE_AGE_NANOS over 1_000_000 is 1000 ms, so canReuse refuses even though
        // generation 4 repeats, and the fresh screenshot shows the changed text.
        Thread.sleep(OcrCacheFreshness.MAX_CAPTURE_AGE_NANOS / 1_000_000)
        assertEquals("miss", engine.recognize(JSONObject(), 4).getString("cache_level"))
    }

    @Test
    fun backgroundRgbIsTheColourBehindTheWord() {
        showLines("Hello World")
        val background = element(engine.recognize(JSONObject(), 1), "Hello").getJSONArray("background_rgb")
        // The word's background must be SCREEN_BACKGROUND's 255, 240, 200, the colour showLines
        // paints behind the text.
        assertEquals(listOf(Color.red(SCREEN_BACKGROUND), Color.green(SCREEN_BACKGROUND), Color.blue(SCREEN_BACKGROUND)), (0 until 3).map { background.getInt(it) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun recognizeWithoutAScreenshotReportsItUnavailable() {
        showLines("Hello World")
        // LEGACY graphics mode yields no screenshot; if recognize returned instead of throwing,
        // the cast of null would fail the test.
        val error = runCatching { engine.recognize(JSONObject(), 1) }.exceptionOrNull() as DriverException
        assertEquals("SCREENSHOT_UNAVAILABLE", error.code)
    }
}
