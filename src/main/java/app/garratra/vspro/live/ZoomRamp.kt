package app.garratra.vspro.live

/**
 * A bang-bang ramp toward a target: it accelerates toward the target and
 * brakes so it arrives with zero velocity; crossing the target stops it dead,
 * and a dead zone snaps near-converged values onto the target.
 *
 * Zoom ramps in log-space (scale changes feel uniform); pan is linear.
 * Motion is time-bounded but not rate-identical: a displacement shorter than
 * the acceleration-plus-braking distance peaks below the maximum speed.
 */
class ZoomRamp {
    /**
     * Time for a rest-to-rest move across the whole span.
     */
    var fullMs = 1500.0      // full-range ramp duration in ms
    var z = 1.0
    var zTarget = 1.0
    var cx = 0.5; var cxTarget = 0.5
    var cy = 0.5; var cyTarget = 0.5
    private var zv = 0.0    // log-scale velocity (1/s)
    private var cxv = 0.0   // pan velocity (1/s)
    private var cyv = 0.0

    fun moving(): Boolean =
        zv != 0.0 || cxv != 0.0 || cyv != 0.0 ||
        z != zTarget || cx != cxTarget || cy != cyTarget

    /** Advance one frame. Returns true once converged (z/cx/cy == targets). */
    fun step(dtMs: Double, min: Double, max: Double): Boolean {
        // Clamp targets to the allowed range first.
        zTarget = zTarget.coerceIn(min, max)
        cxTarget = cxTarget.coerceIn(0.0, 1.0); cyTarget = cyTarget.coerceIn(0.0, 1.0)
        // z: log-space (multiplicative scale feels uniform across the range).
        val (nlz, nzv) = axis(kotlin.math.ln(z), zv, kotlin.math.ln(zTarget),
                              dtMs, maxOf(kotlin.math.ln(max / min), 0.001),
                              kotlin.math.ln(min), kotlin.math.ln(max))
        // Assign the exact target on arrival so exp(ln(x)) rounding can't leave z != zTarget.
        z = if (nlz == kotlin.math.ln(zTarget)) zTarget else kotlin.math.exp(nlz).coerceIn(min, max)
        zv = nzv
        // cx / cy: linear 0..1 pan.
        val (nx, nxv) = axis(cx, cxv, cxTarget, dtMs, 1.0, 0.0, 1.0)
        cx = nx; cxv = nxv
        val (ny, nyv) = axis(cy, cyv, cyTarget, dtMs, 1.0, 0.0, 1.0)
        cy = ny; cyv = nyv
        return !moving()
    }

    /** Bang-bang ramp, time-bounded to [fullMs] over a [span] range. */
    private fun axis(pos: Double, v: Double, tgt: Double, dtMs: Double,
                     span: Double, lo: Double, hi: Double): DoubleArray {
        val T = fullMs / 1000.0
        val dt = dtMs / 1000.0
        // Half the time accelerating, half braking, covers span in exactly T. For span 1 and T 1.5
        // s: accel 1.78/s², vmax 1.33/s.
        val accel = 4.0 * span / (T * T)
        val vmax = 2.0 * span / T
        val d = tgt - pos
        // The dead zone is 1e-4 of span, e.g. 0.0001 of the pan range.
        if (kotlin.math.abs(d) < span * 1e-4 && kotlin.math.abs(v) <= accel * dt) {
            return doubleArrayOf(tgt, 0.0)     // dead zone: snap, no asymptotic creep
        }
        val s = kotlin.math.sign(d)
        // The stop distance is v² / (2 * accel); brake once it reaches the remaining gap.
        val dv = if ((v == 0.0 || kotlin.math.sign(v) == s) &&
                     v * v / (2.0 * accel) >= kotlin.math.abs(d)) -kotlin.math.sign(v) * accel
                 else s * accel                // brake if the stop distance >= gap, else accelerate
        var nv = (v + dv * dt).coerceIn(-vmax, vmax)
        // Braking that would overshoot zero stops instead of reversing within one step.
        if (v != 0.0 && kotlin.math.sign(nv) != kotlin.math.sign(v) && kotlin.math.sign(v) == s) {
            nv = 0.0                           // no V-notch through zero (reversal)
        }
        var np = pos + nv * dt
        // Reaching or crossing the target this step lands exactly on it with zero velocity.
        if ((tgt - np) * s <= 0.0) { np = tgt; nv = 0.0 }   // arrive + zero velocity on crossing
        // Convergence: never leave a near-zero residual/velocity that asymptotes.
        if (nv == 0.0 && np != tgt && kotlin.math.abs(tgt - np) < span * 1e-4) np = tgt
        return doubleArrayOf(np.coerceIn(lo, hi), nv)
    }
}
