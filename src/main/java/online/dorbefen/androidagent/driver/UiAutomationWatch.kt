package online.dorbefen.androidagent.driver

import android.app.UiAutomation
import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * Watches the instrument's [UiAutomation] connection by periodically running a
 * shell echo through it. After two consecutive failed probes the connection is
 * declared dead and the process kills itself.
 */
class UiAutomationWatch(private val automation: UiAutomation) {
    /** False once the connection has been declared dead; the process then exits. */
    @Volatile
    var alive = true
        private set

    fun start() {
        Thread({
            var missed = 0
            while (alive) {
                // An interrupted sleep is swallowed, so the loop stops only once alive turns
                // false.
                runCatching { Thread.sleep(PROBE_INTERVAL_MS) }
                if (probe()) {
                    missed = 0
                } else if (++missed >= DEAD_AFTER_FAILURES) {
                    markDead()
                }
            }
        }, "uiautomation-watch").apply {
            // Daemon, so this thread alone does not keep the JVM running.
            isDaemon = true
            start()
        }
    }

    /**
     * Synchronous confirmation for a failed operation: returns true iff the
     * connection is (now) declared dead, false otherwise. At most two shell
     * round-trips; idempotent once the connection has been declared dead.
     */
    fun confirmDead(): Boolean {
        if (!alive) return true
        if (probe()) return false
        // One short re-probe before giving up on the connection.
        runCatching { Thread.sleep(RECHECK_DELAY_MS) }
        if (probe()) return false
        markDead()
        return true
    }

    @Synchronized
    private fun markDead() {
        // The watch thread and confirmDead can both reach here, so this check under the lock means
        // only one log line and one exit thread.
        if (!alive) return
        alive = false
        Log.e(TAG, "UiAutomation connection is dead (instrument session lost); exiting driver")
        Thread {
            // Short grace period before the process kills itself.
            runCatching { Thread.sleep(EXIT_GRACE_MS) }
            android.os.Process.killProcess(android.os.Process.myPid())
        }.apply {
            isDaemon = true
            start()
        }
    }

    private fun probe(): Boolean = runCatching {
        // A live connection echoes the token back; any failure counts as a miss.
        val pfd = automation.executeShellCommand("echo $PROBE_TOKEN")
        ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
            input.bufferedReader().readText().contains(PROBE_TOKEN)
        }
    }.getOrDefault(false)

    private companion object {
        const val TAG = "UiAutomationWatch"
        const val PROBE_INTERVAL_MS = 5_000L
        const val EXIT_GRACE_MS = 1_000L
        const val DEAD_AFTER_FAILURES = 2
        const val RECHECK_DELAY_MS = 300L
        const val PROBE_TOKEN = "uiautomation-alive"
    }
}
