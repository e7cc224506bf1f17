package app.garratra.vspro.live

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer

/** Texture matrix that fills a width × height rect with the frame, cover-cropped about its centre. */
internal fun nativeCoverMatrix(frame: VideoFrame, width: Int, height: Int): Matrix {
    val scale = DualLayout.cover(
        frame.rotatedWidth, frame.rotatedHeight, width, height,
    )
    // VideoFrameDrawer applies this matrix before the frame rotation, in the upright picture, so
    // the cover scales of the rotated size are used as they are.
    val scaleX = scale[0].toFloat()
    val scaleY = scale[1].toFloat()
    val matrix = Matrix()
    // Scaling is about the texture centre (0.5, 0.5), so the frame is cropped evenly on both
    // sides.
    matrix.preTranslate(0.5f, 0.5f)
    matrix.preScale(scaleX, scaleY)
    matrix.preTranslate(-0.5f, -0.5f)
    return matrix
}

// Owns every native GPU target kept in the same OpenGL ES context as camera frames.
internal class NativeGlCompositor(private val root: EglBase) {
    private val drawer = GlRectDrawer()
    private val frameDrawer = VideoFrameDrawer()
    private val filters = NativeFilterPipeline()
    private val targets = linkedMapOf<String, NativeRenderTarget>()
    private val slots = linkedMapOf<Int, NativeFrameSlot>()
    private val programFrame = NativeFrameSlot()
    private val lastDraws = linkedMapOf<String, Long>()
    private var scene: NativeScene? = null
    private var previous: NativeScene? = null
    private var transition = "cut"
    private var transitionMs = 300
    private var transitionStarted = -1L
    private var dirty = true
    private var live = false
    private var outputFps = 25
    private var thermal = 0
    private var masterWidth = 1280
    private var masterHeight = 720
    private var ndi: NativeNdiReadback? = null
    private var title: NativeTitleLayer? = null
    private var titleTexture = 0
    private var titleDirty = true
    private var webFallback = false
    var draws = 0L
        private set
    var ndiReadbacks = 0L
        private set

    fun offer(slot: Int, frame: VideoFrame) {
        // Only slots 0 to 4 are kept. Other frames are released at once.
        if (slot !in 0 until 5) {
            frame.release()
            return
        }
        slots.getOrPut(slot) { NativeFrameSlot() }.offer(frame)
        dirty = true
    }

    fun clearSlot(slot: Int) {
        slots.remove(slot)?.clear()
        lastDraws.remove("camera:$slot")
        dirty = true
    }

    fun programFallback(active: Boolean) {
        webFallback = active
        dirty = true
    }

    fun offerProgram(frame: VideoFrame) {
        programFrame.offer(frame)
        dirty = true
    }

    fun clearProgram() {
        programFrame.clear()
        dirty = true
    }

    internal fun filters(next: Map<Int, NativeFilterStack>) {
        filters.configure(next)
        dirty = true
    }

    internal fun lut(target: Int, lut: NativeLut) {
        filters.lut(target, lut)
        dirty = true
    }

    fun attach(key: String, surface: Any): Boolean {
        // Keys over 32 characters and keys already attached are rejected.
        if (key.length > 32 || key in targets) return false
        val egl = EglBase.create(root.eglBaseContext, NATIVE_GPU_CONFIG)
        return runCatching {
            when (surface) {
                is Surface -> egl.createSurface(surface)
                is SurfaceTexture -> egl.createSurface(surface)
                else -> throw IllegalArgumentException("Unsupported native surface")
            }
            egl.makeCurrent()
            GLES20.glDisable(GLES20.GL_DITHER)
            egl.detachCurrent()
            targets[key] = NativeRenderTarget(egl)
            dirty = true
            true
        }.getOrElse {
            runCatching { egl.release() }
            false
        }
    }

    fun detach(key: String) {
        targets.remove(key)?.release()
        dirty = true
    }

    internal fun attachProgramOutput(output: NativeProgramTextureOutput) {
        // Any earlier program-source target is released before the new one replaces it.
        targets.remove("program-source")?.release()
        targets["program-source"] = NativeRenderTarget(output.egl, output)
        dirty = true
    }

    fun scene(next: NativeScene, kind: String, durationMs: Int) {
        // A transition starts only when the scene changes and one was already set. The first scene
        // appears at once.
        if (scene != next) {
            val current = scene
            if (current != null) {
                previous = current
                transition = kind
                // Duration is clamped to 0–1500 ms.
                transitionMs = durationMs.coerceIn(0, 1500)
                transitionStarted = System.nanoTime()
            }
        }
        scene = next
        dirty = true
    }

