// Stand-in for MediaPipe's face landmarker (not served by any registry here): only the members the app calls.
// No model is read: it finds regions of skin-coloured pixels and reports each as landmarks on its box.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class FaceLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val blendshapes: List<List<Category>>?,
) {
    fun faceLandmarks() = landmarks
    fun faceBlendshapes(): Optional<List<List<Category>>> = Optional.ofNullable(blendshapes)
}

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
    @Volatile private var closed = false

    class FaceLandmarkerOptions internal constructor(
        internal val baseOptions: BaseOptions?, internal val runningMode: RunningMode,
        internal val numFaces: Int, internal val outputFaceBlendshapes: Boolean,
    ) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numFaces = 1
            private var blendshapes = false
            fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }
            fun setRunningMode(mode: RunningMode) = apply { runningMode = mode }
            fun setNumFaces(count: Int) = apply { numFaces = count }
            fun setOutputFaceBlendshapes(output: Boolean) = apply { blendshapes = output }
            fun build() = FaceLandmarkerOptions(baseOptions, runningMode, numFaces, blendshapes)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    /**
     * Unlike MediaPipe, which runs a face model and needs increasing timestamps, this stub ignores
     * timestampMs and reports skin-coloured regions, each as five points on its box instead of the
     * 478-point face mesh.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long): FaceLandmarkerResult {
        check(!closed) { "FaceLandmarker is closed" }
        check(options.runningMode == RunningMode.VIDEO) { "Not in video mode" }
        val bmp = image.bitmap
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        // Skin cells on a coarse grid, grouped into 4-connected regions, largest first.
        val cell = maxOf(1, maxOf(w, h) / 32)
        val cw = (w + cell - 1) / cell; val ch = (h + cell - 1) / cell
        val skin = BooleanArray(cw * ch) { i ->
            val cx = i % cw; val cy = i / cw
            var hits = 0; var all = 0
            for (y in cy * cell until minOf(h, cy * cell + cell)) for (x in cx * cell until minOf(w, cx * cell + cell)) {
                all++; if (isSkin(px[y * w + x])) hits++
            }
            hits * 2 > all
        }
        val seen = BooleanArray(skin.size)
        val regions = ArrayList<IntArray>() // minX, minY, maxX, maxY, cells (grid units)
        for (start in skin.indices) {
            if (!skin[start] || seen[start]) continue
            val box = intArrayOf(cw, ch, -1, -1, 0)
            val queue = ArrayDeque(listOf(start)); seen[start] = true
            while (queue.isNotEmpty()) {
                val i = queue.removeFirst(); val x = i % cw; val y = i / cw
                box[0] = minOf(box[0], x); box[1] = minOf(box[1], y); box[2] = maxOf(box[2], x); box[3] = maxOf(box[3], y); box[4]++
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    val n = ny * cw + nx
                    if (nx in 0 until cw && ny in 0 until ch && skin[n] && !seen[n]) { seen[n] = true; queue.add(n) }
                }
            }
            if (box[4] >= 2) regions.add(box)
        }
        val faces = regions.sortedByDescending { it[4] }.take(options.numFaces)
        val landmarks = faces.map { b ->
            val l = b[0] * cell.toFloat() / w; val t = b[1] * cell.toFloat() / h
            val r = minOf(1f, (b[2] + 1) * cell.toFloat() / w); val bt = minOf(1f, (b[3] + 1) * cell.toFloat() / h)
            listOf(NormalizedLandmark(l, t), NormalizedLandmark(r, t), NormalizedLandmark((l + r) / 2, (t + bt) / 2),
                NormalizedLandmark(l, bt), NormalizedLandmark(r, bt))
        }
        val shapes = if (!options.outputFaceBlendshapes) null else faces.map { b ->
            var dark = 0; var all = 0
            for (y in b[1] * cell until minOf(h, (b[3] + 1) * cell)) for (x in b[0] * cell until minOf(w, (b[2] + 1) * cell)) {
                all++
                val c = px[y * w + x]
                if (((c shr 16 and 0xFF) * 3 + (c shr 8 and 0xFF) * 6 + (c and 0xFF)) / 10 < 60) dark++
            }
            // One jawOpen score, the share of dark pixels in the box, where MediaPipe gives 52
            // blendshape scores.
            listOf(Category("jawOpen", if (all == 0) 0f else dark.toFloat() / all))
        }
        return FaceLandmarkerResult(landmarks, shapes)
    }

    override fun close() { closed = true }

    private fun isSkin(c: Int): Boolean {
        val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val b = c and 0xFF
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - minOf(g, b) > 15
    }

    companion object {
        /**
         * Context and model path are ignored; MediaPipe loads the model here.
         */
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}
