/*
 * Groups a filter's weight, detail and team arrays with a cap and a LUT flag.
 */
package app.garratra.vspro.live

data class NativeFilterStack(
    val weights: FloatArray,
    val details: FloatArray,
    val team: FloatArray,
    val cap: Int,
    val hasLut: Boolean,
) {
    val active: Boolean get() = weights.any { it > 0f }
    /**
     * Weights needs 19 entries here.
     */
    val animated: Boolean get() = weights[6] > 0f || weights[7] > 0f || weights[17] > 0f || weights[18] > 0f
}
