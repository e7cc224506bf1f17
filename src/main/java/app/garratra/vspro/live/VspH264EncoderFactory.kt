/*
 * Offers WebRTC a single H.264 codec entry and builds a new VspH264Encoder whenever the requested
 * codec name matches H264, ignoring case.
 */
package app.garratra.vspro.live

import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

/**
 * Advertises exactly one codec, H.264, served by [VspH264Encoder].
 */
class VspH264EncoderFactory : VideoEncoderFactory {
    private val codec = VideoCodecInfo(
        /* name = */ "H264",
        /* parameters = */ mapOf(
            "level-asymmetry-allowed" to "1",
            "packetization-mode" to "1",
            "profile-level-id" to "42e01f",    // Constrained Baseline, level 3.1
        ),
    )

    /**
     * Any other codec name yields null, so this factory never builds an encoder for it.
     */
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? =
        if (info.name.equals("H264", ignoreCase = true)) VspH264Encoder() else null

    override fun getSupportedCodecs(): Array<VideoCodecInfo> = arrayOf(codec)
}