    fun format(width: Int, height: Int) {
        masterWidth = width
        masterHeight = height
        dirty = true
    }

    fun cadence(isLive: Boolean, fps: Int, thermalStatus: Int) {
        // Only a changed value forces a redraw.
        if (live != isLive || outputFps != fps || thermal != thermalStatus) dirty = true
        live = isLive
        outputFps = fps
        thermal = thermalStatus
    }

    fun outputCadence(base: NativeEngineCadence): NativeEngineCadence {
        val output = ndi ?: return base
        return nativeNdiCadence(base, true, output.rateN, output.rateD)
    }

    fun titles(layer: NativeTitleLayer) {
        title = layer
        titleDirty = true
        dirty = true
    }

    fun clearTitles() {
        title = null
        titleDirty = true
        dirty = true
    }

    fun configureNdi(
        active: Boolean,
        width: Int,
        height: Int,
        rateN: Int,
        rateD: Int,
        sink: ((ByteBuffer, Int, Int) -> Unit)?,
    ) {
        // Inactive or invalid settings tear down the NDI readback and its target.
        if (!active || sink == null || !nativeNdiSettingsValid(width, height, rateN, rateD)) {
            if (ndi != null || "ndi" in targets) {
                ndi = null
                detach("ndi")
            }
            return
        }
        // For an unchanged format only the sink is swapped, and the pbuffer is kept.
        if (ndi?.width == width &&
            ndi?.height == height &&
            ndi?.rateN == rateN &&
            ndi?.rateD == rateD
        ) {
            ndi?.sink = sink
            return
        }
        detach("ndi")
        val egl = EglBase.create(root.eglBaseContext, NATIVE_GPU_CONFIG)
        val ready = runCatching {
            egl.createPbufferSurface(width, height)
            egl.makeCurrent()
            egl.detachCurrent()
            targets["ndi"] = NativeRenderTarget(egl)
            ndi = NativeNdiReadback(width, height, rateN, rateD, sink)
            dirty = true
            true
        }.getOrDefault(false)
        // If setup fails, the EGL context is released and NDI stays off.
        if (!ready) {
            runCatching { egl.release() }
            ndi = null
        }
    }

    fun render(nowNs: Long = System.nanoTime()) {
        val current = scene ?: return
        val progress = nativeTransitionProgress(
            transition, transitionStarted, transitionMs, nowNs,
        )
        val transitioning = progress < 1.0
        if (transitioning) dirty = true
        val activeCadence = nativeEngineCadence(live, outputFps, thermal)
        val cadence = outputCadence(activeCadence)
        val filtersAnimated = cadence.filters && filters.animated
        val programOutput = live && "program-source" in targets
        // Drawing is skipped only when nothing changed and no NDI output, animated filters or live
        // program output needs a fresh frame each pass.
        if (!dirty && ndi == null && !filtersAnimated && !programOutput) return
        // Each slot is snapshotted once, so every target in this pass shows the same frames. The
        // finally block releases each snapshot once.
        val frames = slots.mapValues { (_, slot) -> slot.snapshot() }
        val web = if (webFallback) programFrame.snapshot() else null
        // Set when a target is throttled or fails to draw, so that it is drawn on a later pass.
        var skipped = false
        try {
            // The loop walks a copy of the targets, so targets added or removed meanwhile are only
            // seen on the next render.
            for ((key, target) in targets.toMap()) {
                // NDI is paced by its own rational rate and skips the fps throttle below.
                if (key == "ndi" && !ndiDue(nowNs)) continue
                // Camera targets use the preview rate, and all other targets use the program rate.
                val fps = if (key.startsWith("camera:")) activeCadence.previewFps else
                    activeCadence.programFps
                // Other targets are throttled by interval. At 25 fps a target is redrawn only once
                // 40,000,000 ns have passed since its last successful draw.
                if (key != "ndi" && nowNs - (lastDraws[key] ?: 0L) <
                    1_000_000_000L / fps
                ) { skipped = true; continue }
                if (drawTarget(
                        key, target, current, progress, frames, web,
                        cadence.filters,
                    )
                ) {
                    lastDraws[key] = nowNs
                    draws += 1L
                    if (key == "ndi") readNdi(nowNs)
                } else skipped = true
            }
            // While a transition runs or filters animate, or a target was skipped, the next render
            // stays dirty.
            dirty = transitioning || filtersAnimated || skipped
            // Once progress reaches 1, the outgoing scene is dropped and later passes draw only
            // the current one.
            if (progress >= 1.0) previous = null
        } finally {
            frames.values.forEach { it?.release() }
            web?.release()
        }
    }

