/*
 * Sets up the repeating record request for one camera's session and, once both sessions are
 * running, reports the start and publishes the dual mode and a fixed capabilities message. The two
 * callbacks share the started counter, so the success report fires only on the second successful
 * session; any failure reports unsupported and a failed start instead.
 */
package app.garratra.vspro.live

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.view.Surface
import kotlin.jvm.internal.Ref

internal class DualCapturerSessionCallback(
    private val capturer: DualCapturer,
    private val index: Int,
    private val device: CameraDevice,
    private val started: Ref.IntRef,
    private val surface: Surface,
    private val range: Range<Int>?,
    private val fps: Int,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(s: CameraCaptureSession) {
        // A session configured after shutdown is closed rather than stored.
        if (!capturer.alive) { s.close(); return }
        capturer.sessions[index] = s
        val b = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        b.addTarget(surface)
        // Only whether range is present is checked; the request pins auto-exposure to the single
        // rate fps, so fps 30 gives Range(30, 30).
        if (range != null) b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(fps, fps))
        b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        capturer.builders[index] = b
        // A failed repeating request is reported like a failed configuration and does not count
        // toward `started`.
        if (runCatching { s.setRepeatingRequest(b.build(), null, capturer.handler) }.isFailure) {
            onConfigureFailed(s); return
        }
        started.element++
        if (started.element == 2) {
            // Reached once both sessions run: the main observer is told capture started, and so is
            // the second observer if one is present.
            capturer.observer.onCapturerStarted(true)
            capturer.second?.onCapturerStarted(true)
            capturer.emit("dual", capturer.mode)
            // minimal caps
            capturer.emit(
                "caps",
                org.json.JSONObject()
                    .put("zoom", org.json.JSONObject.NULL)
                    .put("track", false)
                    .put("lens", org.json.JSONObject().put("focus", false).put("torch", false).put("exposure", false))
                    .put("dual", capturer.mode)
                    .put("zooms", org.json.JSONObject()
                        .put("back", capturer.maxZoom[0])
                        .put("front", capturer.maxZoom[1]))
                    .toString(),
            )
        }
    }

    override fun onConfigureFailed(s: CameraCaptureSession) {
        capturer.emit("dual", "unsupported")
        capturer.observer.onCapturerStarted(false)
    }
}
