package app.garratra.vspro.live

import org.json.JSONObject

/**
 * The native engine is on by default from SDK 28.
 */
fun defaultNativeEngineEnabled(sdk: Int): Boolean = sdk >= 28

/**
 * A saved choice overrides the SDK default either way.
 */
fun nativeEngineEnabled(saved: Boolean?, sdk: Int): Boolean = saved ?: defaultNativeEngineEnabled(sdk)

/** Changing native camera mode is allowed only while no media session is active. */
fun nativeEngineChangeAllowed(mediaActive: Boolean): Boolean = !mediaActive

/** Returns null unless fps is 25 or 50 and height is 720 or 1080. */
fun nativeEngineConfig(raw: JSONObject, savedEnabled: Boolean?, sdk: Int): NativeEngineConfig? {
    val fps = raw.optInt("fps", 25)
    val height = raw.optInt("height", 720)
    val portrait = raw.optBoolean("portrait", false)
    // Missing keys default to 25 fps and 720, so an empty object gives 1280x720 at 25 fps.
    if (fps !in setOf(25, 50) || height !in setOf(720, 1080)) return null
    val width = if (height == 1080) 1920 else 1280
    return NativeEngineConfig(
        enabled = nativeEngineEnabled(savedEnabled, sdk),
        width = if (portrait) height else width,
        height = if (portrait) width else height,
        fps = fps
    )
}

/** While live both rates follow the output fps; otherwise the thermal level lowers the rates and filters. */
fun nativeEngineCadence(live: Boolean, outputFps: Int, thermal: Int): NativeEngineCadence {
    // e.g. 60 becomes 50, and 0 becomes 1.
    val output = outputFps.coerceIn(1, 50)
    if (live) return NativeEngineCadence(output, output, true)
    // Thermal 2 lowers only the preview to 10. Thermal 3 also lowers the program to 10 and turns
    // filters off.
    val thermalShed = thermal >= 2
    val survival = thermal >= 3
    return NativeEngineCadence(if (thermalShed) 10 else 15, if (survival) 10 else 15, !survival)
}

/**
 * Converts CSS-pixel overlay geometry to physical pixels. Non-finite values, a non-positive density
 * and out-of-range sizes or positions yield null.
 */
fun nativeViewRect(raw: JSONObject, density: Float): NativeViewRect? {
    // A missing key becomes NaN, so the whole rect is rejected.
    val values = listOf("x", "y", "w", "h").map { raw.optDouble(it, Double.NaN) }
    if (values.any { it.isInfinite() || it.isNaN() }) return null
    if (density.isInfinite() || density.isNaN() || density <= 0f) return null
    val x = values[0] * density
    val y = values[1] * density
    val width = values[2] * density
    val height = values[3] * density
    // Limits apply to physical pixels after scaling.
    if (width <= 0.0 || height <= 0.0 || width > 8192.0 || height > 8192.0 ||
        x < -8192.0 || y < -8192.0 || x > 8192.0 || y > 8192.0) return null
    // toInt truncates, e.g. 10.5 at density 2.75 gives 28.875, which becomes 28.
    return NativeViewRect(x.toInt(), y.toInt(), width.toInt(), height.toInt())
}

/** Status payload with clamped thermal and draw counts and truncated text fields. */
fun nativeEngineStatus(
    supported: Boolean,
    enabled: Boolean,
    active: Boolean,
    config: NativeEngineConfig,
    thermal: Int,
    draws: Long,
    encoder: String,
    camera: String,
    error: String? = null
): JSONObject = JSONObject()
    .put("supported", supported).put("enabled", enabled).put("active", active)
    .put("width", config.width).put("height", config.height).put("fps", config.fps)
    .put("thermal", thermal.coerceIn(0, 6)).put("draws", draws.coerceAtLeast(0L))
    .put("encoder", encoder.take(40)).put("camera", camera.take(40))
    .put("error", error?.take(160) ?: JSONObject.NULL)
