/*
 * Checks UiAutomationWatch. With DeviceShellShadow running shell commands, the connection is kept
 * alive. Without the shadow, the watch declares the connection dead and kills the process, whether
 * asked directly through confirmDead or by its own loop after start.
 */
package online.dorbefen.androidagent.driver

import android.os.Process
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class UiAutomationWatchTest {
    private val watch by lazy { UiAutomationWatch(InstrumentationRegistry.getInstrumentation().uiAutomation) }

    /**
     * Polls every 100 ms until the condition holds or the deadline passes, then returns one last
     * check of the condition.
     */
    private fun waitUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return condition()
    }

    @Test
    @Config(shadows = [DeviceShellShadow::class])
    fun aLiveConnectionIsNotDeclaredDead() {
        assertFalse(watch.confirmDead())
        assertTrue(watch.alive)
    }

    @Test
    fun aLostConnectionIsDeclaredDeadAndTheProcessKilled() {
        assertTrue(watch.confirmDead())
        assertFalse(watch.alive)
        assertTrue(waitUntil(5_000) { ShadowProcess.wasKilled(Process.myPid()) })
    }

    @Test
    fun theWatchLoopFindsALostConnection() {
        watch.start()
        assertTrue(waitUntil(20_000) { !watch.alive })
        assertTrue(waitUntil(5_000) { ShadowProcess.wasKilled(Process.myPid()) })
    }
}
