/*
 * Checks whether the device can encode the given live settings. h264 is assumed to be supported,
 * and any other codec needs an HEVC encoder that meets the settings.
 */
package app.garratra.vspro.live

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

object LiveEncoderSupport {
    fun supports(settings: LiveVideoCodec.Settings): Boolean = settings.codec == "h264" ||
        runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                codec.isEncoder &&
                    codec.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, true) } &&
                    supportsHevc(codec, settings)
            }
        }.getOrDefault(false)

    private fun supportsHevc(
        codec: MediaCodecInfo,
        settings: LiveVideoCodec.Settings
    ) = runCatching {
        val capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC)
        val video = capabilities.videoCapabilities
        // The encoder must accept surface input, the width, height and fps, and the bitrate in
        // bits per second, so 8000 kbps is checked as 8000000.
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in capabilities.colorFormats &&
            video.areSizeAndRateSupported(settings.width, settings.height, settings.fps.toDouble()) &&
            settings.kbps * 1000 in video.bitrateRange
    }.getOrDefault(false)
}
