package app.garratra.vspro.live

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import java.nio.ByteBuffer
import org.webrtc.EncodedImage
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoEncoder
import org.webrtc.VideoFrame

/**
 * Hardware H.264 encoder for WebRTC backed by MediaCodec.
 *
 * Prefers CBR when the codec advertises it, feeds frames through the codec's
 * input [Image], and drains encoded output on a dedicated thread. If no
 * configuration can be started, WebRTC is asked to fall back to software.
 */
class VspH264Encoder : VideoEncoder {

    private var codec: MediaCodec? = null
    private var callback: VideoEncoder.Callback? = null
    private var width = 0
    private var height = 0
    private var fps = 25
    private var bitrate = 4_000_000   // bits/s

    // Parameter sets (SPS/PPS) captured from the codec-config buffer and
    // prepended to every keyframe.
    private var config: ByteArray? = null

    override fun initEncode(s: VideoEncoder.Settings, callback: VideoEncoder.Callback): VideoCodecStatus {
        this.callback = callback
        width = s.width
        height = s.height
        // Frame rates outside 15..30 fall back to 25, so a maxFramerate of 60 or 0 both give 25.
        fps = s.maxFramerate.takeIf { it in 15..30 } ?: 25
        // startBitrate is in kbps, so 1200 becomes 1_200_000 bits/s; zero or negative keeps the
        // current value.
        if (s.startBitrate > 0) bitrate = s.startBitrate * 1000
        // If every configuration fails, FALLBACK_SOFTWARE lets WebRTC switch to its software
        // encoder.
        return if (open()) VideoCodecStatus.OK else VideoCodecStatus.FALLBACK_SOFTWARE
    }

