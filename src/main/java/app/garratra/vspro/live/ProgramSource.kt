package app.garratra.vspro.live

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pedro.library.util.sources.video.VideoSource

/**
 * The Program clean feed as a video source.
 *
 * Two modes. **Native** feeds the encoder from the camera engine's own program
 * output, or from a WebRTC call answered here. **Page** shows the program page
 * in a WebView on a virtual display that renders into the encoder surface; a
 * watchdog hands over to it if the native call cannot start.
 */
internal class ProgramSource(
    private val ctx: Context,
    private val url: String,
) : VideoSource() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Capped at 320 dpi, so a dense phone screen does not scale the page up on the virtual
     * display.
     */
    private val dpi = ctx.resources.displayMetrics.densityDpi.coerceAtMost(320)

    private var rtc: NativeProgram? = null
    private var directNative: NativeCameraEngine? = null
    @Volatile private var nativeMode = false
    @Volatile private var stopped = false

    private var display: VirtualDisplay? = null
    private var program: Presentation? = null
    private var web: WebView? = null

    // Gives up only when the call has never existed. A drop keeps trying.
    private var gotOffer = false
    private var offerAt = 0L
    private var everConnected = false
    // No offer within 8 s means the native call cannot start, so the page takes over. Kept so stop
    // can cancel it before a later start.
    private val offerTimeout = Runnable { if (nativeMode && !gotOffer) startPage() }
    private val watch = object : Runnable {
        override fun run() {
            if (!nativeMode) return
            val connected = rtc?.connected == true
            if (connected) everConnected = true
            // Falls back only when the call never connected and 15 s have passed since the first
            // offer; with no offer yet, the 8 s timer in start handles it.
            if (!connected && !everConnected &&
                offerAt > 0 && SystemClock.elapsedRealtime() - offerAt > 15_000
            ) {
                startPage()
                return
            }
            // Tells the page the native side is still waiting, every 3 s until connected.
            if (!connected) LiveService.programPage?.invoke("watch", "")
            main.postDelayed(this, 3_000)
        }
    }

    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        // Odd width or height is refused.
        return width % 2 == 0 && height % 2 == 0
    }

    override fun start(surfaceTexture: SurfaceTexture) {
        // Calling start again while running does nothing.
        if (isRunning()) return
        this.surfaceTexture = surfaceTexture
        surfaceTexture.setDefaultBufferSize(width, height)
        stopped = false

        val engine = NativeCameraEngine.current?.takeIf { it.hasNativeProgram }
        if (engine != null) {
            // The engine feeds the encoder directly; fall back to the page if it fails.
            directNative = engine
            nativeMode = false
            engine.attachEncoder(surfaceTexture) { ok ->
                if (!ok && directNative === engine && !stopped) {
                    directNative = null
                    startPage()
                }
            }
            return
        }

        nativeMode = true
        gotOffer = false
        offerAt = 0
        everConnected = false
        rtc = NativeProgram(ctx, surfaceTexture, width, height)
        main.post(watch)
        main.postDelayed(offerTimeout, 8_000)
    }

    fun offer(sdp: String): Boolean = main.post {
        // An attached engine takes the offer itself.
        directNative?.let { engine ->
            engine.programOffer(sdp)
            // The engine handles the offer; it never reaches the timing and watchdog state below.
            return@post
        }
        val r = rtc ?: return@post
        if (!nativeMode) return@post
        // Only the first offer sets the time, so repeated offers do not restart the 15 s window.
        if (!gotOffer) offerAt = SystemClock.elapsedRealtime()
        gotOffer = true
        r.answer(sdp) { answer ->
            LiveService.programPage?.invoke("answer", answer)
        }
    }

    private fun startPage() {
        nativeMode = false
        main.removeCallbacks(watch)
        directNative?.detachEncoder()
        directNative = null
        val r = rtc; val hadNative = r != null
        r?.release()
        rtc = null
        // Wait a little after releasing a native call before taking the surface.
        main.postDelayed({
            val target = surfaceTexture ?: return@postDelayed
            // Stop, or an earlier startPage, may have run during the delay; this also keeps a
            // second virtual display off the same surface.
            if (nativeMode || display != null || stopped) return@postDelayed
            val dm = ctx.getSystemService(DisplayManager::class.java)
            val vd = dm.createVirtualDisplay(
                "VSP Program", width, height, dpi, Surface(target),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            )
            display = vd
            show(vd)
        }, if (hadNative) 600L else 0L)
    }

    private fun show(vd: VirtualDisplay) {
        // A rebuild scheduled for a display that has since been replaced or released is dropped.
        if (display != vd) return
        try {
            val p = Presentation(ctx, vd.display)
            val w = WebView(p.context).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.userAgentString = settings.userAgentString + " VSPStreamer/2.0"
                setBackgroundColor(Color.BLACK)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // False keeps the renderer's priority even while the page is not visible.
                    setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
                }
                webViewClient = object : WebViewClient() {
                    override fun onRenderProcessGone(
                        view: WebView,
                        detail: RenderProcessGoneDetail
                    ): Boolean {
                        // Returning true keeps the app alive when the renderer dies; a stale view
                        // is ignored.
                        if (web !== view) return true
                        try { p.dismiss() } catch (_: Exception) {}
                        try { view.destroy() } catch (_: Exception) {}
                        program = null; web = null
                        // Rebuild the page on the same display after a short pause.
                        this@ProgramSource.display?.let { d ->
                            main.postDelayed({
                                if (this@ProgramSource.display === d && web == null) show(d)
                            }, 1_000)
                        }
                        return true
                    }
                }
            }
            p.setContentView(w)
            p.show()
            program = p; web = w
            w.loadUrl(url)
        } catch (e: Exception) {
            LiveService.listener?.invoke(
                "error", "Could not open the program picture: ${e.message}"
            )
        }
    }

    override fun stop() {
        // Read before the fields below are cleared, since isRunning depends on them.
        val started = isRunning()
        nativeMode = false
        stopped = true
        main.removeCallbacks(watch)
        main.removeCallbacks(offerTimeout)
        directNative?.detachEncoder()
        directNative = null
        val r = rtc; rtc = null
        val vd = display; display = null
        val p = program; val w = web
        program = null; web = null
        if (!started) return
        // Releases run on the main thread, where the views were created.
        main.post {
            r?.release()
            try { p?.dismiss() } catch (_: Exception) {}
            try { w?.destroy() } catch (_: Exception) {}
            // The Surface the display was created on is released with it.
            try { vd?.release(); vd?.surface?.release() } catch (_: Exception) {}
        }
    }

    override fun release() { stop() }

    override fun isRunning(): Boolean =
        !stopped && (directNative != null || rtc != null || display != null ||
            (surfaceTexture != null && !nativeMode))
}
