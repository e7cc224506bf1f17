package app.garratra.vspro.live

/** Capture buffer shape from the raw sensor plane and device quarter turn. */
object CameraFrameGeometry {
    data class Shape(val width: Int, val height: Int, val rotation: Int) {
        val displayWidth: Int get() = if (rotation % 180 == 0) width else height
        val displayHeight: Int get() = if (rotation % 180 == 0) height else width
    }

    /** Combines the sensor and display quarter turns into the frame rotation. */
    fun shape(width: Int, height: Int, sensor: Int, display: Int, front: Boolean): Shape {
        require(width > 0 && height > 0)
        require(sensor in setOf(0, 90, 180, 270) && display in setOf(0, 90, 180, 270))
        // Front adds the display turn, back subtracts it, and the +360 keeps it non-negative.
        // Back, sensor 90, display 270: (90-270+360)%360 = 180.
        return Shape(width, height, (sensor + if (front) display else -display + 360) % 360)
    }
}
