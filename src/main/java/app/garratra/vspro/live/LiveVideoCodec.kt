/*
 * Picks the first codec settings that both callbacks accept, falling back from h265 to h264 and
 * from the requested size to a variant capped at 1280x720 or 720x1280 and 4000 kbps.
 */
package app.garratra.vspro.live

object LiveVideoCodec {
    data class Settings(val codec: String, val width: Int, val height: Int, val kbps: Int, val fps: Int = 25) {
        fun diagnosticsJson(): String = "{\"width\":$width,\"height\":$height,\"fps\":$fps,\"codec\":\"$codec\"}"
    }

    fun prepare(
        requested: String,
        width: Int,
        height: Int,
        kbps: Int,
        supports: (Settings) -> Boolean,
        fps: Int = 25,
        prepare: (Settings) -> Boolean
    ): Settings? {
        require(fps in listOf(15, 24, 25, 30, 50))
        require(requested == "h264" || requested == "h265")
        val codecs = if (requested == "h265") listOf("h265", "h264") else listOf("h264")
        for (codec in codecs) {
            // Example: h265 at 1920x1080 and 6000 kbps also tries 1280x720 at 4000; distinct drops
            // the second candidate when the request already fits the caps.
            val candidates = listOf(
                Settings(codec, width, height, kbps, fps),
                if (height > width) Settings(codec, minOf(width, 720), minOf(height, 1280), minOf(kbps, 4000), fps)
                else Settings(codec, minOf(width, 1280), minOf(height, 720), minOf(kbps, 4000), fps)
            ).distinct()
            for (candidate in candidates) {
                // An exception from either callback counts as a rejection, so the next candidate
                // is tried.
                if (runCatching { supports(candidate) && prepare(candidate) }.getOrDefault(false)) {
                    return candidate
                }
            }
        }
        return null
    }
}
