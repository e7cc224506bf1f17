/*
 * Deferred session start for one opened camera. Invoking it creates a capture session on the
 * single surface, with callbacks on the capturer's handler and a started counter shared across
 * both cameras.
 */
package app.garratra.vspro.live

import android.hardware.camera2.CameraDevice
import android.util.Range
import android.view.Surface
import kotlin.jvm.internal.Ref

internal class DualCapturerSessionOpener(
    private val device: CameraDevice,
    private val surface: Surface,
    private val capturer: DualCapturer,
    private val index: Int,
    private val started: Ref.IntRef,
    private val range: Range<Int>?,
    private val fps: Int,
) : () -> Unit {
    override fun invoke() {
        device.createCaptureSession(
            listOf(surface),
            DualCapturerSessionCallback(capturer, index, device, started, surface, range, fps),
            capturer.handler,
        )
    }
}
