package app.garratra.vspro.live

import java.nio.ByteBuffer

/**
 * NDI sender for title frames: `start` advertises a source, `frame` stages
 * RGBA pixels, and a dedicated thread sends the staged buffer; `stop` tears
 * it down.
 */
class NdiTitleSender {

    private val lock = Object()
    @Volatile private var running = false
    private var thread: Thread? = null
    private var buf: ByteBuffer? = null
    private var w = 0
    private var h = 0
    private var fresh = false

    fun available(): Boolean =
        NdiNative.loaded && runCatching { NdiNative.init() }.getOrDefault(false)

    /** @param name NDI source name to advertise. */
    fun start(name: String): Boolean {
        if (running) return true
        if (!available() || !NdiNative.sendStart(name)) return false
        running = true
        thread = Thread({ loop() }, "ndi-titles").apply {
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
        return true
    }

    /**
     * One frame: `[0..3)` width as 24-bit little-endian, `[4..7)` height,
     * `[8..8+w*h*4)` RGBA. Copies into the staging buffer and returns; the
     * NDI send happens on the loop thread.
     *
     * @return whether the frame was accepted (false = malformed / not running).
     */
    fun frame(data: ByteArray): Boolean {
        if (!running || data.size < 8) return false
        // Bytes 3 and 7 are not read.
        val nw = (data[0].toInt() and 0xFF) or
            ((data[1].toInt() and 0xFF) shl 8) or
            ((data[2].toInt() and 0xFF) shl 16)
        val nh = (data[4].toInt() and 0xFF) or
            ((data[5].toInt() and 0xFF) shl 8) or
            ((data[6].toInt() and 0xFF) shl 16)
        // Length invariant: header + RGBA. Bounds-check before trusting nw/nh.
        if (nw !in 16..3840 || nh !in 16..3840) return false
        // Long so the product cannot wrap before the exact length comparison.
        val need = nw.toLong() * nh * 4L
        if (data.size.toLong() != 8L + need) return false

        val pixels = nw * nh * 4
        synchronized(lock) {
            var b = buf
            // Reused and only grown, never shrunk.
            if (b == null || b.capacity() < pixels) {
                b = ByteBuffer.allocateDirect(pixels); buf = b
            }
            b.clear()
            b.put(data, 8, pixels)
            // Position 0, limit pixels, ready for sendVideo.
            b.flip()
            w = nw; h = nh; fresh = true
            lock.notifyAll()
        }
        return true
    }

    // Sends each new frame, and resends the last one after a 500 ms wait without a new one.
    private fun loop() {
        while (running) {
            synchronized(lock) {
                // Without a new frame it waits 500 ms and then resends the current buffer.
                if (!fresh) runCatching { lock.wait(500) }
                // stop() wakes the wait; returning here skips a send after stop.
                if (!running) return
                val b = buf
                // Sent while holding lock, so frame() cannot overwrite the buffer mid-send.
                if (b != null && w > 0) NdiNative.sendVideo(b, w, h)
                fresh = false
            }
        }
    }

    fun stop() {
        if (!running) return
        running = false
        // Wakes the loop so it exits without waiting out the 500 ms.
        synchronized(lock) { lock.notifyAll() }
        runCatching { thread?.join(1000) }
        thread = null
        runCatching { NdiNative.sendStop() }
        synchronized(lock) { buf = null; w = 0; h = 0 }
    }
}
