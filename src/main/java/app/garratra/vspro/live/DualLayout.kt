package app.garratra.vspro.live

import kotlin.math.min

/**
 * Pure geometry of the dual pip (two cameras). Everything here is deterministic and
 * free of CameraX/GL.
 */
internal object DualLayout {
    /** Output framebuffer: 16:9 or 9:16 depending on the orientation. */
    fun output(portrait: Boolean): IntArray =
        if (portrait) intArrayOf(720, 1280) else intArrayOf(1280, 720)

    /**
     * Viewports in GL pixels: {x, y, w, h} (origin bottom-left).
     * split = two equal halves; pip = full back + front in a corner,
     * pipScale of the width in size, with a margin of 4% of the short side.
     */
    fun viewports(
        layout: String,
        portrait: Boolean,
        w: Int,
        h: Int,
        corner: String,
        pipScale: Double,
    ): Array<IntArray> {
        if (layout == "split") {
            // portrait: back above / front below; landscape: back left / front right
            return if (portrait) {
                // With an odd height the top (back) viewport gets the extra row. For example,
                // h=721 gives half=360 and back h=361.
                val half = h / 2
                arrayOf(intArrayOf(0, half, w, h - half), intArrayOf(0, 0, w, half))
            } else {
                val half = w / 2
                arrayOf(intArrayOf(0, 0, half, h), intArrayOf(half, 0, w - half, h))
            }
        }
        // pip: front 16:9 (9:16 in portrait)
        val scale = pipScale.coerceIn(0.2, 0.45)
        val pw = (w * scale).toInt()
        // Example: landscape 1280x720 with scale 0.3 gives pw=384 and ph=216. Portrait 720x1280
        // with 0.45 gives pw=324 and ph=576, which is capped at h/2.
        val ph = ((pw * (if (portrait) 16 / 9.0 else 9 / 16.0)).toInt()).coerceAtMost(h / 2)
        val margin = (min(w, h) * 0.04).toInt()
        // A corner not ending in "left" is placed right, and one not starting with "bottom" is
        // placed top.
        val left = if (corner.endsWith("left")) margin else w - pw - margin
        val top = if (corner.startsWith("bottom")) margin else h - ph - margin
        return arrayOf(intArrayOf(0, 0, w, h), intArrayOf(left, top, pw, ph))
    }

    /** Cover+crop scale: {sx, sy} to paint src filling dst without distortion. */
    fun cover(srcW: Int, srcH: Int, dstW: Int, dstH: Int): DoubleArray {
        val sa = srcW.toDouble() / srcH
        val da = dstW.toDouble() / dstH
        // Example: 1920x1080 into 720x1280 gives sa≈1.778 and da=0.5625, so {0.316, 1.0}. Only one
        // axis is cropped.
        return if (sa > da) doubleArrayOf(da / sa, 1.0) else doubleArrayOf(1.0, sa / da)
    }

    /** Valid layout/corner. */
    fun validLayout(v: String) = v == "split" || v == "pip"
    fun validCorner(v: String) = v in setOf("top-left", "top-right", "bottom-left", "bottom-right")
}