    private fun format(cbr: Boolean, extras: Boolean): MediaFormat {
        val f = MediaFormat.createVideoFormat("video/avc", width, height)
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        // A keyframe every 2 seconds, which also covers keyframe requests the codec ignores.
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        f.setInteger(MediaFormat.KEY_BITRATE_MODE,
            if (cbr) MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            else MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
        if (extras) {
            // Zero is the real-time encoder priority.
            f.setInteger(MediaFormat.KEY_PRIORITY, 0)
            // Both keys exist only from API 29, so older devices get neither.
            if (Build.VERSION.SDK_INT >= 29) {
                f.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                f.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
            }
            if (Build.VERSION.SDK_INT >= 30) {
                f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
        }
        return f
    }

    private fun open(): Boolean {
        // Try CBR with the low-latency extras, plain CBR, then VBR with and
        // without the extras.
        for ((cbr, extras) in listOf(
            true to true,
            true to false,
            false to true,
            false to false,
        )) {
            // If no encoder can be created at all, no later tier can succeed, so give up at once.
            val c =
                try { MediaCodec.createEncoderByType("video/avc") } catch (_: Throwable) { null }
                    ?: return false
            // If the capability lookup fails, caps is null and CBR is still tried; configure()
            // then decides.
            val caps =
                try { c.getCodecInfo().getCapabilitiesForType("video/avc").encoderCapabilities }
                catch (_: Throwable) { null }
            // Skip CBR tiers on codecs that say they can't do CBR.
            if (cbr && caps != null &&
                !caps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
            ) {
                c.release(); continue
            }
            val ok =
                try {
                    c.configure(
                        format(cbr, extras),
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE,
                    )
                    c.start(); true
                } catch (_: Throwable) { false }
            // running must be set before the thread starts, or drainLoop would exit on its first
            // check.
            if (ok) {
                codec = c
                running = true
                drain = Thread({ drainLoop(c) }, "vsp-h264")
                    .apply { start() }
                return true
            }
            // Each tier gets a new codec instance, so a failed one is released before the next
            // attempt.
            c.release()
        }
        return false
    }

    override fun encode(frame: VideoFrame, info: VideoEncoder.EncodeInfo): VideoCodecStatus {
        // codec is null before initEncode and after a failed reopen.
        codec ?: return VideoCodecStatus.UNINITIALIZED

        // Resolution change: rebuild the codec at the new size.
        if (frame.buffer.width != width || frame.buffer.height != height) {
            // release() stops the drain thread and clears config, so the new codec's parameter
            // sets are captured fresh.
            release()
            width = frame.buffer.width; height = frame.buffer.height
            // A failed reopen leaves codec null, so later calls return UNINITIALIZED.
            if (!open()) return VideoCodecStatus.ERROR
        }
        val coded = codec ?: return VideoCodecStatus.ERROR
        // The drain loop stops when the codec fails, and WebRTC is then asked to fall back to
        // software.
        if (!running) return VideoCodecStatus.FALLBACK_SOFTWARE

        // Honour WebRTC's keyframe request.
        if (info.frameTypes.any { it == EncodedImage.FrameType.VideoFrameKey }) {
            try {
                val b = Bundle()
                b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                coded.setParameters(b)
            } catch (_: Throwable) { /* vendor ignores it; the interval covers us */ }
        }

        // Never block the caller: drop the frame when no input buffer is free.
        val index = coded.dequeueInputBuffer(0)
        // NO_OUTPUT drops just this frame; the next one tries again.
        if (index < 0) return VideoCodecStatus.NO_OUTPUT

        val i420 = frame.buffer.toI420() ?: return VideoCodecStatus.ERROR
        try {
            val image = coded.getInputImage(index) ?: return VideoCodecStatus.ERROR
            copyPlane(i420.dataY, i420.strideY, image.planes[0], width, height)
            // Chroma planes are half width and half height (4:2:0); odd sizes round down, so 641
            // becomes 320.
            copyPlane(i420.dataU, i420.strideU, image.planes[1], width / 2, height / 2)
            copyPlane(i420.dataV, i420.strideV, image.planes[2], width / 2, height / 2)

            // I420 byte count, e.g. 1280x720 gives 921_600 + 2 * 230_400 = 1_382_400.
            val size = width * height * 3 / 2
            // WebRTC timestamps are in nanoseconds, MediaCodec uses microseconds.
            coded.queueInputBuffer(index, 0, size, frame.timestampNs / 1000, 0)
        } finally {
            i420.release()   // toI420() may allocate: never leak a CPU frame
        }
        return VideoCodecStatus.OK
    }

    /**
     * Copies visibleHeight rows of visibleWidth bytes each. Source and target rows may be padded,
     * so each row starts at row * stride.
     */
    private fun copyPlane(
        source: ByteBuffer,
        sourceRowStride: Int,
        target: Image.Plane,
        visibleWidth: Int,
        visibleHeight: Int,
    ) {
        val dst = target.buffer
        val pixelStride = target.pixelStride
        val rowStride = target.rowStride
        for (row in 0 until visibleHeight) {
            val srcOffset = row * sourceRowStride
            val dstOffset = row * rowStride
            if (pixelStride == 1) {
                // duplicate() gives the row its own position and limit, leaving source untouched
                // for later rows.
                val sourceRow = source.duplicate()
                sourceRow.position(srcOffset)
                sourceRow.limit(srcOffset + visibleWidth)
                dst.position(dstOffset)
                dst.put(sourceRow)
            } else {
                // A pixelStride above 1 means U and V share an interleaved buffer. Absolute puts
                // write every other byte and don't move dst's position.
                for (column in 0 until visibleWidth) {
                    // Interleaved target plane: write pixel by pixel.
                    dst.put(
                        dstOffset + column * pixelStride,
                        source.get(srcOffset + column),
                    )
                }
            }
        }
    }

    @Volatile private var running = false
    private var drain: Thread? = null

    /** Drains encoded output on a dedicated thread and hands it to WebRTC. */
    private fun drainLoop(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        // The 10 ms dequeue timeout bounds how long a cleared running flag goes unnoticed.
        while (running) {
            val out =
                try { c.dequeueOutputBuffer(info, 10_000) }
                catch (_: Throwable) { running = false; -1 }
            // Negative results (try again, format change) are skipped. An exception means the
            // codec has failed: it clears running, which ends the loop.
            if (out < 0) continue

            val buf = c.getOutputBuffer(out)
            if (buf == null) {
                c.releaseOutputBuffer(out, false)
                continue
            }
            // Restrict the buffer to the valid payload before reading it.
            buf.position(info.offset)
            buf.limit(info.offset + info.size)

            // Codec config: keep the parameter sets for the next keyframe,
            // do not deliver them on their own.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                val b = ByteArray(info.size)
                buf.get(b)
                config = b
                c.releaseOutputBuffer(out, false)
                continue
            }

            val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
            val cfg = if (key) config else null   // parameter sets go only in front of keyframes

            // Copy out, since the codec buffer is released before delivery.
            val copy = ByteBuffer.allocateDirect(info.size + (cfg?.size ?: 0))
            if (cfg != null) copy.put(cfg)
            copy.put(buf)
            // Position back to 0, with the limit at the end of the data, so WebRTC reads the whole
            // frame.
            copy.rewind()

            // Release the buffer only after the copy; buf must not be read afterwards.
            c.releaseOutputBuffer(out, false)

            val image = EncodedImage.builder()
                .setBuffer(copy, null)
                .setEncodedWidth(width)
                .setEncodedHeight(height)
                .setCaptureTimeNs(info.presentationTimeUs * 1000)
                .setFrameType(if (key) EncodedImage.FrameType.VideoFrameKey else EncodedImage.FrameType.VideoFrameDelta)
                .createEncodedImage()
            callback?.onEncodedFrame(image, VideoEncoder.CodecSpecificInfoH264())
        }
    }

    override fun setRateAllocation(a: VideoEncoder.BitrateAllocation, framerate: Int): VideoCodecStatus {
        val sum = a.sum
        // Ignore changes of 5% or less to avoid needless codec updates.
        if (sum > 0 && kotlin.math.abs(sum - bitrate) > bitrate / 20) {
            bitrate = sum
            try {
                codec?.setParameters(Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, sum)
                })
            } catch (_: Throwable) { /* vendor may not support live updates */ }
        }
        return VideoCodecStatus.OK
    }

    override fun release(): VideoCodecStatus {
        running = false
        // Waits at most 200 ms for the drain thread to see running == false.
        drain?.join(200)
        drain = null
        // stop() may throw on a codec in a bad state; release() still runs.
        codec?.apply { try { stop() } catch (_: Throwable) {}; release() }
        codec = null
        config = null
        return VideoCodecStatus.OK
    }

    /**
     * QP thresholds (low 24, high 37) that WebRTC's quality scaling uses to lower or raise
     * resolution.
     */
    override fun getScalingSettings(): VideoEncoder.ScalingSettings = VideoEncoder.ScalingSettings(24, 37)
    override fun getImplementationName(): String = "VspH264CBR"
    override fun isHardwareEncoder(): Boolean = true
}
