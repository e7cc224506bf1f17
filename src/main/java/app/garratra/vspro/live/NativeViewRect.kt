package app.garratra.vspro.live

/** Pixel rectangle given by its position and size. */
data class NativeViewRect(val x: Int, val y: Int, val width: Int, val height: Int)
