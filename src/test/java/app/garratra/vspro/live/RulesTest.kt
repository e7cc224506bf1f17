/*
 * Checks the rules the services rely on by calling each directly with chosen inputs. The tests
 * cover title packets, origin and cache checks, permits, reconnect backoff, codec choice,
 * publishing, scene and layout geometry, program audio and guest state. Only GainSource is run as
 * a pipeline: a frame passed to its inputPCMData reaches the callback given to start.
 */
package app.garratra.vspro.live

import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.webrtc.VideoFrame
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

/** The rules the jobs rest on: policies, packet decoders, geometry and backoff. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a 16-byte header of four big-endian ints (magic, width, height, pixel byte count)
     * followed by zeroed pixel bytes; by default both the count and the data length are width ×
     * height × 4.
     */
    private fun titlePacket(w: Int, h: Int, count: Int = w * h * 4, bytes: Int = count, magic: Int = 0x5653504E) =
        ByteBuffer.allocate(16 + bytes).putInt(magic).putInt(w).putInt(h).putInt(count).array()

    @Test fun titlePacketsAreDecodedOnlyWhenExact() {
        // A 2×3 packet carries 2 × 3 × 4 = 24 pixel bytes, and the layer keeps them all.
        val layer = nativeTitleLayer(titlePacket(2, 3))!!
        assertEquals(2, layer.width); assertEquals(3, layer.height); assertEquals(24, layer.pixels.size)
        // Refused in each of these cases: data one byte short of the count, a count that is not
        // width × height × 4 even though the data matches it, another magic, a zero width, or
        // fewer bytes than the header.
        assertNull(nativeTitleLayer(titlePacket(2, 3, bytes = 23)))
        assertNull(nativeTitleLayer(titlePacket(2, 3, count = 20, bytes = 20)))
        assertNull(nativeTitleLayer(titlePacket(2, 3, magic = 0x5653504C)))
        assertNull(nativeTitleLayer(titlePacket(0, 3)))
        assertNull(nativeTitleLayer(ByteArray(15)))
    }

    @Test fun trustedPagesAreExactHttpsOrigins() {
        assertTrue(trustedAppPage("https://broadcast.example/cam"))
        // Subdomains and an explicit default port 443 are accepted; plain http, another port, user
        // info and a host that merely begins with the app's domain are not.
        assertTrue(trustedAppPage("https://preview.broadcast.example:443/"))
        assertFalse(trustedAppPage("http://broadcast.example/"))
        assertFalse(trustedAppPage("https://broadcast.example:8443/"))
        assertFalse(trustedAppPage("https://user@broadcast.example/"))
        assertFalse(trustedAppPage("https://broadcast.example.evil.example/"))
        // A message is also refused from a subframe, or when the loaded page is not the app's,
        // even if the origin is right.
        assertFalse(nativeMessageAllowed("https://broadcast.example", false, DashboardActivity.URL))
        assertFalse(nativeMessageAllowed("https://broadcast.example", true, "https://other.example/"))
    }

    @Test fun onlyTheDashboardScreensAreCached() {
        // Only GET requests for app screens and assets on the app's host are cached.
        assertTrue(cacheableScreen("GET", "https://broadcast.example/studio"))
        assertTrue(cacheableScreen("GET", "https://broadcast.example/assets/app.js"))
        assertFalse(cacheableScreen("POST", "https://broadcast.example/studio"))
        assertFalse(cacheableScreen("GET", "https://broadcast.example/pricing"))
        assertFalse(cacheableScreen("GET", "https://other.example/studio"))
    }

    @Test fun permitsAreRefusedWithoutAValidSignature() {
        val authority = PaidAuthority({ 1_700_000_000_000L }, { 0L }, { "" })
        assertFalse(authority.install(null))
        // A payload granting streamer access but carrying a signature that does not verify is
        // refused; afterwards neither the mobile plan nor the ndi feature is allowed.
        val forged = JSONObject().put("payload", JSONObject().put("access", JSONObject().put("streamer", true)).toString())
            .put("signature", "00".repeat(64))
        assertFalse(authority.install(forged))
        assertFalse(authority.allows("mobile"))
        assertFalse(authority.allowsFeature("ndi"))
    }

    @Test fun reconnectBackoffDoublesToItsCapAndStopsOnAuth() {
        val recovery = LiveRecovery().apply { start() }
        // The delay starts at 3000 ms and doubles to 6000 and 12000; the next doubling, 24000, is
        // capped at 15000.
        assertEquals(listOf(3000L, 6000L, 12000L, 15000L, 15000L), List(5) { recovery.delay("Connection refused") })
        recovery.connected()
        // A successful connection resets the delay to its start.
        assertEquals(3000L, recovery.delay("timeout"))
        // An authorisation failure gives null, meaning no further retry.
        assertNull(recovery.delay("403 Forbidden"))
        recovery.stop()
        // After stop, no delay is given for any error.
        assertNull(recovery.delay("timeout"))
    }

    @Test fun h265FallsBackToH264WhenTheEncoderRefuses() {
        val tried = mutableListOf<String>()
        // The support check refuses H.265, so only H.264 is configured and prepare returns the
        // H.264 setup.
        val chosen = LiveVideoCodec.prepare("h265", 1280, 720, 4000, { it.codec == "h264" }, 30) { tried += it.codec; true }
        assertEquals("h264", chosen!!.codec)
        assertEquals(listOf("h264"), tried.distinct())
        // When configuring fails for the only codec, prepare gives null.
        assertNull(LiveVideoCodec.prepare("h264", 1280, 720, 4000, { true }, 30) { false })
    }

    @Test fun recordingsPublishOnlyWhenComplete() {
        // Publishing needs the first two counts to match and the third argument to be true; a
        // result of 0 counts as a failed publish.
        assertTrue(GalleryPublishPolicy.shouldPublish(10, 10, true))
        assertFalse(GalleryPublishPolicy.shouldPublish(9, 10, true))
        assertFalse(GalleryPublishPolicy.shouldPublish(10, 10, false))
        assertFalse(GalleryPublishPolicy.publishSucceeded(0))
    }

    @Test fun scenesAndDualLayoutGeometry() {
        // The mosaic layout with a single source is refused.
        assertNull(nativeScene(JSONObject().put("layout", "mosaic").put("sources", JSONArray(listOf(0)))))
        // From 2, 2, 7, 0, 1 the side scene keeps 2 and 0, and equals a scene built from those two
        // alone.
        val scene = nativeScene(JSONObject().put("layout", "side").put("sources", JSONArray(listOf(2, 2, 7, 0, 1))))!!
        assertEquals(listOf(2, 0), scene.sources)
        assertEquals(scene, nativeScene(JSONObject().put("layout", "side").put("sources", JSONArray(listOf(2, 0)))))
        // Equal source and target sizes give the full unit rect.
        assertEquals(NativeSceneRect(0.0, 0.0, 1.0, 1.0), nativeContainRect(1280, 720, 1280, 720))
        // In a 720×1280 split, the first viewport spans the full width and the 640 rows starting
        // at y 640.
        assertArrayEquals(intArrayOf(0, 640, 720, 640), DualLayout.viewports("split", true, 720, 1280, "top-left", 0.3)[0])
        // In a 1280×720 picture-in-picture, the second viewport is 0.3 × 1280 = 384 wide and 216
        // high (16:9), at x 868 = 1280 − 384 − 28 and y 28.
        assertArrayEquals(intArrayOf(868, 28, 384, 216), DualLayout.viewports("pip", false, 1280, 720, "bottom-right", 0.3)[1])
        // A 16:9 source filling a 9:16 target keeps the full height and 0.5625 / (16/9) ≈ 0.316 of
        // the width.
        assertArrayEquals(doubleArrayOf(0.5625 / (16.0 / 9.0), 1.0), DualLayout.cover(1920, 1080, 720, 1280), 1e-9)
        // A quarter-turned 1280x720 frame is 720x1280 upright: filling a 1280x720 rect crops its height.
        val landscape = object : VideoFrame.Buffer {
            override fun getWidth() = 1280
            override fun getHeight() = 720
            override fun toI420() = null
            override fun retain() = Unit
            override fun release() = Unit
            override fun cropAndScale(x: Int, y: Int, w: Int, h: Int, sw: Int, sh: Int) = this
        }
        val corner = floatArrayOf(0f, 0f)
        nativeCoverMatrix(VideoFrame(landscape, 90, 0), 1280, 720).mapPoints(corner)
        // The visible height is 0.5625 × 0.5625 ≈ 0.316 of the frame, centred, so the top-left
        // corner maps to y = 0.5 − 0.158.
        assertArrayEquals(floatArrayOf(0f, 0.5f - 0.5625f * 0.5625f / 2), corner, 1e-4f)
    }

    @Test fun programAudioIsCheckedAndGainClips() {
        assertTrue(ProgramAudioPolicy.valid(48_000, 2, 1_024, 8_192))
        // 44.1 kHz is refused where 48 kHz with the same other values passes.
        assertFalse(ProgramAudioPolicy.valid(44_100, 2, 1_024, 8_192))
        assertFalse(ProgramAudioPolicy.fresh(0L, 10L))
        val out = mutableListOf<Frame>()
        val gain = GainSource().apply { gain = 2f; start(object : GetMicrophoneData { override fun inputPCMData(frame: Frame) { out += frame } }) }
        val pcm = byteArrayOf(0x20, 0x4E, 0xF0.toByte(), 0xD8.toByte()) // 20000, -10000
        gain.inputPCMData(Frame(pcm, 0, 4, 0))
        // Doubling gives 40000, which clips to 32767 (FF 7F little-endian), and -20000 (E0 B1).
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x7F, 0xE0.toByte(), 0xB1.toByte()), out.single().buffer)
        gain.stop()
    }

    @Test fun guestBackgroundKeepsOnlyActiveSwitches() {
        // With the first switch off, the state equals the default whatever the other switches say.
        assertEquals(GuestBackgroundState(), guestBackgroundState(false, true, true, true))
        // With the first switch on, the state is active.
        assertEquals(true, guestBackgroundState(true, true, false, false).active)
        // A blank key or one of 161 characters is refused.
        assertNull(guestApprovalKey(" "))
        assertNull(guestApprovalKey("k".repeat(161)))
    }
}
