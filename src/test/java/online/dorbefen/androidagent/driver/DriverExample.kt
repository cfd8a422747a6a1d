package online.dorbefen.androidagent.driver

import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The caller's and host's part, with Robolectric as the host; not a test, so `mvn verify` skips it.
 * Run it with `mvn -q test -Dtest=DriverExample`, setting the system properties `screen` (one
 * TextView per line), `request` (the OCR request JSON) and `selector` (the SelectorSpec JSON).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = [DeviceShellShadow::class])
class DriverExample {
    @Test
    fun run() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val views = showLines(*System.getProperty("screen", "Hello World\nBattery 42%").split("\n").toTypedArray())
        val automation = instrumentation.uiAutomation

        val engine = OcrEngine(automation)
        println("recognize: " + engine.recognize(JSONObject(System.getProperty("request", "{}")), 1).toString(2))
        println("screenDigest: " + engine.screenDigest())

        val selector = SelectorSpec.fromJson(JSONObject(System.getProperty("selector", "{}")))
        instrumentation.runOnMainSync {
            views.forEach { println("selector matches \"${it.text}\": " + selector.matches(it.createAccessibilityNodeInfo())) }
        }

        val watch = UiAutomationWatch(automation)
        watch.start()
        println("UiAutomationWatch alive: " + watch.alive)
    }
}
