/*
 * Applies per-target colour filter stacks to video frames and to the composed program output on
 * the GL thread. drawFrame scales a frame down into the input offscreen texture. It then restores
 * the caller's framebuffer and lets NativeFilterShader draw the filtered, cover-cropped result
 * into the target's rect. beginProgram and finishProgram must be called as a pair around program
 * drawing. The first redirects rendering into the program texture and saves the caller's
 * framebuffer and viewport; the second grades that texture into graded, runs the overlay callback
 * and draws the result back. Stacks keyed by -1 belong to the program output and other keys to
 * single targets; LUT textures are cached per key.
 */
package app.garratra.vspro.live

import android.graphics.Matrix
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer

class NativeFilterPipeline {
    private val input = NativeRenderTexture()
    private val program = NativeRenderTexture()
    private val graded = NativeRenderTexture()
    private var filterShader: NativeFilterShader? = null
    private var titleShader: NativeTitleShader? = null
    private var stacks: Map<Int, NativeFilterStack> = emptyMap()
    /**
     * Fallback stack whose weight and detail arrays are all zero, used for the program pass when
     * no -1 stack is configured or the program filter is off. With every weight at zero, each
     * shader effect mixes back to the input colour.
     */
    private val identity = NativeFilterStack(FloatArray(NATIVE_FILTER_COUNT), FloatArray(NATIVE_FILTER_COUNT), floatArrayOf(0.08f, 0.30f, 0.95f), 1920, false)
    private val luts = mutableMapOf<Int, NativeLut>()
    private val lutTextures = mutableMapOf<Int, Int>()
    /**
     * Keys whose LUT was replaced through lut() and still needs uploading; lutTexture removes a
     * key once its upload is done.
     */
    private val lutDirty = mutableSetOf<Int>()
    /**
     * True from a successful beginProgram until the next finishProgram. It makes a second
     * beginProgram return false, and while it is false finishProgram does nothing.
     */
    private var programBound = false
    private var programFilterActive = false
    private var savedFramebuffer = 0
    private val savedViewport = IntArray(4)
    /**
     * Set by the first failure to build either shader. From then on shader() and title() both
     * return null, and release does not clear it.
     */
    private var failed = false

    val animated: Boolean get() = stacks.values.any { it.animated }
    /**
     * Replaces the whole map, so targets missing from next lose their filtering; cached LUTs are
     * kept.
     */
    fun configure(next: Map<Int, NativeFilterStack>) { stacks = next }
    /**
     * Only records the LUT and makes no GL calls itself; the upload waits for the next lutTexture
     * call for this key.
     */
    fun lut(target: Int, lut: NativeLut) { luts[target] = lut; lutDirty.add(target) }
    fun active(target: Int, allowed: Boolean) = allowed && stacks[target]?.active == true
    /**
     * Builds the filter shader on first use; any throwable from compiling or linking sets failed.
     */
    private fun shader() = if (failed) null else try { filterShader ?: NativeFilterShader().also { filterShader = it } } catch (_: Throwable) { failed = true; null }
    private fun title() = if (failed) null else try { titleShader ?: NativeTitleShader().also { titleShader = it } } catch (_: Throwable) { failed = true; null }

