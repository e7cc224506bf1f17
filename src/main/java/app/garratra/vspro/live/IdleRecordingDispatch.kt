/*
 * The two non-null outcomes idleRecordingDispatch can return.
 */
package app.garratra.vspro.live

internal enum class IdleRecordingDispatch { FOREGROUND, SERVICE }
