/*
 * Parses a JSON scene description into a validated NativeScene and computes the compositing
 * geometry for it. Rectangles are left, top, width and height as fractions of the output, as
 * nativeContainRect builds them. nativeSceneRects yields one rectangle per source for the scene's
 * layout and orientation. nativeContainRect fits a source aspect inside an output, and
 * nativeTransitionProgress turns elapsed time into a 0..1 fraction.
 */
package app.garratra.vspro.live

import org.json.JSONObject
import kotlin.math.min

fun nativeScene(raw: JSONObject): NativeScene? {
    val layout = raw.optString("layout", "single")
    // An unknown layout rejects the whole scene.
    if (layout !in setOf("single", "pip", "side", "quad", "guests")) return null
    val sources = raw.optJSONArray("sources")
    val ids =
        buildList {
            for (i in 0 until (sources?.length() ?: 0)) {
                val index = sources!!.optInt(i, -1)
                // Non-integers (optInt gives -1), values outside 0..4 and duplicates are skipped,
                // and order is kept. For example [2, 2, 7, 0] gives [2, 0].
                if (index in 0..4 && index !in this) add(index)
            }
        }
    if (ids.isEmpty()) return null
    val pip = raw.optJSONObject("pip")
    // Sources are capped at 1 for single, 2 for pip and side, and 4 otherwise.
    return NativeScene(
        layout = layout,
        sources = ids.take(if (layout == "single") 1 else if (layout == "pip" || layout == "side") 2 else 4),
        portrait = raw.optBoolean("portrait", false),
        pipX = pip?.nativeSceneUnit("x", 0.68) ?: raw.nativeSceneUnit("pipX", 0.68),
        pipY = pip?.nativeSceneUnit("y", 0.66) ?: raw.nativeSceneUnit("pipY", 0.66),
    )
}

private fun JSONObject.nativeSceneUnit(name: String, fallback: Double): Double {
    val value = optDouble(name, fallback)
    // Missing or non-numeric values give the fallback, and NaN or infinite values are replaced.
    // For example 1.4 is clamped to 1.0.
    return if (value.isInfinite() || value.isNaN()) fallback else value.coerceIn(0.0, 1.0)
}

fun nativeSceneRects(scene: NativeScene) =
    when (scene.layout) {
        "pip" -> {
            // The inset is a square of side s, and its position is clamped to stay inside. For
            // example pipX 0.9 with s 0.29 gives 0.71.
            val s = if (scene.portrait) 0.30 else 0.29
            listOf(
                NativeSceneRect(0.0, 0.0, 1.0, 1.0),
                NativeSceneRect(
                    scene.pipX.coerceAtMost(1.0 - s),
                    scene.pipY.coerceAtMost(1.0 - s),
                    s,
                    s,
                ),
            ).take(scene.sources.size)
        }
        "side" ->
            if (scene.portrait) {
                // Stacked rows with 0.16 margins top and bottom and a 0.0471875 gap between them.
                // The second row ends at 0.84.
                listOf(
                    NativeSceneRect(0.0, 0.16, 1.0, 0.31640625),
                    NativeSceneRect(0.0, 0.52359375, 1.0, 0.31640625),
                ).take(scene.sources.size)
            } else {
                // Two halves side by side, vertically centered from 0.25 to 0.75.
                listOf(
                    NativeSceneRect(0.0, 0.25, 0.5, 0.5),
                    NativeSceneRect(0.5, 0.25, 0.5, 0.5),
                ).take(scene.sources.size)
            }
        "quad", "guests" ->
            List(scene.sources.size) { index ->
                if (scene.portrait) {
                    // Two columns, with rows 0.168203125 apart. Index 3 gives x 0.5, y 0.5 and
                    // height 0.158203125, leaving a 0.01 gap.
                    NativeSceneRect(index % 2 * 0.5, 0.331796875 + index / 2 * 0.168203125, 0.5, 0.158203125)
                } else {
                    // A 2x2 grid of quarters, where index 2 gives (0, 0.5).
                    NativeSceneRect(index % 2 * 0.5, index / 2 * 0.5, 0.5, 0.5)
                }
            }
        else -> listOf(NativeSceneRect(0.0, 0.0, 1.0, 1.0))
    }

fun nativeContainRect(
    sourceWidth: Int,
    sourceHeight: Int,
    outputWidth: Int,
    outputHeight: Int,
): NativeSceneRect {
    if (sourceWidth <= 0 || sourceHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
        // Invalid sizes use the whole frame.
        return NativeSceneRect(0.0, 0.0, 1.0, 1.0)
    }
    // For example, 1920x1080 into 1080x1920 gives scale 0.5625, width 1.0 and height 0.31640625,
    // so the rect is (0, 0.341796875, 1, 0.31640625).
    val scale = min(outputWidth / sourceWidth.toDouble(), outputHeight / sourceHeight.toDouble())
    val width = sourceWidth * scale / outputWidth.toDouble()
    val height = sourceHeight * scale / outputHeight.toDouble()
    return NativeSceneRect((1.0 - width) / 2.0, (1.0 - height) / 2.0, width, height)
}

fun nativeTransitionProgress(
    kind: String,
    startedNs: Long,
    durationMs: Int,
    nowNs: Long,
): Double {
    // A cut, an invalid duration or an invalid start completes the transition at once.
    if (kind == "cut" || durationMs <= 0 || startedNs < 0) return 1.0
    // For example, 250,000,000 ns into a 500 ms transition gives 0.5. A clock reading before the
    // start gives 0.
    return ((nowNs - startedNs).coerceAtLeast(0L) / (durationMs * 1_000_000.0)).coerceIn(0.0, 1.0)
}
