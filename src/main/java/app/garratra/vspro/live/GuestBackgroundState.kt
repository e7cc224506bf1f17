/*
 * Builds the background notification text from four flags: a fixed idle line when not active,
 * otherwise what is being sent, then an optional return audio note and the stop hint.
 */
package app.garratra.vspro.live

data class GuestBackgroundState(
    val active: Boolean = false,
    val camera: Boolean = false,
    val microphone: Boolean = false,
    val returnAudio: Boolean = false
) {
    val notificationText: String
        get() {
            if (!active) {
                return "Cameras, sound and guests keep working in the background"
            }
            val parts = listOfNotNull(
                "camera".takeIf { camera },
                "microphone".takeIf { microphone }
            )
            // With only microphone set this gives "Sending microphone"; with neither camera nor
            // microphone it falls back to the return media line.
            val outbound = when {
                parts.isEmpty() -> "Return media active"
                else -> "Sending ${parts.joinToString(" + ")}"
            }
            return if (returnAudio) {
                "$outbound · return audio on · tap Stop to end"
            } else {
                "$outbound · tap Stop to end"
            }
        }
}
