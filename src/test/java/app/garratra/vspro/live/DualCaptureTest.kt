/*
 * Drives the camera capturers against Robolectric's camera shadows, where each camera is
 * registered with a facing and a maximum digital zoom. The concurrent-camera shadow decides
 * whether a back/front pair exists. The dual test builds a capturer that takes the front observer
 * and texture helper in its constructor and the back ones through initialize, then reads the
 * events it reports through its (type, value) callback. Both tests poll with
 * PageChannel.awaitUntil, which runs the main looper, because camera starts are reported
 * asynchronously.
 */
package app.garratra.vspro.live

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

/** Camera capture (AndroidCam, AndroidHostDual): one camera, or a back and a front camera opened together. */
@RunWith(RobolectricTestRunner::class)
class DualCaptureTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The concurrent set lives in a companion object shared by all tests, so it is cleared after
     * each one; otherwise a pair allowed here would carry into later tests.
     */
    @After fun reset() { ShadowConcurrentCameraManager.concurrent = emptySet() }

    private fun camera(id: String, facing: Int) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
        // Back cameras report a maximum zoom of 4 and front ones 2, so the reported caps show
        // which camera each value came from.
        shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, if (facing == CameraCharacteristics.LENS_FACING_BACK) 4f else 2f)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, chars)
    }

    /**
     * Records each onCapturerStarted result; capture threads call it, so every access to the list
     * holds its lock.
     */
    private class Observer : CapturerObserver {
        val started = mutableListOf<Boolean>()
        override fun onCapturerStarted(success: Boolean) { synchronized(started) { started += success } }
        override fun onCapturerStopped() = Unit
        override fun onFrameCaptured(frame: VideoFrame) = Unit
    }

    @Test fun separateCaptureStartsBothCamerasAndZoomsEachAlone() {
        camera("0", CameraCharacteristics.LENS_FACING_BACK)
        camera("1", CameraCharacteristics.LENS_FACING_FRONT)
        // Two cameras alone are not enough: with no concurrent set declared, pair gives null.
        assertNull(DualCapturer.pair(app))
        ShadowConcurrentCameraManager.concurrent = setOf(setOf("1", "0"))
        // The shadow lists the ids as "1", "0", yet pair returns "0" (back) first and "1" (front)
        // second.
        assertArrayEquals(arrayOf("0", "1"), DualCapturer.pair(app))

        val egl = EglBase.create()
        val events = mutableListOf<Pair<String, String>>()
        // Latest value reported for an event type, or null before any arrives.
        fun event(name: String) = synchronized(events) { events.lastOrNull { it.first == name }?.second }
        val back = Observer(); val front = Observer()
        val dual = DualCapturer(app, "separate", { t, v -> synchronized(events) { events += t to v } }, front,
            SurfaceTextureHelper.create("test-front", egl.eglBaseContext))
        dual.initialize(SurfaceTextureHelper.create("test-back", egl.eglBaseContext), app, back)
        dual.startCapture(1280, 720, 30)
        PageChannel.awaitUntil { event("caps") != null }
        assertEquals("separate", event("dual"))
        assertEquals(listOf(true), back.started)
        assertEquals(listOf(true), front.started)
        val zooms = JSONObject(event("caps")!!).getJSONObject("zooms")
        assertEquals(4.0, zooms.getDouble("back"), 1e-6)
        assertEquals(2.0, zooms.getDouble("front"), 1e-6)
        // Asking for 3.0 on camera index 1 yields "2.000": the front camera's maximum of 2 caps
        // the value, which is reported with three decimals.
        dual.zoom(1, 3.0)
        PageChannel.awaitUntil { event("zoomed") != null }
        assertEquals("2.000", event("zoomed"))
        dual.stopCapture()
        dual.dispose()
    }

    @Test fun singleCaptureStartsAgainAfterAStop() {
        camera("0", CameraCharacteristics.LENS_FACING_BACK)
        val observer = Observer()
        fun starts() = synchronized(observer.started) { observer.started.toList() }
        val capturer = LockedFpsCapturer(app, false, { _, _ -> })
        val egl = EglBase.create()
        capturer.initialize(SurfaceTextureHelper.create("test-single", egl.eglBaseContext), app, observer)
        capturer.startCapture(1280, 720, 30)
        PageChannel.awaitUntil { starts().size == 1 }
        capturer.stopCapture()
        // Restarting the same capturer after stopCapture must report a second successful start.
        capturer.startCapture(1280, 720, 30)
        PageChannel.awaitUntil { starts().size == 2 }
        assertEquals(listOf(true, true), starts())
        capturer.stopCapture()
        capturer.dispose()
    }
}
