/*
 * Holds one GL texture and the framebuffer that renders into it, so a frame can be drawn offscreen
 * and then handed on as a texture. ensure creates both objects lazily and reallocates storage when
 * the size changes, bind selects them as the draw target, and release deletes both and returns to
 * the unallocated state, from which ensure starts afresh.
 */
package app.garratra.vspro.live

import android.opengl.GLES20

/** An offscreen RGBA texture with its framebuffer. Every call needs the GL context current. */
class NativeRenderTexture {
    var texture = 0
        private set
    private var framebuffer = 0
    var width = 0
        private set
    var height = 0
        private set

    /** Allocates on first use and again whenever the size changes. */
    fun ensure(width: Int, height: Int) {
        // Returns early only when both objects exist at the same size, so ensure(1280, 720) twice
        // allocates once.
        if (texture != 0 && framebuffer != 0 && width == this.width && height == this.height) return
        val ids = IntArray(1)
        // Texture parameters are set once at creation; later calls only reallocate storage.
        if (texture == 0) {
            GLES20.glGenTextures(1, ids, 0)
            texture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        if (framebuffer == 0) {
            GLES20.glGenFramebuffers(1, ids, 0)
            framebuffer = ids[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // A null pixel pointer allocates storage without uploading, so contents are undefined
        // until drawn.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
        )
        // Leaves this framebuffer bound, so callers must bind the target they want afterwards.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0,
        )
        this.width = width
        this.height = height
    }

    /** Makes this texture the draw target, with a viewport of its size. */
    fun bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glViewport(0, 0, width, height)
    }

    fun release() {
        if (framebuffer != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        // Zero marks each object as absent, so a later ensure recreates them.
        framebuffer = 0; texture = 0; width = 0; height = 0
    }
}
