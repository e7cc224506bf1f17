package app.garratra.vspro.live

import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import org.webrtc.EglBase
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

/**
 * The "program-source" target: the compositor draws into this pbuffer (framebuffer 0), finish()
 * copies the picture into a free texture of a small pool and hands it to sink as a VideoFrame.
 * A texture comes back to the pool through releasedFrame(), once its frame is released.
 */
internal class NativeProgramTextureOutput(
    private val width: Int,
    private val height: Int,
    root: EglBase,
    private val sink: (VideoFrame) -> Unit,
    private val onReleased: () -> Unit,
) {
    val egl: EglBase = EglBase.create(root.eglBaseContext, NATIVE_GPU_CONFIG).apply { createPbufferSurface(width, height) }
    private val free = ArrayDeque<Int>()
    private val inFlight = ArrayDeque<Int>()
    private var textures = IntArray(0)
    // I420 conversion (for software encoders) runs on its own thread, in a context shared with root.
    private val yuvThread = HandlerThread("vsp-program-yuv").apply { start() }
    private val yuvHandler = Handler(yuvThread.looper)
    private var yuvEgl: EglBase? = null
    private val yuv = YuvConverter()
    private var released = false

    init {
        yuvHandler.post {
            yuvEgl = runCatching {
                EglBase.create(root.eglBaseContext, NATIVE_GPU_CONFIG).apply { createPbufferSurface(1, 1); makeCurrent() }
            }.getOrNull()
        }
    }

    /** Makes the pbuffer current; false while every pool texture is still held by a frame. */
    fun begin(): Boolean {
        if (released) return false
        egl.makeCurrent()
        if (textures.isEmpty()) {
            textures = IntArray(POOL)
            GLES20.glGenTextures(POOL, textures, 0)
            textures.forEach {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, it)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0,
                    GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
                free.addLast(it)
            }
        }
        return free.isNotEmpty()
    }

    /** Copies the drawn picture into a pool texture and hands it on as an RGB texture frame. */
    fun finish() {
        val texture = free.removeFirstOrNull() ?: return
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height)
        // The consumer samples the texture from another context.
        GLES20.glFinish()
        inFlight.addLast(texture)
        val buffer = TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, texture, Matrix(), yuvHandler, yuv, onReleased)
        val frame = VideoFrame(buffer, 0, System.nanoTime())
        try { sink(frame) } finally { frame.release() }
    }

    /** The oldest frame handed on was released: its texture is free again. */
    fun releasedFrame() {
        inFlight.removeFirstOrNull()?.let { if (!released) free.addLast(it) }
    }

    /** Ends a failed pass; nothing is handed on. */
    fun abort() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    fun release() {
        if (released) return
        released = true
        runCatching {
            egl.makeCurrent()
            if (textures.isNotEmpty()) GLES20.glDeleteTextures(textures.size, textures, 0)
        }
        free.clear()
        yuvHandler.post { yuv.release(); yuvEgl?.release(); yuvEgl = null }
        yuvThread.quitSafely()
        egl.release()
    }

    private companion object { const val POOL = 3 }
}