    private fun drawTarget(
        key: String,
        target: NativeRenderTarget,
        current: NativeScene,
        progress: Double,
        frames: Map<Int, VideoFrame?>,
        webFrame: VideoFrame?,
        filtersAllowed: Boolean,
    ): Boolean {
        val egl = target.egl
        val output = target.output
        // A program output that refuses begin() is skipped for this pass. Only targets without an
        // output are made current here.
        if (output != null && !output.begin()) return false
        return runCatching {
            if (output == null) egl.makeCurrent()
            val width = egl.surfaceWidth()
            val height = egl.surfaceHeight()
            // A surface of zero size yields no draw.
            if (width <= 0 || height <= 0) {
                output?.abort()
                return@runCatching false
            }
            // The context is shared with other drawers, so framebuffer, viewport, scissor and
            // blend state are reset before each target.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glViewport(0, 0, width, height)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // NDI gets a rect with the master aspect inside its surface. Other targets fill their
            // whole surface.
            val viewport = if (key == "ndi") nativeContainRect(
                masterWidth, masterHeight, width, height,
            ) else NativeSceneRect(0.0, 0.0, 1.0, 1.0)
            when {
                key.startsWith("camera:") -> {
                    // A key suffix that isn't a number maps to -1, which has no frame, so only the
                    // cleared black shows.
                    val slot = key.removePrefix("camera:").toIntOrNull() ?: -1
                    frames[slot]?.let {
                        drawCamera(
                            slot, it, NativeSceneRect(0.0, 0.0, 1.0, 1.0), width,
                            height, filtersAllowed,
                        )
                    }
                }
                // When the program fallback is active, its frame replaces the scene composite
                // inside the viewport.
                webFrame != null -> {
                    val matrix = Matrix()
                    frameDrawer.drawFrame(
                        webFrame, drawer, matrix,
                        (viewport.x * width).toInt(), (viewport.y * height).toInt(),
                        (viewport.width * width).toInt(), (viewport.height * height).toInt(),
                    )
                }
                else -> {
                    // NDI is composed at master size, while other targets use their own surface
                    // size.
                    val renderWidth = if (key == "ndi") masterWidth else width
                    val renderHeight = if (key == "ndi") masterHeight else height
                    val virtual = filters.beginProgram(
                        renderWidth, renderHeight, filtersAllowed,
                        key == "ndi" && (width != masterWidth || height != masterHeight),
                    )
                    if (virtual) {
                        GLES20.glClearColor(0f, 0f, 0f, 1f)
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    }
                    val old = previous
                    // The outgoing scene is drawn first with no shift, so the current scene is
                    // blended, scissored or slid over it.
                    if (old != null && progress < 1.0) {
                        drawScene(
                            old, frames, renderWidth, renderHeight, 0.0,
                            filtersAllowed,
                        )
                    }
                    GLES20.glEnable(GLES20.GL_BLEND)
                    if (transition == "fade" && old != null) {
                        // The fade uses constant alpha = progress. At progress 0.25 the new scene
                        // is 25% over the old one.
                        GLES20.glBlendColor(0f, 0f, 0f, progress.toFloat())
                        GLES20.glBlendFunc(
                            GLES20.GL_CONSTANT_ALPHA,
                            GLES20.GL_ONE_MINUS_CONSTANT_ALPHA,
                        )
                    } else GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO)
                    if (transition == "wipe" && old != null) {
                        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
                        // The wipe reveals the new scene from the left. At a render width of 1280
                        // and progress 0.5, the left 640 px show it.
                        GLES20.glScissor(0, 0, (renderWidth * progress).toInt(), renderHeight)
                    }
                    drawScene(
                        current, frames, renderWidth, renderHeight,
                        if (transition == "slide" && old != null) 1.0 - progress else 0.0,
                        filtersAllowed,
                    )
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
                    GLES20.glDisable(GLES20.GL_BLEND)
                    // In the virtual path the filter pipeline composites into the viewport and
                    // calls back to draw titles.
                    if (virtual) {
                        filters.finishProgram(
                            viewport, width, height,
                        ) { w: Int, h: Int -> drawTitles(w, h) }
                    } else {
                        // Titles are alpha-blended over the finished program.
                        GLES20.glEnable(GLES20.GL_BLEND)
                        GLES20.glBlendFunc(
                            GLES20.GL_SRC_ALPHA,
                            GLES20.GL_ONE_MINUS_SRC_ALPHA,
                        )
                        drawTitles(width, height)
                        GLES20.glDisable(GLES20.GL_BLEND)
                    }
                }
            }
            if (output == null) egl.swapBuffers() else output.finish()
            true
        }.getOrElse {
            // Any failure aborts the output and returns false, so lastDraws and draws stay
            // unchanged and the target is retried.
            output?.abort()
            false
        }
    }

    private fun drawScene(
        value: NativeScene,
        frames: Map<Int, VideoFrame?>,
        width: Int,
        height: Int,
        shift: Double,
        filtersAllowed: Boolean,
    ) {
        nativeSceneRects(value).forEachIndexed { index, rect ->
            val slot = value.sources.getOrNull(index) ?: return@forEachIndexed
            val frame = frames[slot] ?: return@forEachIndexed
            drawCamera(
                slot, frame, NativeSceneRect(rect.x + shift, rect.y, rect.width, rect.height),
                width, height, filtersAllowed,
            )
        }
    }

    private fun drawCamera(
        slot: Int?,
        frame: VideoFrame,
        rect: NativeSceneRect,
        width: Int,
        height: Int,
        filtersAllowed: Boolean,
    ) {
        val x = (rect.x * width).toInt()
        val y = (rect.y * height).toInt()
        val rectWidth = (rect.width * width).toInt()
        val rectHeight = (rect.height * height).toInt()
        // A rect that rounds to zero pixels draws nothing.
        if (rectWidth <= 0 || rectHeight <= 0) return
        // The filter pipeline draws the frame itself when it handles this slot.
        if (slot != null && filters.drawFrame(
                frame, slot, rect, width, height, filtersAllowed, frameDrawer, drawer,
            )
        ) return
        frameDrawer.drawFrame(frame, drawer, nativeCoverMatrix(frame, rectWidth, rectHeight), x, y, rectWidth, rectHeight)
    }

    private fun drawTitles(width: Int, height: Int) {
        val layer = title ?: return
        // The title texture is created once, on the first title draw.
        if (titleTexture == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            titleTexture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, titleTexture)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
        }
        // Title pixels are uploaded only after titles() or clearTitles() marked them changed.
        if (titleDirty) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, titleTexture)
            val pixels = ByteBuffer.allocateDirect(layer.pixels.size)
                .order(ByteOrder.nativeOrder())
                .put(layer.pixels)
            // The buffer is rewound after put(), so GL reads from the start.
            pixels.rewind()
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, layer.width, layer.height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels,
            )
            titleDirty = false
        }
        if (!filters.drawTitle(titleTexture, width, height)) {
            drawer.drawRgb(
                titleTexture, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(
                    Matrix(),
                ),
                layer.width, layer.height, 0, 0, width, height,
            )
        }
    }

    /**
     * With no NDI configured, this is never due.
     */
    private fun ndiDue(nowNs: Long): Boolean =
        ndi?.let { nativeNdiDue(nowNs, it.lastNs, it.rateN, it.rateD) } ?: false

    private fun readNdi(nowNs: Long) {
        val output = ndi ?: return
        // The same buffer is refilled on each readback. The position is reset before reading and
        // rewound before the sink sees it.
        output.pixels.clear()
        GLES20.glReadPixels(
            0, 0, output.width, output.height, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, output.pixels,
        )
        output.pixels.rewind()
        output.lastNs = nowNs
        ndiReadbacks += 1L
        output.sink(output.pixels, output.width, output.height)
    }

    fun release() {
        ndi = null
        // A throwaway 1x1 pbuffer context on the shared root gives a current context for deleting
        // GL objects. Its errors are ignored.
        val egl = EglBase.create(root.eglBaseContext, NATIVE_GPU_CONFIG)
        runCatching {
            egl.createPbufferSurface(1, 1)
            egl.makeCurrent()
            filters.release()
            if (titleTexture != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(titleTexture), 0)
            }
            frameDrawer.release()
            drawer.release()
        }
        runCatching { egl.release() }
        targets.values.forEach { it.release() }
        targets.clear()
        slots.values.forEach { it.clear() }
        slots.clear()
        programFrame.clear()
        titleTexture = 0
    }
}
