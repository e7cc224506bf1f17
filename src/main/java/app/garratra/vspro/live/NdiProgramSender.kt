/*
 * Runs an NDI program source on its own thread: offer stores each frame flipped vertically in the
 * pending buffer, and the loop swaps it with sending under the lock and passes it to the native
 * sender. Once a second the loop reads the receiver count and sets the camera engine's readback,
 * with offer as the callback.
 */
package app.garratra.vspro.live

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Publishes rendered program frames as an NDI program source.
 *  Frame readback is enabled according to the current receiver count. */
class NdiProgramSender {
    /**
     * Guards pending, sending and fresh; the loop waits on it while offer and stop wake it.
     */
    private val lock = Object()
    private var running = false
    private var thread: Thread? = null
    private var width = 0; private var height = 0; private var rateN = 25; private var rateD = 1
    private var pending: ByteBuffer? = null
    private var sending: ByteBuffer? = null
    private var fresh = false
    /** Number of NDI receivers connected to the program source. */
    @Volatile var connections = 0; private set

    fun configure(name: String, w: Int, h: Int, n: Int, d: Int): Boolean {
        if (!nativeNdiSettingsValid(w, h, n, d)) return false
        // The same settings while running keep the source as it is; any change restarts it through
        // stop.
        if (running && width==w && height==h && rateN==n && rateD==d) return true
        stop()
        if (!NdiNative.loaded || !runCatching { NdiNative.init() }.getOrDefault(false)) return false
        val finalName = name.take(120).ifBlank { "VSP Streamer Program" }
        if (!NdiNative.programStart(finalName)) return false
        width = w; height = h; rateN = n; rateD = d; running = true
        thread = Thread({ loop() }, "ndi-program").apply { priority = Thread.NORM_PRIORITY + 1; start() }
        return true
    }

    /**
     * Frames of another size are dropped, as are inputs under w*4*h bytes; 1920x1080 needs
     * 8,294,400.
     */
    internal fun offer(input: ByteBuffer, w: Int, h: Int) {
        if (!running || w != width || h != height) return
        val row = w * 4
        if (input.capacity() < row * h) return
        synchronized(lock) {
            val dst = pending?.takeIf { it.capacity() >= row * h }
                ?: ByteBuffer.allocateDirect(row * h).order(ByteOrder.nativeOrder()).also { pending = it }
            // The duplicate keeps the caller's position and limit unchanged.
            val src = input.duplicate().also { it.clear() }
            val tmp = ByteArray(row)
            // Copy rows in reverse order to flip the frame vertically.
            for (y in 0 until h) {
                src.position(y * row)
                src.get(tmp)
                // With h = 1080, source row 0 lands at row 1079.
                dst.position((h - 1 - y) * row)
                dst.put(tmp)
            }
            dst.rewind(); fresh = true; lock.notifyAll()
        }
    }

    private fun loop() {
        var lastPoll = 0L
        while (running) {
            val now = System.nanoTime()
            if (now - lastPoll >= 1_000_000_000L) {
                connections = NdiNative.programConnections()
                val wanted = nativeNdiReadbackActive(true, connections)
                NativeCameraEngine.current?.configureNdi(wanted, width, height, rateN, rateD) { p, pw, ph -> offer(p, pw, ph) }
                lastPoll = now
            }
            val frame = synchronized(lock) {
                // The 100 ms bound keeps the poll and the running check going when no frames
                // arrive.
                if (!fresh) runCatching { lock.wait(100) }
                if (!running) return
                // The filled buffer becomes sending and the old one goes back to offer, so offer
                // never writes into the buffer being sent.
                if (fresh) pending?.let { p -> pending = sending; sending = p; fresh = false; p } else null
            } ?: continue
            NdiNative.programVideo(frame, width, height, rateN, rateD)
        }
    }

    fun stop() {
        // Even when idle, readback is switched off in the engine.
        if (!running) { NativeCameraEngine.current?.configureNdi(false, 2, 2, 25, 1, null); return }
        running = false
        connections = 0
        NativeCameraEngine.current?.configureNdi(false, width, height, rateN, rateD, null)
        synchronized(lock) { lock.notifyAll() }
        runCatching { thread?.join(1000) }
        thread = null
        NdiNative.programStop()
        synchronized(lock) { pending = null; sending = null; fresh = false }
    }
}
