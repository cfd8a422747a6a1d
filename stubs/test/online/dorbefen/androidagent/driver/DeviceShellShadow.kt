// Stand-in for the device's shell behind UiAutomation.executeShellCommand, which Robolectric does
// not have: a Robolectric shadow that runs the command with this machine's `sh` and hands back its
// output through a ParcelFileDescriptor pipe. Register it with @Config(shadows = [DeviceShellShadow::class]).
package online.dorbefen.androidagent.driver

import android.app.UiAutomation
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUiAutomation

@Implements(UiAutomation::class)
class DeviceShellShadow : ShadowUiAutomation() {
    @Implementation
    fun executeShellCommand(command: String): ParcelFileDescriptor {
        // Robolectric's pipe is a file, so the command's output is written whole before the read end is handed back.
        val (read, write) = ParcelFileDescriptor.createPipe()
        val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
        ParcelFileDescriptor.AutoCloseOutputStream(write).use { process.inputStream.copyTo(it) }
        return read
    }
}
