/*
 * Pure NDI helpers that raise program cadence while active, validate output size and rate, pace
 * frames by a rational rate and gate readback on connections.
 */
package app.garratra.vspro.live

// While NDI is active, raise the program frame rate to at least the requested
// NDI rate (capped at 60 fps).
fun nativeNdiCadence(base: NativeEngineCadence, active: Boolean, rateN: Int, rateD: Int): NativeEngineCadence {
    if (!active || rateN <= 0 || rateD <= 0) return base
    // Rounds up, so 30000/1001 (29.97) asks for 30 fps.
    val requested = kotlin.math.ceil(rateN.toDouble() / rateD.toDouble()).toInt().coerceIn(1, 60)
    return base.copy(programFps = maxOf(base.programFps, requested), filters = true)
}

fun nativeNdiSettingsValid(width: Int, height: Int, rateN: Int, rateD: Int): Boolean {
    val fps = if (rateD > 0) rateN.toDouble() / rateD.toDouble() else 0.0
    // Dimensions must be even and within 2..1920, so 1921 fails.
    return width in 2..1920 && height in 2..1920 && (width and 1) == 0 && (height and 1) == 0 && rateN > 0 && rateD > 0 && fps in 1.0..60.0
}

/**
 * Due once one frame interval passes, so 30/1 needs 33,333,333 ns.
 */
fun nativeNdiDue(nowNs: Long, lastNs: Long, rateN: Int, rateD: Int): Boolean =
    rateN > 0 && rateD > 0 && nowNs - lastNs >= rateD * 1_000_000_000.0 / rateN

fun nativeNdiReadbackActive(enabled: Boolean, connections: Int): Boolean = enabled && connections > 0
