package app.garratra.vspro.live

import android.content.pm.ActivityInfo

/**
 * Requested activity orientation while a Studio Link session is active: sensor-driven
 * landscape for "landscape", free sensor rotation otherwise. Returns null when inactive.
 */
fun studioLinkRequestedOrientation(active: Boolean, orientation: String): Int? {
    if (!active) return null
    // Portrait is not locked: it, auto and any unknown value all get free sensor rotation.
    return when (orientation) {
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        "portrait", "auto" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
}
