/*
 * Pure helpers that turn flags and an SDK level into idle power decisions.
 */
package app.garratra.vspro.live

internal fun nativeIdlePowerState(
    foreground: Boolean,
    live: Boolean,
    recording: Boolean,
    guest: Boolean
) = NativeIdlePowerState(
    foreground || live || recording || guest,
    live || recording,
    live,
    recording,
    guest
)

internal fun idleRecordingDispatch(
    recording: Boolean,
    foreground: Boolean,
    sdk: Int,
    running: Boolean
) = when {
    // Foreground recording gives FOREGROUND from API 26 on, and SERVICE at API 25. Without
    // foreground recording, only running gives SERVICE; otherwise the result is null.
    recording && foreground -> if (sdk >= android.os.Build.VERSION_CODES.O) {
        IdleRecordingDispatch.FOREGROUND
    } else {
        IdleRecordingDispatch.SERVICE
    }
    running -> IdleRecordingDispatch.SERVICE
    else -> null
}

/**
 * A pause counts only if its token still matches and the renderer is inactive.
 */
internal fun idlePauseIsCurrent(request: Long, current: Long, rendererActive: Boolean) =
    request == current && !rendererActive
