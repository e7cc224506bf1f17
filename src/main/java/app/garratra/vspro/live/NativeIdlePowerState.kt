/*
 * Snapshot of five booleans: renderer activity, screen state and three service flags.
 */
package app.garratra.vspro.live

data class NativeIdlePowerState(
    val rendererActive: Boolean,
    val screenOn: Boolean,
    val liveService: Boolean,
    val recordingService: Boolean,
    val guestService: Boolean,
)
