/*
 * Builds shared EGL config attributes for OpenGL ES 3 with alpha, pbuffers and recording.
 */
package app.garratra.vspro.live

import org.webrtc.EglBase

val NATIVE_GPU_CONFIG: IntArray = EglBase.configBuilder()
    .setOpenGlesVersion(3)
    .setHasAlphaChannel(true)
    .setSupportsPixelBuffer(true)
    .setIsRecordable(true)
    .createConfigAttributes()