    /**
     * Returns the texture id and LUT for target, or 0 and null when none is set; in that case
     * lutSize stays 1 and the shader skips grading. A texture is generated the first time and
     * uploaded again whenever the key is dirty. The LUT is laid out as size blue slices side by
     * side, so a size of 33 gives a 1089 by 33 RGB image, matching the lookup in the shader's
     * at().
     */
    private fun lutTexture(target: Int): Pair<Int, NativeLut?> {
        val lut = luts[target] ?: return 0 to null
        if (target in lutDirty || lutTextures[target] == null) {
            val texture = IntArray(1)
            if (lutTextures[target] == null) {
                GLES20.glGenTextures(1, texture, 0)
                lutTextures[target] = texture[0]
            }
            val id = lutTextures[target] ?: 0
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // RGB rows take 3 bytes per texel, so a 1089-wide row is 3267 bytes, not a multiple of
            // 4; an alignment of 1 keeps GL from expecting padding at the end of each row.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
            val data = ByteBuffer.allocateDirect(lut.pixels.size).order(ByteOrder.nativeOrder()).put(lut.pixels)
            data.rewind()
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, lut.size * lut.size, lut.size, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, data)
            lutDirty.remove(target)
        }
        return (lutTextures[target] ?: 0) to lut
    }

    fun drawFrame(
        frame: VideoFrame, target: Int, rect: NativeSceneRect, outputWidth: Int, outputHeight: Int, allowed: Boolean,
        frameDrawer: VideoFrameDrawer, drawer: GlRectDrawer
    ): Boolean {
        // Returns false without touching GL state when the target has no stack, is not allowed or
        // inactive, or the shader can't be built.
        val stack = stacks[target] ?: return false
        if (!allowed || !stack.active) return false
        val shader = shader() ?: return false
        // Saves the caller's framebuffer, viewport and blend flag, because rendering into input
        // rebinds them and the filtered draw must land in the caller's target.
        val oldBuffer = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldBuffer, 0)
        val oldViewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldViewport, 0)
        val oldBlend = GLES20.glIsEnabled(GLES20.GL_BLEND)
        return try {
            val sourceWidth = frame.rotatedWidth
            val sourceHeight = frame.rotatedHeight
            // Scales down so the width does not exceed the stack's cap and never scales up. A
            // 1920x1080 frame with a cap of 960 gives scale 0.5 and a 960x540 input. The floor of
            // 2 covers tiny or zero results.
            val processScale = minOf(1.0, stack.cap.toDouble() / sourceWidth)
            input.ensure((sourceWidth * processScale).toInt().coerceAtLeast(2), (sourceHeight * processScale).toInt().coerceAtLeast(2))
            input.bind()
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            frameDrawer.drawFrame(frame, drawer, Matrix(), 0, 0, input.width, input.height)
            // Restores the caller's target before shader.draw, which sets only its own viewport
            // and draws into whatever framebuffer is bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldBuffer[0])
            GLES20.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3])
            if (oldBlend) GLES20.glEnable(GLES20.GL_BLEND)
            val crop = DualLayout.cover(
                sourceWidth, sourceHeight,
                (rect.width * outputWidth).toInt(), (rect.height * outputHeight).toInt()
            )
            // The input texture is already upright, so the cover scales of the rotated size apply
            // to its axes as they are.
            val uvScaleX = crop[0].toFloat()
            val uvScaleY = crop[1].toFloat()
            val (lutId, lut) = lutTexture(target)
            // The crop array holds uvScale and then uvOffset. (1 - scale) / 2 centres the sampled
            // window: a scale of 0.75 gives an offset of 0.125, so the vertex shader's mapping
            // yields UVs from 0.125 to 0.875.
            shader.draw(
                input.texture, lutId, lut, stack,
                sourceWidth, sourceHeight, rect, outputWidth, outputHeight,
                floatArrayOf(uvScaleX, uvScaleY, (1f - uvScaleX) / 2f, (1f - uvScaleY) / 2f),
                System.nanoTime()
            )
            true
        } catch (_: Throwable) {
            // A failure anywhere restores the saved framebuffer, viewport and blend flag and
            // returns false instead of throwing.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldBuffer[0])
            GLES20.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3])
            if (oldBlend) GLES20.glEnable(GLES20.GL_BLEND)
            false
        }
    }

    /**
     * Starts capturing program drawing into the program texture. It returns false and leaves GL
     * state unchanged when neither force nor an active -1 filter asks for capture, when a capture
     * is already running, or when the filter is wanted but the shader can't be built. With force,
     * capture runs with the identity stack, so finishProgram still runs the overlay and draws the
     * result.
     */
    fun beginProgram(width: Int, height: Int, allowed: Boolean, force: Boolean = false): Boolean {
        val stack = stacks[-1] ?: identity
        programFilterActive = allowed && stack.active
        if ((!force && !programFilterActive) || programBound || (programFilterActive && shader() == null)) return false
        return try {
            val buffer = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, buffer, 0)
            savedFramebuffer = buffer[0]
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
            program.ensure(width, height)
            program.bind()
            programBound = true
            true
        } catch (_: Throwable) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer)
            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
            false
        }
    }

    /**
     * Ends a capture started by beginProgram and does nothing otherwise. With an active filter,
     * the program texture is graded into graded at the capped size. overlay then draws onto the
     * current texture with alpha blending and receives its width and height, and the result is
     * drawn into rect of the caller's framebuffer. Any failure falls back to drawing the ungraded
     * program texture.
     */
    fun finishProgram(rect: NativeSceneRect, outputWidth: Int, outputHeight: Int, overlay: (Int, Int) -> Unit) {
        if (!programBound) return
        val stack = if (programFilterActive) stacks[-1] ?: identity else identity
        // Fallback that draws the program texture as it stands. If even that throws, the flags are
        // cleared here, because the rethrow skips the reset at the end.
        fun drawProgramTexture() {
            try {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer)
                GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
                title()?.draw(program.texture, rect, outputWidth, outputHeight, false)
            } catch (error: Throwable) {
                programBound = false
                programFilterActive = false
                throw error
            }
        }
        var primaryPathFailed = false
        try {
            // When the filter is off, program is still the framebuffer bound by beginProgram, so
            // overlay draws straight into it.
            val result = if (programFilterActive) {
                val shader = shader() ?: error("Native Program filter unavailable")
                val cap = stack.cap.toDouble()
                val processScale = minOf(1.0, cap / program.width)
                graded.ensure((program.width * processScale).toInt().coerceAtLeast(2), (program.height * processScale).toInt().coerceAtLeast(2))
                graded.bind()
                GLES20.glDisable(GLES20.GL_BLEND)
                val (lutId, lut) = lutTexture(-1)
                // A full rect and a crop of 1, 1, 0, 0 sample the whole program texture into the
                // whole graded texture.
                shader.draw(
                    program.texture, lutId, lut, stack, program.width, program.height,
                    NativeSceneRect(0.0, 0.0, 1.0, 1.0), graded.width, graded.height,
                    floatArrayOf(1f, 1f, 0f, 0f), System.nanoTime()
                )
                graded
            } else program
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            overlay(result.width, result.height)
            // Blending is turned off before the final draw, so the caller's framebuffer ends with
            // blending disabled whatever its state was before.
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer)
            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
            title()?.draw(result.texture, rect, outputWidth, outputHeight, false)
        } catch (_: Throwable) {
            primaryPathFailed = true
        }
        if (primaryPathFailed) drawProgramTexture()
        programBound = false
        programFilterActive = false
    }

    /**
     * Draws texture with flipY over a viewport of width by height in the current framebuffer;
     * returns false only when the title shader can't be built.
     */
    fun drawTitle(texture: Int, width: Int, height: Int): Boolean {
        val drawer = title() ?: return false
        drawer.draw(texture, NativeSceneRect(0.0, 0.0, 1.0, 1.0), width, height, true)
        return true
    }

    /**
     * Deletes every GL object held here and clears cached LUTs and stacks, so configure and lut
     * must be called again before filtering resumes; the shaders are rebuilt lazily on next use.
     */
    fun release() {
        input.release(); program.release(); graded.release()
        lutTextures.values.forEach { GLES20.glDeleteTextures(1, intArrayOf(it), 0) }
        lutTextures.clear(); luts.clear(); lutDirty.clear()
        filterShader?.release(); filterShader = null; titleShader?.release(); titleShader = null
        stacks = emptyMap(); programBound = false
    }
}
