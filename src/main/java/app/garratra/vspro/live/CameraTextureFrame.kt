/*
 * Re-orients a WebRTC texture camera frame by rewriting its buffer's texture transform and tagging
 * it with the rotation from CameraFrameGeometry.shape.
 */
package app.garratra.vspro.live

import android.graphics.Matrix
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

/** Correct an Android texture at the buffer layer through its transform matrix. */
object CameraTextureFrame {
    fun orient(frame: VideoFrame, sensor: Int, display: Int, front: Boolean): VideoFrame {
        val buffer = frame.buffer as TextureBufferImpl
        val shaped = CameraFrameGeometry.shape(buffer.width, buffer.height, sensor, display, front)
        // Pre-calls compose in reverse: coordinates are centred, rotated by minus the sensor
        // angle, mirrored for front cameras, then moved back.
        val matrix = Matrix().apply {
            preTranslate(.5f, .5f)
            if (front) preScale(-1f, 1f)
            preRotate(-sensor.toFloat())
            preTranslate(-.5f, -.5f)
        }
        val transformed = buffer.applyTransformMatrix(matrix, shaped.width, shaped.height)
        return VideoFrame(transformed, shaped.rotation, frame.timestampNs)
    }
}
