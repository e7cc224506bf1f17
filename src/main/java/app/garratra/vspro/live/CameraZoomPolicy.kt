package app.garratra.vspro.live

import kotlin.math.abs
import kotlin.math.roundToInt

/** Zoom crop and display-to-sensor coordinate helpers. */
object CameraZoomPolicy {
    /** True only for a finite request inside [1, max]. */
    fun valid(value: Double, max: Double): Boolean =
        !value.isInfinite() && !value.isNaN() && value >= 1.0 && value <= max

    /** The centered region covering 1/zoom of the frame. */
    fun crop(width: Int, height: Int, zoom: Double): IntArray {
        // A zoom below 1 counts as 1, and the side never drops under 1 px. Width 1920 at zoom 2
        // gives 960 at offset 480.
        val w = (width / zoom.coerceAtLeast(1.0)).roundToInt().coerceIn(1, width)
        val h = (height / zoom.coerceAtLeast(1.0)).roundToInt().coerceIn(1, height)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    /** Centered at the given fraction of the frame, clamped legally. */
    fun cropAt(width: Int, height: Int, zoom: Double, cx: Double, cy: Double): IntArray {
        val c = crop(width, height, zoom)
        // The window slides to stay inside the frame. Width 1000, zoom 2, cx 0.9: 900-250=650,
        // clamped to 500.
        val x = (cx.coerceIn(0.0, 1.0) * width - c[2] / 2.0).roundToInt()
            .coerceIn(0, width - c[2])
        val y = (cy.coerceIn(0.0, 1.0) * height - c[3] / 2.0).roundToInt()
            .coerceIn(0, height - c[3])
        return intArrayOf(x, y, c[2], c[3])
    }

    /** Display point to sensor fraction under the fixed screen↔sensor mapping. */
    fun toSensor(x: Double, y: Double, rotation: Int): DoubleArray =
        when (((rotation % 360) + 360) % 360) {
            90 -> doubleArrayOf(y, 1.0 - x)
            180 -> doubleArrayOf(1.0 - x, 1.0 - y)
            270 -> doubleArrayOf(1.0 - y, x)
            else -> doubleArrayOf(x, y)
        }

    /** Nearest quarter turn, but prev is kept while the angle stays within 65° of it. */
    fun snap(deg: Int, prev: Int): Int {
        val d = ((deg % 360) + 360) % 360
        // Wrapped difference in [-180, 180), so 350 vs 0 is 10. A negative prev means none. With
        // prev 90: 140 keeps 90, 160 snaps to 180.
        if (prev >= 0 && abs((((d - prev + 540) % 360) - 180)) < 65) return prev
        // The %4 folds 315..359 onto 0 instead of 360.
        return ((d + 45) / 90 % 4) * 90
    }
}
