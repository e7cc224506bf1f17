/*
 * Feeds the native camera tracker one synthetic I420 frame and checks the face box it reports.
 * Tracking is turned on through a JSON control message with t=track. The tracker answers with
 * "faces" events whose value is JSON holding a faces array of boxes measured in fractions of the
 * frame. The test waits for the first faces event, which follows the switch, before analysing the
 * frame.
 */
package app.garratra.vspro.live

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.VideoFrame
import java.nio.ByteBuffer

/** Face tracking (AndroidCam control t=track): a camera frame with one face-coloured block. */
@RunWith(RobolectricTestRunner::class)
class FaceTrackingTest {
    /** A plain I420 picture: black, with a skin-toned block at (16..47, 8..39) of 64×48. */
    private class Picture : VideoFrame.I420Buffer {
        /**
         * Luma is full size, 64×48, one byte per pixel; the chroma planes are half size in each
         * direction, 32×24.
         */
        private val y = ByteBuffer.allocateDirect(64 * 48)
        private val u = ByteBuffer.allocateDirect(32 * 24)
        private val v = ByteBuffer.allocateDirect(32 * 24)
        init {
            // The block is bright (166) on a dark background (16), covering columns 16..47 and
            // rows 8..39.
            for (row in 0 until 48) for (col in 0 until 64) y.put(row * 64 + col, (if (col in 16..47 && row in 8..39) 166 else 16).toByte())
            for (row in 0 until 24) for (col in 0 until 32) {
                // Chroma columns 8..23 and rows 4..19 are the same block at half resolution;
                // outside it U and V stay at the neutral 128.
                val face = col in 8..23 && row in 4..19
                u.put(row * 32 + col, (if (face) 106 else 128).toByte()); v.put(row * 32 + col, (if (face) 156 else 128).toByte())
            }
        }
        override fun getDataY() = y
        override fun getDataU() = u
        override fun getDataV() = v
        override fun getStrideY() = 64
        override fun getStrideU() = 32
        override fun getStrideV() = 32
        override fun getWidth() = 64
        override fun getHeight() = 48
        override fun toI420() = this
        override fun retain() = Unit
        override fun release() = Unit
        /**
         * Cropping and scaling return the same picture, so the tracker sees the 64×48 frame
         * whatever size it asks for.
         */
        override fun cropAndScale(x: Int, y: Int, w: Int, h: Int, sw: Int, sh: Int): VideoFrame.Buffer = this
    }

    @Test fun trackingFindsTheFaceAndReportsIt() {
        val events = mutableListOf<Pair<String, String>>()
        val tracker = NativeCameraTracker(RuntimeEnvironment.getApplication()) { t, v -> synchronized(events) { events += t to v } }
        fun faces() = synchronized(events) { events.lastOrNull { it.first == "faces" }?.second?.let(::JSONObject)?.getJSONArray("faces") }
        tracker.control(JSONObject().put("t", "track").put("on", true).toString())
        PageChannel.awaitUntil { faces() != null }
        // The timestamp is one second in nanoseconds.
        tracker.analyse(VideoFrame(Picture(), 0, 1_000_000_000L))
        PageChannel.awaitUntil { (faces()?.length() ?: 0) > 0 }
        val face = faces()!!.getJSONObject(0)
        // The block starts at column 16 of 64 and is 32 wide, so x is 16/64 = 0.25 and w is 32/64
        // = 0.5; its 32 rows of 48 give about 0.67, so only h > 0.5 is checked.
        assertEquals(0.25, face.getDouble("x"), 0.05)
        assertEquals(0.5, face.getDouble("w"), 0.05)
        assertTrue(face.getDouble("h") > 0.5)
        tracker.close()
    }
}
