/*
 * Holds preview and program frame rates and whether filters run.
 */
package app.garratra.vspro.live

data class NativeEngineCadence(val previewFps: Int, val programFps: Int, val filters: Boolean)
