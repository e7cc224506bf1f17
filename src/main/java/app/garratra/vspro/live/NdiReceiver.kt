/*
 * Receives NDI video and audio from the native layer on background threads and hands them to a web
 * page. connect() makes sure the native library is initialised, opens this slot's connection and
 * starts the capture threads. videoLoop publishes each new frame under vLock with a rising
 * sequence number, and audioLoop appends timed sample chunks under aLock. frame() and audio() take
 * the last X-Seq the caller saw and return only newer data. disconnect() stops the threads, clears
 * both buffers and releases the multicast lock.
 */
package app.garratra.vspro.live

import android.content.Context
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * NDI receive engine for one player slot (idx). Video frames and audio chunks
 * are buffered here and pulled by the page through frame()/audio(); the
 * control calls (sources/connect/disconnect/status/setIps) are exposed to JS.
 * Only instance 0 runs an audio thread.
 */
class NdiReceiver(ctx: Context, private val idx: Int = 0) {

    private val app = ctx.applicationContext
    private val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val mcast = (app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .createMulticastLock("vsp-ndi").apply { setReferenceCounted(false) }
    /**
     * Becomes true after the first successful native init and is never reset, so later start()
     * calls skip init.
     */
    private var ok = false

    // Video state (guarded by vLock): latest frame, its sequence number and metadata.
    private val vLock = Object()
    private var frame: ByteArray? = null
    /**
     * Rises by one per published frame and is not reset on disconnect, so a poller's last X-Seq
     * stays comparable.
     */
    private var seq = 0L
    private var info = IntArray(6) // w,h,stride,fourcc,rateN,rateD

    // Audio delta stream (guarded by aLock).
    private val aLock = Object()
    private var aSeq = 0L
    /**
     * Each entry pairs its aSeq number with interleaved samples, two floats per frame, and the
     * deque holds at most 25 entries.
     */
    private val chunks = ArrayDeque<Pair<Long, FloatArray>>()

    @Volatile private var running = false
    @Volatile private var low = false
    @Volatile private var source = ""
    private var threads: List<Thread> = emptyList()

    // Diagnostics reported by status().
    @Volatile private var fps = 0
    @Volatile private var copyMs = 0f

    /**
     * Initializes the native library at most once per instance; the stored extra addresses are
     * applied right after a successful init. The multicast lock is taken on every call, because
     * disconnect() releases it.
     */
    private fun start(): Boolean {
        if (!ok && NdiNative.loaded) {
            ok = NdiNative.init()
            if (ok) NdiNative.setExtraIps(ips)
        }
        if (ok && !mcast.isHeld) mcast.acquire()
        return ok
    }

    // Extra addresses handed to the native source finder.
    private var ips: String = ""

    // ── Availability & discovery ───────────────────────────────────────────
    @JavascriptInterface
    fun available(): Boolean = NdiNative.loaded

    @JavascriptInterface
    fun sources(): String {
        if (!start()) return "[]"
        val arr = JSONArray()
        // The native list is newline-separated; blank lines are dropped and each remaining name
        // becomes one JSON string.
        NdiNative.sources().split("\n").filter { it.isNotBlank() }.forEach { arr.put(it) }
        return arr.toString()
    }

    @JavascriptInterface
    fun setIps(list: String) {
        ips = list.trim()
        // Before init the value is only stored, and start() applies it once init succeeds.
        if (ok) NdiNative.setExtraIps(ips)
    }

    // ── Connection control ─────────────────────────────────────────────────
    @JavascriptInterface
    fun connect(name: String, light: Boolean) {
        if (!start()) return
        // These are stored before the native connect, so status() reports the requested name and
        // mode even if that call fails.
        source = name
        low = light
        if (!NdiNative.connect(idx, name, light)) return
        // Threads start only once; a connect while they run just switches the native connection
        // for the same slot.
        if (!running) {
            running = true
            val v = Thread({ videoLoop() }, "vsp-ndi-video$idx").apply { priority = Thread.MAX_PRIORITY - 1 }
            // Only instance 0 runs an audio thread; other instances are video-only.
            threads = if (idx == 0) {
                val a = Thread({ audioLoop() }, "vsp-ndi-audio").apply { priority = Thread.MAX_PRIORITY - 1 }
                listOf(v, a)
            } else listOf(v)
            threads.forEach { it.start() }
        }
    }

    @JavascriptInterface
    fun disconnect() {
        source = ""
        running = false
        // The loops see running as false and exit at their next check; each join waits at most 300
        // ms before the native connection is closed.
        threads.forEach { it.join(300) }
        threads = emptyList()
        NdiNative.disconnect(idx)
        // This wakes any frame() call waiting on vLock; because frame is now null, that call
        // answers 204.
        synchronized(vLock) { frame = null; vLock.notifyAll() }
        synchronized(aLock) { chunks.clear() }
        fps = 0
        runCatching { if (mcast.isHeld) mcast.release() }
    }

    @JavascriptInterface
    fun status(): String = synchronized(vLock) {
        JSONObject()
            .put("ndi", ok)
            .put("source", source)
            .put("low", low)
            .put("w", info[0]).put("h", info[1]).put("fps", fps)
            .put("copyMs", copyMs).put("rateN", info[4]).put("rateD", info[5])
            .toString()
    }

    // ── Capture loops ──────────────────────────────────────────────────────
    private fun videoLoop() {
        // The buffer starts sized for 1920x1080 at 4 bytes per pixel (8,294,400 bytes); a -1
        // result swaps in one for 4096x2160 (35,389,440 bytes).
        var buf = ByteBuffer.allocateDirect(1920 * 1080 * 4)
        val meta = IntArray(6)
        var lastStat = System.nanoTime()
        var n = 0
        var copySum = 0L
        while (running) {
            val t0 = System.nanoTime()
            val r = NdiNative.video(idx, buf, meta)
            // -1: buffer too small, retry with a larger one.
            if (r == -1) { buf = ByteBuffer.allocateDirect(4096 * 2160 * 4); continue }
            if (r > 0) {
                val f = ByteArray(r)
                // Copies r bytes out of the reused direct buffer and leaves its position at zero
                // again for the next call.
                buf.rewind(); buf.get(f, 0, r); buf.rewind()
                synchronized(vLock) {
                    frame = f
                    // A fresh copy per frame, so readers holding the previous array keep a
                    // consistent set while meta is refilled.
                    info = meta.copyOf(6)
                    ++seq
                    vLock.notifyAll()
                }
                n++
                copySum += System.nanoTime() - t0
            }
            val now = System.nanoTime()
            // Once per second, fps becomes the number of frames published in that second and
            // copyMs their mean time from native call to publish; for example, 30 frames totalling
            // 60,000,000 ns give 2.0.
            if (now - lastStat >= 1_000_000_000L) {
                fps = n
                copyMs = if (n > 0) (copySum / n) / 1e6f else 0f
                n = 0; copySum = 0; lastStat = now
            }
            // Sleeps only when no frame came back, so the loop does not spin while idle.
            if (r <= 0) Thread.sleep(4)
        }
    }

    private fun audioLoop() {
        val scratch = FloatArray(2400 * 2 * 2)
        var lastT = System.nanoTime()
        while (running) {
            Thread.sleep(20)
            val now = System.nanoTime()
            // Frames (48 kHz) elapsed since the last consumed position.
            val want = ((now - lastT) * 48000 / 1_000_000_000L).toInt().coerceIn(0, 4800)
            if (want == 0) continue
            // Advances by exactly the frames requested rather than to now, so the remainder
            // carries over: 20.01 ms elapsed gives 960 frames and moves lastT by 20 ms.
            lastT += want * 1_000_000_000L / 48000
            val got = NdiNative.audio(idx, scratch, want)
            if (got > 0) synchronized(aLock) {
                // Copies only got frames' samples because scratch is reused; dropping entries past
                // 25 keeps about half a second at 20 ms polling.
                chunks.addLast(++aSeq to scratch.copyOf(got * 2))
                while (chunks.size > 25) chunks.removeFirst()
            }
        }
    }

    // ── URL-serving endpoints ──────────────────────────────────────────────
    fun frame(after: Long): WebResourceResponse {
        var f: ByteArray?
        var i: IntArray
        var s: Long
        synchronized(vLock) {
            // Long poll that waits up to 120 ms and wakes early on a new frame or on disconnect();
            // if nothing newer arrives, the reply is 204 with the current X-Seq.
            if (seq <= after) vLock.wait(120)
            s = seq
            f = if (s > after) frame else null
            i = info
        }
        val extra = mutableMapOf("Cache-Control" to "no-store", "X-Seq" to s.toString())
        if (f == null) return WebResourceResponse(
            "application/octet-stream", null, 204, "No Content", extra, ByteArrayInputStream(ByteArray(0)))
        extra["X-W"] = i[0].toString()
        extra["X-H"] = i[1].toString()
        extra["X-Stride"] = i[2].toString()
        // Native code 3 maps to UYVA and 1 to UYVY; any other value is labelled RGBA.
        extra["X-Fourcc"] = when (i[3]) { 3 -> "UYVA"; 1 -> "UYVY"; else -> "RGBA" }
        extra["X-Rate"] = "${i[4]}/${i[5]}"
        val body = f!!
        return WebResourceResponse(
            "application/octet-stream", null, 200, "OK", extra, ByteArrayInputStream(body))
    }

    fun audio(after: Long): WebResourceResponse {
        // Takes every chunk newer than after together with the latest aSeq, which the caller sends
        // back next time; with no newer chunks the reply is 200 with an empty body.
        val (parts, s) = synchronized(aLock) {
            chunks.filter { it.first > after }.map { it.second } to aSeq
        }
        var n = 0
        parts.forEach { n += it.size }
        // Four little-endian bytes per float, so two chunks of 1920 floats give a 15,360-byte
        // body.
        val bb = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN)
        val fb = bb.asFloatBuffer()
        parts.forEach { fb.put(it) }
        return WebResourceResponse(
            "application/octet-stream", null, 200, "OK",
            mapOf("Cache-Control" to "no-store", "X-Seq" to s.toString()),
            ByteArrayInputStream(bb.array()))
    }

    fun release() { disconnect(); runCatching { mcast.release() } }
}
