/*
 * Handles the open result for one of the two cameras and stores the device in slot index. Both
 * callbacks share the configure array and the opened counter, so the session openers run together
 * only after the second device opens.
 */
package app.garratra.vspro.live

import android.hardware.camera2.CameraDevice
import android.util.Range
import android.view.Surface
import kotlin.jvm.internal.Ref

internal class DualCapturerDeviceCallback(
    private val capturer: DualCapturer,
    private val index: Int,
    private val configure: Array<(() -> Unit)?>,
    private val opened: Ref.IntRef,
    private val surface: Surface,
    private val started: Ref.IntRef,
    private val range: Range<Int>?,
    private val fps: Int,
) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        // A device that opens after shutdown is closed and is never stored or counted.
        if (!capturer.alive) { camera.close(); return }
        capturer.devices[index] = camera
        configure[index] = DualCapturerSessionOpener(camera, surface, capturer, index, started, range, fps)
        opened.element++
        if (opened.element == 2) {
            // Runs both stored openers, slot 0 first.
            configure.forEach { it?.invoke() }
        }
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        capturer.emit("dual", "unsupported")
    }

    override fun onError(camera: CameraDevice, e: Int) {
        camera.close()
        capturer.emit("dual", "unsupported")
        capturer.observer.onCapturerStarted(false)
    }
}
