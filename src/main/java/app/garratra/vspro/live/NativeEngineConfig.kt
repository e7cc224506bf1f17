/*
 * Holds whether the native engine is on, plus output width, height and fps.
 */
package app.garratra.vspro.live

data class NativeEngineConfig(val enabled: Boolean, val width: Int, val height: Int, val fps: Int)
