/*
 * Carries a LUT's size, float min and max arrays, and raw pixel bytes.
 */
package app.garratra.vspro.live

data class NativeLut(
    val size: Int,
    val min: FloatArray,
    val max: FloatArray,
    val pixels: ByteArray,
)
