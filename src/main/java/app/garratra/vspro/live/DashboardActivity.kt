/*
 * Hosts the web dashboard in a WebView and connects it to native streaming, camera, NDI,
 * recording-save, guest and power features. Pages on the app's own origins post JSON or binary
 * messages to the VspNative listener. installNativeMessaging routes each one by its target and
 * method to a native component, and answers through the reply proxy that came with it. The WebView
 * client decides which URLs stay in the WebView, switches the bridge flag and tears down per-page
 * camera state on each page start. Live state (onAir, active destination) is shared by LiveBridge,
 * the LiveService listener, the access watch and Back handling, and updateIdlePower recomputes
 * screen and renderer state whenever any of it changes.
 */
package app.garratra.vspro.live

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

/** Loads the dashboard and bridges its native streaming controls. */
class DashboardActivity : AppCompatActivity() {

    /**
     * Top-level container. The WebView, progress bar, offline panel, native camera preview and any
     * fullscreen video view are stacked in it in the order they are added, so later views draw
     * above earlier ones.
     */
    private lateinit var root: FrameLayout
    /**
     * Dashboard WebView, created in onCreate. updateIdlePower checks isInitialized before touching
     * it.
     */
    private lateinit var web: WebView
    /**
     * Answers the page's file inputs. cancel() is called on every page start and in onDestroy.
     */
    private lateinit var filePicker: WebFilePicker
    /**
     * Thin strip at the top, driven by onProgressChanged.
     */
    private lateinit var bar: ProgressBar

    /**
     * Shown by main-frame load errors. It is hidden by its retry button, or by onPageFinished when
     * mainFrameFailed is not set.
     */
    private lateinit var offline: android.widget.LinearLayout
    /** Set by a main-frame load error, so the finished error page leaves the offline panel up. */
    private var mainFrameFailed = false
    /**
     * Main NDI receiver. Its frames and audio answer the intercepted /__vsp_ndi/frame and
     * /__vsp_ndi/audio requests.
     */
    private lateinit var ndi: NdiReceiver
    /**
     * Second receiver, created with index 1, whose frames answer /__vsp_ndi/overlay. The access
     * watch disconnects both receivers when NDI is not allowed.
     */
    private lateinit var ndiOverlay: NdiReceiver

    /**
     * Fullscreen view handed over by onShowCustomView. Non-null means fullscreen is showing, which
     * Back handling checks before page history.
     */
    private var custom: android.view.View? = null
    /**
     * Told when fullscreen ends, then cleared, in onHideCustomView.
     */
    private var customCb: WebChromeClient.CustomViewCallback? = null
    /**
     * Native renderer for the webcam feed. camPreviewRect creates it on the first preview message
     * with a usable size; afterwards it is only hidden or shown, never removed.
     */
    private var camPreview: SurfaceViewRenderer? = null
    /**
     * Internal, so other code in the module can update it. fitCamPreview treats a zero in either
     * slot as an unknown size and fills the whole box.
     */
    internal var camFrame = intArrayOf(0, 0) // decoded webcam feed size (w, h)
    /**
     * Already in device pixels: camPreviewRect scales the page's values by display density before
     * storing them.
     */
    private var camBox = intArrayOf(0, 0, 0, 0) // preview box x, y, w, h (px)

    /** Reply channel for the /cam page's WebRTC messages. */
    internal var camReply: JavaScriptReplyProxy? = null
    /** Reply channel for host dual-camera messages. */
    internal var hostDualReply: JavaScriptReplyProxy? = null
    /**
     * Reply proxy from the latest 'program' message. programToPage posts LiveService's program
     * messages through it and drops them while it is null.
     */
    private var programReply: JavaScriptReplyProxy? = null
    /**
     * Page media request waiting on the runtime permission dialog. At most one is kept, and a page
     * start off the app's pages denies it.
     */
    private var pendingWeb: PermissionRequest? = null

    /**
     * Created on first use. It is switched off on each page start and in onDestroy, and set by
     * 'talkback' messages.
     */
    private val guestAudioOutput by lazy { GuestAudioOutput(this) }
    /**
     * Shows alerts passed in 'guestAlerts' / 'show' messages.
     */
    private val guestNotifications by lazy { GuestNotifications(this) }
    /**
     * A dual offer stops the single native camera first, and an AndroidCam offer stops all dual
     * sessions, so only one of the two drives the camera at a time. Every page start also calls
     * stopAll.
     */
    internal val hostDualCamera by lazy { HostDualCamera(this, HostDualMessageCallback(this)) }
    /**
     * Driven by AndroidCam messages from the /cam page. It is stopped before a /cam app link is
     * loaded.
     */
    internal val nativeCam by lazy { NativeCam(this, NativeCamCallback(this)) }
    /**
     * Answers every intercepted request whose path is outside /__vsp_ndi/.
     */
    private val screens by lazy { ScreenCache(this) }
    /**
     * Sends page-rendered title buffers out over NDI. The access watch stops it when NDI is not
     * allowed.
     */
    private val titleSender = NdiTitleSender()
    /**
     * Configured or stopped by the nativeEngine 'ndi' message.
     */
    private val programSender = NdiProgramSender()
    /**
     * Obtained through NativeCameraEngine.shared rather than constructed here. onDestroy only
     * detaches its views while LiveService is streaming, so a running stream keeps the engine
     * after this activity is gone.
     */
    private val nativeEngine by lazy {
        NativeCameraEngine.shared(
            this,
            NativeEngineActiveCallback(this),
            { message ->
                // The bare status object is wrapped for the page; other engine messages carry their target.
                if (!message.has("target")) NativeEngineStatusCallback(this)(message)
                else runOnUiThread { runCatching { nativeEngineReply?.postMessage(message.toString()) } }
            },
        )
    }

    /**
     * Fit the decoded video size inside the preview box without distortion
     * or cropping, centred in the box.
     */
    internal fun fitCamPreview() {
        // Nothing to place until camPreviewRect has created the renderer.
        val r = camPreview ?: return
        val bx = camBox[0]; val by = camBox[1]
        val bw = camBox[2]; val bh = camBox[3]
        val fw = camFrame[0]; val fh = camFrame[1]
        // Comparing bw*fh with bh*fw picks the fitting side without division. Long math keeps
        // large sizes from overflowing Int. Example: box 1000x1000, frame 1920x1080: 1,080,000 is
        // not greater than 1,920,000, so the width stays 1000 and the height is 1000*1080/1920 =
        // 562.
        val (w, h) = if (fw > 0 && fh > 0 && bw > 0 && bh > 0) {
            // Box wider than the frame's shape: the height fills the box and the width shrinks.
            // Example: box 1600x900, frame 640x480: 768,000 > 576,000, so the size is 900*640/480
            // = 1200 by 900.
            if (bw * fh.toLong() > bh * fw.toLong()) (bh * fw.toLong() / fh).toInt() to bh
            else bw to (bw * fh.toLong() / fw).toInt()
        } else bw to bh
        // The cast holds because camPreviewRect adds the renderer to root, a FrameLayout, with
        // FrameLayout.LayoutParams.
        val lp = r.layoutParams as FrameLayout.LayoutParams
        lp.width = w; lp.height = h
        // Centres the fitted size in the box. With the 1600x900 example, the spare 400 px is
        // split, so leftMargin = bx + 200 and topMargin = by + 0.
        lp.leftMargin = bx + (bw - w) / 2
        lp.topMargin = by + (bh - h) / 2
        // Reassigning layoutParams makes the view lay out again with the new size and margins.
        r.layoutParams = lp
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The box and frame sizes are unchanged here, so this only reapplies the fit to the new
        // layout.
        fitCamPreview()
    }

    /** Maps a preview-rect control message onto the native preview view. */
    private fun camPreviewRect(json: String): Boolean {
        // Returns false for unparsable JSON and for any type other than 'preview'. The caller then
        // forwards the string to nativeCam.control instead.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return false
        if (o.optString("t") != "preview") return false
        // The page sends CSS pixels, and multiplying by density gives device pixels. Example: 320
        // x 180 at density 2.75 becomes 880 x 495.
        val dp = resources.displayMetrics.density.toDouble()
        val w = (o.optDouble("w", 0.0) * dp).toInt()
        val h = (o.optDouble("h", 0.0) * dp).toInt()
        val x = (o.optDouble("x", 0.0) * dp).toInt()
        val y = (o.optDouble("y", 0.0) * dp).toInt()
        // True is returned at once; the view work is queued on the UI thread and runs later.
        runOnUiThread {
            // A zero, negative or over-20000 width or height hides the preview without releasing
            // it. The stop handlers send w=0 for exactly this.
            if (w <= 0 || h <= 0 || w > 20000 || h > 20000) { camPreview?.visibility = android.view.View.GONE; return@runOnUiThread }
            var r = camPreview
            if (r == null) {
                // The first usable rect creates the renderer. setZOrderMediaOverlay puts its
                // surface above the WebView's surface.
                r = SurfaceViewRenderer(this)
                r.setZOrderMediaOverlay(true)
                camPreview = r; root.addView(r, FrameLayout.LayoutParams(w, h))
            }
            // Bind now; frame size updates refit the preview.
            camBox = intArrayOf(x, y, w, h)
            // Attached again on every rect message, not only when the renderer is created.
            nativeCam.attachPreview(r, CamPreviewRectCallback(this))
            fitCamPreview()
            r.visibility = android.view.View.VISIBLE
        }
        return true
    }

    private fun isGoogleHost(host: String): Boolean =
        host.contains(Regex("(^|\\.)google\\.(com|[a-z]{2})(\\.[a-z]{2})?$")) ||
        host == "youtube.com" || host.endsWith(".youtube.com") ||
        host.endsWith(".gstatic.com") || host.endsWith(".googleusercontent.com") ||
        host.endsWith(".googleapis.com")

    /** Reminds a direct-APK install once to turn Auto Blocker back on. */
    private fun showDirectApkInstallReminder() {
        // The seen flag lives in its own private preferences file, so it persists across launches.
        val storage = getSharedPreferences(InstallReminder.PREFS, MODE_PRIVATE)
        // The first argument is fixed to true. Whether the reminder applies is left to
        // InstallReminder, given the build flag and the seen flag.
        val shouldShow = InstallReminder.shouldShow(
            true,
            BuildConfig.PLAY_STORE_LIVE,
            storage.getBoolean(InstallReminder.SEEN, false),
        )
        if (!shouldShow) return
        // Marked seen before the dialog shows, so the reminder appears at most once even if the
        // user leaves without tapping OK.
        storage.edit().putBoolean(InstallReminder.SEEN, true).apply()
        AlertDialog.Builder(this)
            .setTitle("Installing on Android")
            .setMessage(InstallReminder.MESSAGE)
            .setPositiveButton("OK", null).show()
    }

    /**
     * Reports a refusal both as a toast and to the page's __vspLive hook with state 'error'.
     * JSONObject.quote turns the text into a valid JS string literal. It is only called from
     * LiveBridge.start's UI-thread block, which evaluateJavascript needs.
     */
    private fun refuse(msg: String) {
        toast(msg)
        web.evaluateJavascript("window.__vspLive && window.__vspLive('error', ${JSONObject.quote(msg)})", null)
    }

    /**
     * Posts to the UI thread, so FileSink on fileExec and other worker threads can call it.
     */
    private fun toast(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set on the companion before any productTrial message can use it.
        trialIdentity = ProductTrialIdentity(applicationContext)
        root = FrameLayout(this)
        web = DashboardWebView(this)
        // File picker resolves <input type=file> (media upload).
        filePicker = WebFilePicker(this) { web.url ?: "" }
        // Horizontal bar 8 px tall, pinned to the top over the WebView.
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 8, Gravity.TOP)
        }
        offline = offlinePanel()
        // The add order sets the stacking: the bar and the offline panel draw over the WebView.
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(bar)
        root.addView(offline)
        setContentView(root)
        showDirectApkInstallReminder()

        web.settings.apply {
            javaScriptEnabled = true
            // No file or content URLs, and no mixed content.
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Keeps the renderer at important priority. updateIdlePower later changes whether
                // that priority is waived while the WebView is not visible.
                web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            }
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false // autoplay streams / sound
            javaScriptCanOpenWindowsAutomatically = true
        }
        ndi = NdiReceiver(this)
        ndiOverlay = NdiReceiver(this, 1) // separate receiver for the overlay source
        // Runs after the NDI receivers exist, because messages handled there reach ndi and
        // ndiOverlay. It also starts the once-a-second access watch.
        installNativeMessaging()
        // The engine gets the container and the WebView to place its own views.
        nativeEngine.attachViews(root, web)
        idlePower.start()
        // Strip the WebView marker and append a product token so the site can
        // detect the native app.
        web.settings.userAgentString =
            web.settings.userAgentString.replace("; wv)", ")") + " VSPStreamer/2.0"

        // Send X-Requested-With to no origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            // Applied only when the installed WebView supports the feature; older WebViews keep
            // their default header behaviour.
            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(
                web.settings,
                emptySet<String>(),
            )
        }

        // Route program messages to the page.
        LiveService.programPage = { msg, ans -> programToPage(msg, ans ?: "") }
        // Tells the page, through a window event, that the guest session was stopped from the
        // background service.
        SessionService.guestStopListener = {
            runOnUiThread {
                web.evaluateJavascript(
                    "window.dispatchEvent(new Event('vsp-studio-link-background-stop'))",
                    null,
                )
            }
        }
        // Any session change may alter whether the screen stays on or the renderer must run.
        SessionService.stateListener = { updateIdlePower() }
        // Starts from LiveService.streaming, so a stream that outlived an earlier activity still
        // counts as on air here.
        onAir = LiveService.streaming
        // msg becomes a JS string literal through JSONObject.quote, or the bare literal undefined
        // when it is null. The third script argument is measuredBitrate / 1000; for example
        // 2,500,000 is reported as 2500.
        LiveService.listener = { st, msg ->
            val arg = msg?.let(JSONObject::quote) ?: "undefined"
            val encoderDiagnostics = LiveService.encoderDiagnostics()
            // Push state into the dashboard UI (on-air badge). Third arg is the
            // measured outgoing bitrate in kbps.
            runOnUiThread {
                web.evaluateJavascript(
                    "window.__vspLive && window.__vspLive('$st', $arg, ${LiveService.measuredBitrate/1000}, $encoderDiagnostics)", null
                )
                // 'stopped' and 'error' both clear onAir and release the orientation request.
                // Other states only update the page and the power state.
                when (st) {
                    "live" -> {
                        Toast.makeText(this, "You're live", Toast.LENGTH_SHORT).show()
                    }
                    "stopped" -> {
                        onAir = false
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                    "error" -> {
                        onAir = false
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        Toast.makeText(this, "Not live: ${msg ?: "stream stopped"}", Toast.LENGTH_LONG).show()
                    }
                }
                // Runs after onAir has changed, so keep-screen-on follows the new state.
                updateIdlePower()
            }
        }

        // The four overrides share the bridge flag, mainFrameFailed and the offline panel, and all
        // of them base their decisions on trustedAppPage.
        web.webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // Recreating the activity builds a fresh WebView. Returning true tells the WebView
                // the crash was handled, so the app process is not killed.
                runOnUiThread { recreate() }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // NDI frames and audio are served to the trusted page; every other
                // request goes to the screen cache.
                val path = request.url.path ?: return null
                // Returning null lets the WebView load the request normally.
                if (!path.startsWith("/__vsp_ndi/")) return screens.handle(request)
                // Only the three known endpoints are answered here; any other /__vsp_ndi/ path
                // loads normally.
                if (path != "/__vsp_ndi/frame" && path != "/__vsp_ndi/audio" && path != "/__vsp_ndi/overlay") {
                    return null
                }
                // The check runs on the requested URL itself, so NDI data is served only for URLs
                // that trustedAppPage accepts.
                if (!trustedAppPage(request.url.toString())) return null
                // after is handed to the receiver unchanged. A missing or non-numeric value
                // becomes -1; for example ?after=abc gives -1.
                val after = request.url.getQueryParameter("after")?.toLongOrNull() ?: -1L
                return when (path) {
                    "/__vsp_ndi/audio" -> ndi.audio(after)
                    "/__vsp_ndi/overlay" -> ndiOverlay.frame(after)
                    else -> ndi.frame(after)
                }
            }

            // The bridge flag is set to match the finished page, and scripts are injected only
            // when trustedAppPage accepts it.
            override fun onPageFinished(view: WebView, url: String) {
                val trusted = trustedAppPage(url)
                nativeBridges(trusted)
                if (trusted) {
                    // Evaluated here as well, so the facade exists even when the document-start
                    // registration in installNativeMessaging was not made.
                    view.evaluateJavascript(NATIVE_FACADE, null)
                    // DL_SCRIPT checks window.__vsproDl first, so injecting it again into the same
                    // document has no effect.
                    view.evaluateJavascript(DL_SCRIPT, null)
                    // A guest alert queued before an accepted page had loaded is delivered now.
                    deliverGuestAlert()
                    updateIdlePower()
                }
                // Re-assert the live state after the in-app page reloads.
                if (trusted && LiveService.streaming) {
                    view.evaluateJavascript(
                        "window.__vspLive && window.__vspLive('live', ${JSONObject.quote(LiveService.codecMessage())}, undefined, ${LiveService.encoderDiagnostics()})", null
                    )
                }
                if (!mainFrameFailed) offline.visibility = android.view.View.GONE
            }
            // Every navigation, in-app or not, first stops native camera work and resets per-page
            // state, so nothing keeps feeding a page that is being replaced.
            override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
                // Cleared here, so only an error during this load keeps the panel up.
                mainFrameFailed = false
                hostDualCamera.stopAll()
                nativeEngine.stop()
                // The dual-camera reply proxy belonged to the old page. Dual replies stay unsent
                // until the new page sends an AndroidHostDual message.
                hostDualReply = null
                guestAudioOutput.setEnabled(false)
                filePicker.cancel()
                if (!trustedAppPage(url)) {
                    // Leaving the app's pages: drop the guest session, bridges and
                    // any pending capture request.
                    updateStudioLinkBackground(
                        active = false,
                        camera = false,
                        microphone = false,
                        returnAudio = false,
                    )
                    // Passing inactive with 'auto' ends any Studio Link orientation lock.
                    updateStudioLinkOrientation(active = false, orientation = "auto")
                    nativeBridges(false)
                    // Denied rather than left waiting, so the permission dialog's result cannot
                    // grant it later.
                    pendingWeb?.deny()
                    pendingWeb = null
                }
            }
            // Only main-frame failures raise the panel; failed images or scripts are ignored.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (req.isForMainFrame) runOnUiThread {
                    mainFrameFailed = true
                    offline.visibility = android.view.View.VISIBLE
                }
            }
            // Returning false keeps the load in the WebView; true means the app handled it, either
            // by opening it elsewhere or by dropping it. The checks run in order: pricing, in-app
            // pages, native OAuth callbacks, sign-in hosts, then any other http(s) link.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val host = request.url.host ?: ""
                // Pricing opens in a Custom Tab, falling back to a browser.
                if (trustedAppPage(url) && request.url.path?.startsWith("/pricing") == true) {
                    // Read in onResume, which asks the page to recheck access once the user
                    // returns.
                    checkoutPending = true
                    // If the Custom Tab cannot be launched, a plain VIEW intent is tried; a
                    // failure there is swallowed.
                    if (runCatching {
                        CustomTabsIntent.Builder().build().launchUrl(this@DashboardActivity, request.url)
                    }.isFailure) {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    }
                    return true
                }
                val inApp = trustedAppPage(url)
                if (inApp) {
                    nativeBridges(true)
                    // True only for /~oauth/ paths on accepted pages. The next in-app navigation
                    // sets it again from its own path.
                    signingIn = request.url.path?.startsWith("/~oauth/") == true
                    return false                       // load top-level in-app
                }
                // YouTube/Facebook connections with the app's own callback open
                // outside the WebView.
                val oauthRedirect = request.url.takeIf { it.isHierarchical }?.getQueryParameter("redirect_uri") ?: ""
                // The takeIf guard is needed because getQueryParameter throws on non-hierarchical
                // URIs such as mailto:. Only https links whose redirect_uri starts with one of the
                // two callback prefixes qualify; they open through an external VIEW intent with
                // the bridges off.
                val nativeOAuth = (oauthRedirect.startsWith("https://broadcast.example/api/public/oauth/youtube/callback") ||
                    oauthRedirect.startsWith("https://broadcast.example/api/public/oauth/facebook/callback")) &&
                    request.url.scheme == "https"
                if (nativeOAuth) {
                    nativeBridges(false)
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }
                // Lovable OAuth and Google sign-in stay in the WebView with the
                // native bridges off.
                if (host == "oauth.lovable.app") {
                    signingIn = true
                }
                // These sign-in hosts load in the WebView, but only after nativeBridges(false) has
                // turned the bridge flag off.
                if (request.url.scheme == "https" &&
                    (request.url.host == "oauth.lovable.app" || isGoogleHost(request.url.host ?: ""))) {
                    nativeBridges(false)
                    return false
                }
                // Other http(s) links open outside the app.
                if (url.startsWith("http")) {
                    // A scheme other than http(s), such as tel: or intent:, is neither opened nor
                    // loaded, because the method still returns true.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // The picker's result is passed back. It tells the WebView whether the picker took
            // charge of calling cb.
            override fun onShowFileChooser(wv: WebView, cb: ValueCallback<Array<Uri>>,
                                           p: FileChooserParams): Boolean =
                filePicker.open(wv, cb, p.acceptTypes)

            // Moved to the UI thread, where grantWeb may start the runtime permission dialog.
            override fun onPermissionRequest(request: PermissionRequest) =
                runOnUiThread { grantWeb(request) }

            override fun onProgressChanged(v: WebView, p: Int) {
                // Hidden at 100 and shown for any lower value, so the bar reappears on each new
                // load.
                bar.progress = p; bar.visibility = if (p >= 100) android.view.View.GONE else android.view.View.VISIBLE
            }
            // Keep <video> fullscreen working: show the page's fullscreen view
            // in landscape.
            override fun onShowCustomView(view: android.view.View, cb: CustomViewCallback) {
                // A second fullscreen request while one is showing is ended at once through its
                // own callback.
                if (custom != null) { cb.onCustomViewHidden(); return }
                custom = view; customCb = cb
                // Fullscreen video is held in landscape, with the sensor choosing which way round.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                // The WebView is hidden rather than removed, so its page stays alive underneath.
                web.visibility = android.view.View.GONE
                root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            override fun onHideCustomView() {
                val view = custom ?: return
                root.removeView(view); custom = null
                web.visibility = android.view.View.VISIBLE
                // While the native guest is sending, restore its orientation.
                if (studioLinkNativeSending) {
                    // Reapplies the Studio Link lock. Because sending is already true,
                    // studioLinkPreviousOrientation is not overwritten.
                    updateStudioLinkOrientation(true, studioLinkNativeOrientation)
                } else {
                    // Outside Studio Link the dashboard goes to portrait, not back to whatever was
                    // requested before fullscreen.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // The WebView is told last, after the fullscreen view is removed and the WebView
                // is shown again.
                customCb?.onCustomViewHidden(); customCb = null
            }
        }
        // Blob/data downloads go through the page script; http(s) ones to Downloads.
        web.setDownloadListener { url, _, cd, mime, _ ->
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // When not blank, the content-disposition string itself is used as the name.
                // Otherwise the name is recording_ plus the current epoch milliseconds plus .webm.
                val name = (cd?.takeIf { it.isNotBlank() }) ?: "recording_${System.currentTimeMillis()}.webm"
                // quote escapes backslashes and double quotes, so the URL and the name become JS
                // string literals. __vsproSend comes from DL_SCRIPT, and the call does nothing if
                // that script has not run.
                web.evaluateJavascript("window.__vsproSend && __vsproSend(${quote(url)},${quote(name)})", null)
            } else if (url.startsWith("http")) {
                runCatching {
                    // Inside runCatching, so a missing service or a rejected request only drops
                    // the download without a toast.
                    val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    // The file name is read from the Content-Disposition header, not taken as it is.
                    val name = cd?.let { URLUtil.guessFileName(url, it, mime) } ?: "download"
                    val req = DownloadManager.Request(Uri.parse(url))
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The MIME type is set only when the WebView supplied one.
                    mime?.let { req.setMimeType(it) }
                    dm.enqueue(req)
                    // toast posts to the UI thread, whatever thread the listener runs on.
                    toast("Saving $name to Downloads")
                }
            }
        }

        // Ask up front for camera, microphone and (on 13+) notifications.
        val needed = buildList { add(Manifest.permission.CAMERA); add(Manifest.permission.RECORD_AUDIO)
            // Notification permission is asked for only on API 33 and above, where it is a runtime
            // permission.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS) }
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // onRequestPermissionsResult only grants page requests for code 7, so this request only
        // updates the app's permissions.
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), 1)

        // Restored state comes first. Otherwise an accepted app link from the launch intent is
        // loaded, or the dashboard URL when there is none.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else web.loadUrl(appLink(intent) ?: URL)
        // Queued after loading starts. Delivery waits until the WebView's URL passes
        // trustedAppPage.
        queueGuestAlert(intent)
    }

    /**
     * Returns the intent's URL only when trustedAppPage accepts it and its path starts with /cam
     * or /studio-link/join; no data or any other link gives null. Example: /cam?room=1 on an
     * accepted host passes, but /pricing does not.
     */
    private fun appLink(intent: Intent?): String? {
        val url = intent?.dataString ?: return null
        return url.takeIf { trustedAppPage(it) }?.takeIf {
            val path = Uri.parse(it).path.orEmpty()
            path.startsWith("/cam") || path.startsWith("/studio-link/join")
        }
    }

    // Guest alert opened from a notification, delivered once the page is trusted.
    private var pendingGuestAlert = false
    /**
     * Kept until it is delivered. A new alert whose key maps to null leaves the earlier key in
     * place.
     */
    private var pendingGuestApproval: String? = null
    /**
     * Only intents with the guestAlert extra set to true queue anything. The raw key extra goes
     * through guestApprovalKey before it is stored.
     */
    private fun queueGuestAlert(intent: Intent?) {
        if (intent?.getBooleanExtra("guestAlert", false) == true) {
            pendingGuestAlert = true
            pendingGuestApproval = guestApprovalKey(intent.getStringExtra("guestApproveKey")) ?: pendingGuestApproval
            // Tried at once; if the page is not ready, onPageFinished tries again.
            deliverGuestAlert()
        }
    }
    /**
     * Both pending values are cleared before injecting, so each alert reaches one page at most.
     * The script polls window.__vspGuestAlertHubReady every 250 ms, for 241 tries or about 60 s.
     * Once the flag is true it fires the open event, and then the approve event carrying the key
     * when one is present.
     */
    private fun deliverGuestAlert() {
        if (!pendingGuestAlert) return
        val url = web.url ?: return
        if (!trustedAppPage(url)) return
        pendingGuestAlert = false
        val approval = JSONObject.quote(pendingGuestApproval ?: "")
        pendingGuestApproval = null
        web.evaluateJavascript(
            "(function(k){var n=0;function send(){if(window.__vspGuestAlertHubReady===true){window.dispatchEvent(new Event('vsp-guest-alert-open'));if(k)window.dispatchEvent(new CustomEvent('vsp-guest-alert-approve',{detail:k}));}else if(n++<240){window.setTimeout(send,250);}}send();})($approval)",
            null,
        )
    }

    /**
     * Handles links that arrive while the activity is running. /cam links stop the native camera
     * before loading, so the new page starts without an old camera session.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        appLink(intent)?.let {
            if (Uri.parse(it).path.orEmpty().startsWith("/cam")) nativeCam.stop()
            web.loadUrl(it)
        }
        // Alerts are queued whether or not the intent also carried a link.
        queueGuestAlert(intent)
    }

    /** Shown when the dashboard fails to load (no network). Tap to retry. */
    private fun offlinePanel(): android.widget.LinearLayout =
        android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF021B9F.toInt())
            // Starts hidden; onReceivedError shows it for main-frame failures.
            visibility = android.view.View.GONE
            // Padding is in raw pixels, not scaled by density.
            setPadding(48, 48, 48, 48)
            addView(TextView(this@DashboardActivity).apply {
                text = "No connection\n\nVSP Streamer needs the internet to load the dashboard."
                setTextColor(0xFFFFFFFF.toInt()); textSize = 17f; gravity = Gravity.CENTER
            })
            addView(android.widget.Button(this@DashboardActivity).apply {
                text = "Try again"
                // Retry hides the panel at once. A new failure shows it again through
                // onReceivedError.
                setOnClickListener { web.reload(); offline.visibility = android.view.View.GONE }
            })
        }

    /**
     * Only records the flag. updateStudioLinkBackground reads it and will not activate the guest
     * service while it is off.
     */
    private fun nativeBridges(enabled: Boolean) {
        bridgesEnabled = enabled
    }

    private var bridgesEnabled = false
    /**
     * Rebound by every nativeEngine message. The engine's targeted messages are posted through it
     * on the UI thread, and a failing post is swallowed.
     */
    internal var nativeEngineReply: JavaScriptReplyProxy? = null

    /**
     * Bumped by each updateIdlePower call and by onDestroy. A queued page callback pauses the
     * WebView only if the counter has not moved since that callback was queued.
     */
    private var idlePowerRevision = 0L

    private var signingIn = false // Google/Lovable OAuth is in progress
    /**
     * True from LiveBridge.start until stop or a 'stopped' or 'error' state. While it is true a
     * second start is refused, Back stops the stream, and the idle state counts as streaming.
     */
    internal var onAir = false
    /**
     * True between onResume and onPause. It chooses foreground-service starts and feeds the
     * idle-power state.
     */
    private var activityResumed = false

    /**
     * Set from nativeEngine 'activity' messages; internal so it can be read outside this class.
     */
    internal var nativeWebMediaActive = false
    /**
     * Created on first use, started in onCreate and released in onDestroy.
     */
    internal val idlePower by lazy {
        IdlePower(this, IdlePowerCallback(this))
    }
    /** Studio Link orientation while the native guest is sending. */
    private var studioLinkNativeSending = false
    /**
     * Orientation value replayed by onHideCustomView while native sending is active.
     */
    private var studioLinkNativeOrientation = "auto"
    /**
     * Request saved on the first lock and restored when native sending ends.
     */
    private var studioLinkPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    private fun ourHost(host: String): Boolean =
        host == Uri.parse(URL).host || host == "broadcast.example" ||
            host == "www.broadcast.example" ||
            host == "preview.broadcast.example"

    /**
     * Receives recordings from 'file' messages. Every call to it runs on fileExec.
     */
    private val fileSink by lazy { FileSink(this) }
    private val fileExec = Executors.newSingleThreadExecutor() // one thread → writes stay ordered
    /**
     * Used by 'live' messages, by Back handling and by the access watch.
     */
    private val liveBridge by lazy { LiveBridge() }
    /**
     * Bound to the main looper, so accessWatch runs on the UI thread.
     */
    private val accessHandler = Handler(Looper.getMainLooper())

    /** Re-checks the signed permission every second and stops what it no longer allows. */
    private val accessWatch = object : Runnable {
        // Stops the stream when the mobile permission is gone or the current destination is no
        // longer allowed. When the mobile permission or the ndi feature is missing, all NDI input
        // and output are stopped. It then reschedules itself, so it keeps running until onDestroy
        // removes it.
        override fun run() {
            if ((!paidAuthority.allows("mobile") || onAir && !paidAuthority.allowsLive(activeLiveUrl, activeLivePlatform)) && onAir) {
                liveBridge.stop()
            }
            if (!paidAuthority.allows("mobile") || !paidAuthority.allowsFeature("ndi")) {
                // isInitialized guards keep it from touching the receivers before they are
                // created.
                if (::ndi.isInitialized) ndi.disconnect()
                if (::ndiOverlay.isInitialized) ndiOverlay.disconnect()
                titleSender.stop()
                programSender.stop()
            }
            accessHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Starts the access watch first. The VspNative listener is registered for the three app
     * origins only when both web-message listeners and document-start scripts are supported;
     * otherwise the page's messages never reach native code and the user only gets a toast.
     */
    private fun installNativeMessaging() {
        accessHandler.postDelayed(accessWatch, 1000L)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addWebMessageListener(
                web,
                "VspNative",
                setOf("https://broadcast.example", "https://www.broadcast.example", "https://preview.broadcast.example"),
            ) { view, message, origin, isMainFrame, reply ->
                if (!nativeMessageAllowed(origin.toString(), isMainFrame, view.url ?: "")) return@addWebMessageListener
                // Binary messages are dispatched on their first four bytes. Each branch replies
                // with an ack, which lets the page send its next buffer.
                if (message.type == WebMessageCompat.TYPE_ARRAY_BUFFER) {
                    // Reading arrayBuffer can throw; a failure simply drops the message.
                    val bytes = runCatching { message.arrayBuffer }.getOrNull() ?: return@addWebMessageListener
                    // "VSPN" header: title layers for the native engine.
                    if (bytes.size >= NATIVE_TITLE_HEADER && bytes[0] == 'V'.code.toByte() && bytes[1] == 'S'.code.toByte() &&
                        bytes[2] == 'P'.code.toByte() && bytes[3] == 'N'.code.toByte()) {
                        // The whole buffer, header included, goes to the engine.
                        nativeEngine.titles(bytes)
                        runCatching {
                            reply.postMessage(JSONObject().put("target", "nativeEngine").put("method", "titlesAck")
                                .put("value", true).toString())
                        }
                        return@addWebMessageListener
                    }
                    // "VSPL" header: colour LUT for the native engine.
                    if (bytes.size >= NATIVE_LUT_HEADER && bytes[0] == 'V'.code.toByte() && bytes[1] == 'S'.code.toByte() &&
                        bytes[2] == 'P'.code.toByte() && bytes[3] == 'L'.code.toByte()) {
                        nativeEngine.lut(bytes)
                        runCatching {
                            reply.postMessage(JSONObject().put("target", "nativeEngine").put("method", "lutAck")
                                .put("value", true).toString())
                        }
                        return@addWebMessageListener
                    }
                    // Anything else is an NDI title frame.
                    if (bytes.size <= 58982408 && paidAuthority.allows("mobile") && paidAuthority.allowsFeature("ndi")) {
                        // Buffers over the size limit, or sent without the mobile and ndi
                        // permissions, are dropped but still acknowledged below, so the page's
                        // pacing continues.
                        titleSender.frame(bytes)
                    }
                    runCatching {
                        reply.postMessage(JSONObject().put("target", "AndroidNdiTitles").put("method", "ack")
                            .put("value", true).toString())
                    }
                    return@addWebMessageListener
                }
                // Text messages need string data; a message without it is ignored.
                val data = message.data ?: return@addWebMessageListener
                // Checked before parsing, so oversized text is never parsed as JSON.
                if (data.length > 1401000) return@addWebMessageListener
                // A parse error, a missing target or method, or a wrong argument type throws here
                // and is swallowed, so a malformed message is ignored with no reply.
                runCatching<Unit> {
                    val obj = JSONObject(data)
                    val target = obj.getString("target")
                    val method = obj.getString("method")
                    // args defaults to an empty array, so a method that calls args.getString(0)
                    // with no arguments throws and is dropped.
                    val args = obj.optJSONArray("args") ?: JSONArray()
                    when (target) {
                        "AndroidCam" -> {
                            // The latest AndroidCam proxy becomes the camera reply path, whatever
                            // the method.
                            camReply = reply
                            when (method) {
                                "offer" -> {
                                    val sdp = args.getString(0)
                                    // Size caps: offers and data up to 16384 characters, answers
                                    // up to 65536.
                                    if (sdp.length <= 16384) {
                                        // Starting a single-camera offer first stops every
                                        // dual-camera session.
                                        hostDualCamera.stopAll()
                                        nativeCam.offer(sdp)
                                    }
                                }
                                "answer" -> {
                                    val sdp = args.getString(0)
                                    if (sdp.length <= 65536) nativeCam.answer(sdp)
                                }
                                "data" -> {
                                    val payload = args.getString(0)
                                    if (payload.length <= 16384) nativeCam.data(payload)
                                }
                                "control" -> {
                                    val control = args.getString(0)
                                    // Short controls are tried as preview rects first; only
                                    // non-preview ones reach nativeCam.control.
                                    if (control.length <= 512 && !camPreviewRect(control)) nativeCam.control(control)
                                }
                                "zoom" -> {
                                    val zoom = args.getDouble(0)
                                    // Rejects NaN, infinities and values outside 1..100.
                                    if (zoom.isFinite() && zoom in 1.0..100.0) nativeCam.zoom(zoom)
                                }
                                "stop" -> {
                                    nativeCam.stop()
                                    // A zero-width rect makes camPreviewRect hide the preview.
                                    camPreviewRect("{\"t\":\"preview\",\"w\":0}")
                                }
                            }
                        }
                        "AndroidNdi", "AndroidNdiOverlay" -> {
                            val receiver = if (target == "AndroidNdi") ndi else ndiOverlay
                            // Only available, sources and status produce a value. setIps, connect
                            // and disconnect give null, so no reply is posted for them.
                            val value: Any? = when (method) {
                                "available" -> receiver.available()
                                "sources" -> receiver.sources()
                                "status" -> receiver.status()
                                "setIps" -> {
                                    val ips = args.getString(0)
                                    if (ips.length <= 2048) receiver.setIps(ips)
                                    null
                                }
                                "connect" -> {
                                    val source = args.getString(0)
                                    if (paidAuthority.allows("mobile") && paidAuthority.allowsFeature("ndi") &&
                                        source.length in 1..512) {
                                        // The second argument is passed through as is; if it is
                                        // missing, getBoolean throws and the message is dropped.
                                        receiver.connect(source, args.getBoolean(1))
                                    }
                                    null
                                }
                                "disconnect" -> {
                                    receiver.disconnect()
                                    null
                                }
                                else -> null
                            }
                            if (value != null) {
                                reply.postMessage(JSONObject().put("target", target).put("method", method)
                                    .put("value", value).toString())
                            }
                        }
                        "studioLinkBackground" -> if (method == "update") {
                            // Positional flags: active, camera, microphone, returnAudio. A missing
                            // one counts as false.
                            updateStudioLinkBackground(
                                args.optBoolean(0, false),
                                args.optBoolean(1, false),
                                args.optBoolean(2, false),
                                args.optBoolean(3, false),
                            )
                        }
                        "access" -> {
                            if (method == "permit") {
                                // The reply reports what install returned; an absent object is
                                // passed as null.
                                val installed = paidAuthority.install(args.optJSONObject(0))
                                reply.postMessage(JSONObject().put("target", "access").put("method", "permit")
                                    .put("value", installed).toString())
                            } else if (method == "trials") {
                                // No reply is sent for trials.
                                paidAuthority.retainTrials(args.optJSONObject(0))
                            }
                        }
                        "talkback" -> {
                            if (method == "output") {
                                guestAudioOutput.setEnabled(args.getBoolean(0))
                            } else if (method == "route") {
                                // The earpiece route is chosen only when the second argument
                                // equals 'earpiece'.
                                guestAudioOutput.setEnabled(args.getBoolean(0), args.optString(1) == "earpiece")
                            }
                        }
                        "program" -> {
                            // Each program message rebinds the proxy that programToPage uses.
                            programReply = reply
                            if (method == "audioDiagnostics") {
                                reply.postMessage(JSONObject().put("target", "program").put("method", "audioDiagnostics")
                                    .put("value", LiveService.audioDiagnostics()).toString())
                            }
                            if (method == "offer") {
                                val sdp = args.getString(0)
                                // Offers are forwarded only while streaming and when under 200000
                                // characters.
                                if (sdp.length <= 200000 && LiveService.streaming) LiveService.programOffer(sdp)
                            }
                            // audioMode and audio need an active stream and the mobile permission.
                            // Otherwise neither is acted on and no audioAck is sent.
                            if (LiveService.streaming && paidAuthority.allows("mobile")) {
                                if (method == "audioMode") LiveService.programAudio(args.getBoolean(0))
                                if (method == "audio") {
                                    // The fourth argument is base64 PCM. ProgramAudioPolicy.valid
                                    // checks the first three arguments together with the decoded
                                    // byte count.
                                    val encoded = args.getString(3)
                                    if (encoded.length <= 11000) {
                                        // Malformed base64 makes decode throw, which drops the
                                        // message with no ack.
                                        val pcm = Base64.decode(encoded, Base64.DEFAULT)
                                        if (ProgramAudioPolicy.valid(args.getInt(0), args.getInt(1), args.getInt(2), pcm.size)) {
                                            LiveService.programPcm(ProgramAudioPolicy.pcm(pcm))
                                        }
                                    }
                                    // Acked even when the text was too long or failed validation,
                                    // provided decoding did not throw.
                                    reply.postMessage(JSONObject().put("target", "program").put("method", "audioAck").toString())
                                }
                            }
                        }
                        "file" -> {
                            // Acknowledge each step so the page sends the next piece.
                            val ack = InstallAckCallback(this, reply)
                            // Steps run on the single fileExec thread in arrival order. The ack
                            // follows each step even when it threw, except for fail, which sends
                            // no ack.
                            when (method) {
                                "start" -> {
                                    val name = args.getString(0)
                                    // A non-numeric size makes getLong throw, so that start is
                                    // dropped.
                                    val size = args.getLong(1)
                                    fileExec.execute {
                                        runCatching { fileSink.start(name, size) }
                                        ack()
                                    }
                                }
                                "chunk" -> {
                                    val chunk = args.getString(0)
                                    fileExec.execute {
                                        runCatching { fileSink.chunk(chunk) }
                                        ack()
                                    }
                                }
                                "finish" -> fileExec.execute {
                                    runCatching { fileSink.finish() }
                                    ack()
                                }
                                "fail" -> fileExec.execute {
                                    runCatching { fileSink.fail("read") }
                                }
                            }
                        }
                        "live" -> when (method) {
                            "start" -> liveBridge.start(
                                args.getString(0),
                                args.getInt(1),
                                args.getInt(2),
                                args.getInt(3),
                                args.optString(4),
                                args.optString(5, "h264"),
                                args.optInt(6, 25),
                            )
                            "stop" -> liveBridge.stop()
                            "setBitrate" -> {
                                val kbps = args.optInt(0, 0)
                                // Values outside 500..20000 kbps, including the default 0 for a
                                // missing argument, are ignored.
                                if (kbps in 500..20000 && paidAuthority.allows("mobile")) liveBridge.setBitrate(kbps)
                            }
                            "volume" -> {
                                val volume = args.getDouble(0)
                                // The 0..2 range is enforced here; LiveBridge.volume stores the
                                // value without checking it.
                                if (volume.isFinite() && volume in 0.0..2.0) liveBridge.volume(volume)
                            }
                        }
                        "AndroidHostDual" -> {
                            // The latest dual-camera proxy becomes the reply path for dual
                            // messages.
                            hostDualReply = reply
                            when (method) {
                                "offer" -> {
                                    val request = args.getString(0)
                                    // The request must be at most 512 characters and accepted by
                                    // HostDualPolicy.request. The single camera is stopped and its
                                    // preview hidden before the dual offer starts.
                                    if (request.length <= 512 && HostDualPolicy.request(request) != null) {
                                        nativeCam.stop()
                                        camPreviewRect("{\"t\":\"preview\",\"w\":0}")
                                        hostDualCamera.offer(request)
                                    }
                                }
                                "answer" -> hostDualCamera.answer(args.getString(0), args.getString(1))
                                "control" -> hostDualCamera.control(args.getString(0), args.getString(1))
                                "stop" -> hostDualCamera.stop(args.getString(0))
                            }
                        }
                        "guestAlerts" -> if (method == "show") {
                            // Messages without an object argument are ignored.
                            args.optJSONObject(0)?.let { guestNotifications.show(it) }
                        }
                        "AndroidNdiTitles" -> {
                            // A reply is posted for available, start and stop; unknown methods
                            // give null and get no reply.
                            val value: Boolean? = when (method) {
                                "available" -> titleSender.available() &&
                                    WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)
                                "start" -> {
                                    // The name is cut to 120 characters, and a blank one falls
                                    // back to the default.
                                    val name = args.optString(0, "VSP Streamer Titles").take(120)
                                        .ifBlank { "VSP Streamer Titles" }
                                    // Short-circuited: titleSender.start runs only with both
                                    // permissions, and the reply is false otherwise.
                                    paidAuthority.allows("mobile") && paidAuthority.allowsFeature("ndi") &&
                                        titleSender.start(name)
                                }
                                "stop" -> {
                                    titleSender.stop()
                                    // Stop always replies false.
                                    false
                                }
                                else -> null
                            }
                            if (value != null) {
                                reply.postMessage(JSONObject().put("target", target).put("method", method)
                                    .put("value", value).toString())
                            }
                        }
                        "productTrial" -> {
                            // payload may be null; sign then takes the else branch and yields
                            // null.
                            val payload = args.optJSONObject(0)
                            // Key work runs off the UI thread; the reply goes back on it.
                            trialExec.execute {
                                // runCatching keeps exceptions from escaping the shared executor.
                                // An exception or null result replies null with an error string
                                // naming the exception class, for example "Native trial proof
                                // unavailable (KeyStoreException)".
                                val result = runCatching {
                                    when {
                                        method == "identity" -> trialIdentity.identity()
                                        method == "sign" && payload != null -> trialIdentity.sign(payload)
                                        else -> null
                                    }
                                }
                                val value = result.getOrNull()
                                val error = if (value != null) "" else
                                    result.exceptionOrNull()?.javaClass?.simpleName
                                        ?.let { "Native trial proof unavailable ($it)" }
                                        ?: "Native trial proof unavailable"
                                // keyRegenerated is read after the work, on the executor thread.
                                val response = JSONObject().put("target", "productTrial").put("method", method)
                                    .put("value", value ?: JSONObject.NULL).put("error", error)
                                    .put("keyRegenerated", trialIdentity.keyRegenerated).toString()
                                runOnUiThread { runCatching { reply.postMessage(response) } }
                            }
                        }
                        "studioLinkOrientation" -> if (method == "update") {
                            // A missing orientation defaults to 'auto'.
                            updateStudioLinkOrientation(args.optBoolean(0, false), args.optString(1, "auto"))
                        }
                        "idlePower" -> {
                            if (method == "status") {
                                updateIdlePower()
                            } else if (method == "recording") {
                                // Stored before the intent below reads it.
                                idlePower.recording = args.getBoolean(0)
                                val intent = Intent(this, SessionService::class.java)
                                    .setAction(SessionService.UPDATE_RECORDING)
                                    .putExtra("recording", idlePower.recording)
                                runCatching {
                                    // idleRecordingDispatch chooses a foreground start, a plain
                                    // start or nothing. It decides from the recording flag,
                                    // resumed state, SDK level and whether the service is running;
                                    // start failures are swallowed.
                                    when (idleRecordingDispatch(idlePower.recording, activityResumed,
                                        Build.VERSION.SDK_INT, SessionService.running)) {
                                        IdleRecordingDispatch.FOREGROUND -> startForegroundService(intent)
                                        IdleRecordingDispatch.SERVICE -> startService(intent)
                                        null -> Unit
                                    }
                                }
                                // Refreshed after the change, so keep-screen-on follows recording.
                                updateIdlePower()
                            }
                        }
                        "nativeEngine" -> {
                            // Each engine message rebinds the proxy used for the engine's targeted
                            // messages.
                            nativeEngineReply = reply
                            when (method) {
                                "setEnabled" -> nativeEngine.setEnabled(args.optBoolean(0, false))
                                "activity" -> nativeWebMediaActive = args.optBoolean(0, false)
                                "configure" -> {
                                    // Invalid JSON gives null and skips configuration; strings
                                    // over 65536 characters are skipped as well.
                                    val config = runCatching { JSONObject(args.getString(0)) }.getOrNull()
                                    if (config != null && args.getString(0).length <= 65536) {
                                        nativeEngine.configure(config)
                                        // The same object feeds configure and then scene, in that
                                        // order.
                                        nativeEngine.scene(config)
                                    }
                                }
                                "surface" -> args.optJSONObject(2)?.let {
                                    // Runs only when the third argument is an object; a missing
                                    // index is passed as -1.
                                    nativeEngine.view(args.optString(0), args.optInt(1, -1), it)
                                }
                                "camera" -> nativeEngine.startCamera(args.optInt(0, -1), args.optString(1), args.optString(2))
                                "cameraAnswer" -> nativeEngine.cameraAnswer(args.optInt(0, -1), args.optString(1))
                                "cameraReturn" -> nativeEngine.cameraReturn(args.optInt(0, -1))
                                "stopCameraReturn" -> nativeEngine.stopCameraReturn(args.optInt(0, -1))
                                "stopCamera" -> nativeEngine.stopCamera(args.optInt(0, -1))
                                "programAnswer" -> nativeEngine.programAnswer(args.optString(0))
                                "programReturn" -> nativeEngine.programReturn()
                                "stopProgramReturn" -> nativeEngine.stopProgramReturn()
                                "programFallback" -> nativeEngine.programFallback(args.optBoolean(0, false))
                                "lens" -> nativeEngine.lens(args.optInt(0, -1), args.optBoolean(1, true),
                                    args.optBoolean(2, false), args.optDouble(3, 0.0))
                                "zoom" -> nativeEngine.zoom(args.optInt(0, -1), args.optDouble(1, 1.0),
                                    args.optDouble(2, 1500.0))
                                "ndi" -> args.optJSONObject(0)?.let { cfg ->
                                    if (cfg.optBoolean("active") && paidAuthority.allows("mobile") &&
                                        paidAuthority.allowsFeature("ndi")) {
                                        // Program NDI is configured only when cfg.active is true
                                        // and both permissions are held; every other case stops
                                        // the sender. Missing size or rate fields are passed as 0.
                                        programSender.configure(
                                            cfg.optString("name", "VSP Streamer Program"),
                                            cfg.optInt("width"),
                                            cfg.optInt("height"),
                                            cfg.optInt("rateN"),
                                            cfg.optInt("rateD"),
                                        )
                                    } else {
                                        programSender.stop()
                                    }
                                }
                                "status" -> nativeEngine.report()
                                "stop" -> nativeEngine.stop()
                            }
                        }
                    }
                }
            }
            // Registers the facade to run at document start on the app origins, before the page's
            // own scripts.
            WebViewCompat.addDocumentStartJavaScript(
                web,
                NATIVE_FACADE,
                setOf("https://broadcast.example", "https://www.broadcast.example", "https://preview.broadcast.example"),
            )
            // Returning here skips the toast below.
            return
        }
        // Reached only on WebViews that lack either feature.
        toast("Update Android System WebView to enable native streaming controls")
    }

    /**
     * Runs on the UI thread. Messages are dropped while no program proxy exists, and a failing
     * post is swallowed.
     */
    private fun programToPage(m: String, v: String) = runOnUiThread {
        runCatching {
            programReply?.postMessage(JSONObject().put("target", "program").put("method", m).put("value", v).toString())
        }
    }

    /**
     * Turning the guest service on needs the bridge flag and an accepted current URL. Turning it
     * off always goes through, so leaving the app's pages can stop it. A foreground start is used
     * only when activating while resumed on API 26+; every other case uses startService, and
     * failures are swallowed.
     */
    private fun updateStudioLinkBackground(active: Boolean, camera: Boolean, microphone: Boolean, returnAudio: Boolean) {
        if (active) {
            if (!bridgesEnabled) return
            if (!trustedAppPage(web.url ?: "")) return
        }
        val intent = Intent(this, SessionService::class.java)
            .setAction(SessionService.UPDATE_GUEST)
            .putExtra("active", active)
            .putExtra("camera", camera)
            .putExtra("microphone", microphone)
            .putExtra("returnAudio", returnAudio)
        runCatching {
            if (active && activityResumed && Build.VERSION.SDK_INT >= 26) startForegroundService(intent)
            else startService(intent)
        }
    }

    /**
     * Runs on the UI thread. A non-null result from studioLinkRequestedOrientation locks the
     * orientation, saving the prior request only on the first lock; null ends sending and restores
     * the saved request. Example: with UNSPECIFIED saved, two landscape locks followed by an
     * inactive call restore UNSPECIFIED, not landscape.
     */
    private fun updateStudioLinkOrientation(active: Boolean, orientation: String) = runOnUiThread {
        val requested = studioLinkRequestedOrientation(active, orientation)
        if (requested != null) {
            if (!studioLinkNativeSending) studioLinkPreviousOrientation = requestedOrientation
            studioLinkNativeSending = true
            studioLinkNativeOrientation = orientation
            requestedOrientation = requested
        } else if (studioLinkNativeSending) {
            studioLinkNativeSending = false
            studioLinkNativeOrientation = "auto"
            requestedOrientation = studioLinkPreviousOrientation
        }
    }

    /**
     * Combines resumed state, streaming (service or local flag), recording (page flag or service)
     * and guest activity.
     */
    internal fun nativeIdleState(): NativeIdlePowerState = nativeIdlePowerState(
        activityResumed,
        LiveService.streaming || onAir,
        idlePower.recording || SessionService.recordingActive,
        SessionService.guestActive,
    )

    /**
     * Guarded because it can be called before onCreate has built the WebView.
     */
    internal fun updateIdlePower() = runOnUiThread {
        if (!::web.isInitialized) return@runOnUiThread
        // Each call takes a new revision, so page callbacks from earlier calls can tell that they
        // are stale.
        val revision = ++idlePowerRevision
        val state = nativeIdleState()
        if (state.screenOn) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Priority is waived while the WebView is not visible only when the screen need not
            // stay on and no guest service runs.
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, !state.screenOn && !state.guestService)
        }
        // Rendering resumes whenever the state needs it, before the page is told.
        if (state.rendererActive) web.onResume()
        if (trustedAppPage(web.url ?: "")) {
            // Let the page react first; pause afterwards only if nothing changed meanwhile.
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vsp-idle-power',{detail:" + idlePower.status(state) + "}))"
            ) {
                // Pauses only if no later update has run and the freshly computed state still
                // allows stopping the renderer. Example: a callback queued at revision 5, after
                // another call has made it 6, does nothing.
                if (idlePauseIsCurrent(revision, idlePowerRevision, nativeIdleState().rendererActive)) web.onPause()
            }
        } else if (!state.rendererActive) {
            // Pages that trustedAppPage rejects get no event and are paused directly when
            // rendering is not needed.
            web.onPause()
        }
    }

    /**
     * Writes a recording sent as base64 chunks. start reserves a pending MediaStore entry on API
     * 29+ or an app-folder file on older versions, chunk appends, finish publishes, and fail or
     * any error deletes what was written. Every entry point holds lock, so steps from different
     * threads cannot interleave. After a failure, out is null and later chunks are ignored until
     * the next start.
     */
    private class FileSink(private val act: DashboardActivity) {
        private var out: java.io.OutputStream? = null
        private var name = ""; private var pendingUri: android.net.Uri? = null
        private var legacyFile: File? = null
        /**
         * expected is the size declared in start; written counts decoded bytes and may never pass
         * expected.
         */
        private var expected = 0L; private var written = 0L
        private val lock = Any()
        @android.webkit.JavascriptInterface fun start(n: String, size: Long): Unit = synchronized(lock) {
            // Any earlier unfinished recording is discarded first. Sizes outside 1..2^31 bytes
            // (2,147,483,648) are refused before anything is created.
            discard(); if (size !in 1L..(1L shl 31)) { act.toast("Recording size is invalid or too large"); return }
            expected = size; written = 0L
            // Path and reserved characters become underscores, the name is cut to 80 characters,
            // and .webm is added when no dot remains. Example: 'a/b:c' becomes 'a_b_c.webm'.
            name = n.replace(Regex("[/\\\\:*?\"<>|]"), "_").take(80).let { if ('.' in it) it else "$it.webm" }
            out = runCatching {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // The MIME type follows the extension: .mp4 in any case gives video/mp4, and
                    // anything else gives video/webm.
                    val mime = if (name.endsWith(".mp4", true)) "video/mp4" else "video/webm"
                    val v = android.content.ContentValues().apply { put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/VSP Streamer")
                        // IS_PENDING 1 keeps the entry hidden from other apps until finish clears
                        // it.
                        put(android.provider.MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis()); put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1) }
                    val collection = android.provider.MediaStore.Video.Media.getContentUri(
                        android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY,
                    )
                    // insert may return null; then no stream is opened and out stays null.
                    pendingUri = act.contentResolver.insert(collection, v)
                    pendingUri?.let { act.contentResolver.openOutputStream(it, "w") }
                } else { val d = (act.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES) ?: act.filesDir).apply { mkdirs() }
                    // Reserve a file name that doesn't clash with an existing recording.
                    LegacyRecordingFile.reserve(d, name).also { legacyFile = it; name = it.name }.outputStream() }
            }.getOrNull()
            // A null stream removes any inserted entry and tells the user; later chunks then
            // return early.
            if (out == null) { discard(); act.toast("Could not save $name") }
        }
        @android.webkit.JavascriptInterface fun chunk(b64: String): Unit = synchronized(lock) {
            // Chunks that arrive with no open stream are ignored.
            val o = out ?: return
            runCatching {
                require(b64.length <= 1_400_000) { "Chunk too large" }
                val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
                // Rejects a chunk that would pass the declared size. Example: expected 1000 and
                // written 900, so a 200-byte chunk fails and the whole recording is discarded.
                require(written + bytes.size <= expected) { "Recording exceeds declared size" }
                o.write(bytes); written += bytes.size
            }.onFailure { discard(); act.toast("Could not save $name") }
        }
        @android.webkit.JavascriptInterface fun finish(): Unit = synchronized(lock) {
            // GalleryPublishPolicy decides from the written and expected counts and whether the
            // stream is still open.
            if (!GalleryPublishPolicy.shouldPublish(written, expected, out != null)) {
                discard(); act.toast("Recording was incomplete and could not be saved"); return
            }
            // The stream must flush and close cleanly before anything is published.
            if (!close()) { discard(); act.toast("Recording could not be closed and was not published"); return }
            val u = pendingUri
            if (u != null) {
                val ready = android.content.ContentValues().apply { put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0) }
                // update returns the number of rows changed; an exception counts as 0.
                val published = runCatching { act.contentResolver.update(u, ready, null, null) }.getOrDefault(0)
                if (!GalleryPublishPolicy.publishSucceeded(published)) {
                    discard(); act.toast("Gallery did not accept the recording"); return
                }
            }
            // Cleared before the toast, so a later discard cannot delete the published recording.
            pendingUri = null; legacyFile = null
            val where = if (u != null) "Gallery · Movies/VSP Streamer" else "Files/Movies"
            // Size is shown in whole MiB, rounded down; for example 5,500,000 bytes shows as 5 MB.
            act.toast("Saved $name (${written / 1024 / 1024} MB) to $where")
        }
        @android.webkit.JavascriptInterface fun fail(why: String) = synchronized(lock) { discard(); act.toast("Could not save recording") }
        /** Activity teardown: drop any unfinished recording. */
        fun abort() = synchronized(lock) { discard() }
        /**
         * out is cleared before closing, so the stream is closed once. If flush or close throws,
         * one more close is tried and false is returned; having no stream also gives false.
         */
        private fun close() = out?.let { o -> out = null; runCatching { o.flush(); o.close() }.onFailure { runCatching { o.close() } }.isSuccess } == true
        /**
         * Closes first, then deletes the MediaStore row or the legacy file, ignoring errors from
         * either.
         */
        private fun discard() {
            close()
            pendingUri?.let { runCatching { act.contentResolver.delete(it, null, null) } }
            pendingUri = null
            legacyFile?.let { runCatching { it.delete() } }
            legacyFile = null
        }
    }

    /**
     * Runs live-stream commands on the UI thread. It keeps onAir and the active destination up to
     * date, which the access watch and PaidAuthority use.
     */
    inner class LiveBridge {
        /**
         * Checks run in order: the page URL is accepted, the mobile permission is held, the values
         * are in range with no stream running, and the destination is allowed. Example: 1280x720
         * at 4500 kbps, 30 fps, h264 to an rtmps URL passes the range check, but a width of 1281
         * fails because width must be even.
         */
        @android.webkit.JavascriptInterface fun start(url: String, w: Int, h: Int, kbps: Int, platform: String, codec: String = "h264", fps: Int = 25) {
            runOnUiThread {
                val page = web.url
                if (!trustedAppPage(page ?: "")) return@runOnUiThread
                if (!paidAuthority.allows("mobile")) {
                    refuse("A signed Mobile Streaming permission is required — reopen the app while online")
                    return@runOnUiThread
                }
                // Vet every value the page supplied before it can reach a
                // foreground service; only one stream runs at a time.
                val safe = fps in listOf(15, 24, 25, 30, 50) && !onAir && codec in listOf("h264", "h265") &&
                    url.matches(Regex("^((rtmps?|srt)://)[^\\s]+$")) &&
                    w in 320..1920 && h in 240..1920 && w % 2 == 0 && h % 2 == 0 && kbps in 100..30000
                if (!safe) { refuse(if (onAir) "A live stream is already running — press Stop first" else "Invalid live stream settings"); return@runOnUiThread }
                if (!paidAuthority.allowsLive(url, platform)) {
                    refuse("This live destination is disabled by the owner"); return@runOnUiThread
                }
                // programUrl is the dashboard URL with &program=1 appended.
                val i = Intent(this@DashboardActivity, LiveService::class.java)
                    .putExtra("url", url).putExtra("w", w).putExtra("h", h).putExtra("kbps", kbps)
                    .putExtra("programUrl", URL + "&program=1")
                    .putExtra("codec", codec).putExtra("fps", fps)
                // The destination is recorded before the service starts, so the next access-watch
                // tick can check it.
                activeLiveUrl = url
                activeLivePlatform = platform
                onAir = true
                updateIdlePower()
                // API 26 and above need a foreground-service start.
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(i) else startService(i)
            }
        }
        /**
         * Clears local state first, tells PaidAuthority which destination was active, then sends
         * STOP to the service. It runs even when nothing was live.
         */
        @android.webkit.JavascriptInterface fun stop() = runOnUiThread {
            onAir = false
            updateIdlePower()
            paidAuthority.finishLive(activeLiveUrl, activeLivePlatform)
            activeLiveUrl = ""
            activeLivePlatform = ""
            // Ask the service to stop itself.
            startService(Intent(this@DashboardActivity, LiveService::class.java).setAction(LiveService.STOP))
        }
        @android.webkit.JavascriptInterface fun setBitrate(kbps: Int) = runOnUiThread {
            // The same range and permission check as the message handler, applied again here.
            if (kbps in 500..20000 && paidAuthority.allows("mobile")) LiveService.setBitrate(kbps)
        }
        /** Input level 0..2. */
        @android.webkit.JavascriptInterface fun volume(v: Double) = runOnUiThread { LiveService.volume = v.toFloat() }
    }

    /**
     * Set when pricing opens outside the WebView; cleared in onResume.
     */
    private var checkoutPending = false
    override fun onResume() {
        // Marks the activity resumed and tells idlePower before recomputing, so the screen and
        // renderer follow the new state.
        super.onResume(); activityResumed = true; idlePower.foreground = true; updateIdlePower()
        if (checkoutPending) {
            checkoutPending = false
            // The page is asked once to recheck access after the return from checkout.
            web.evaluateJavascript("window.dispatchEvent(new Event('vsp-recheck-access'))", null)
        }
    }
    /**
     * State is updated before super.onPause runs.
     */
    override fun onPause() { activityResumed = false; idlePower.foreground = false; updateIdlePower(); super.onPause() }
    /**
     * WebView history goes into the bundle, and onCreate restores it instead of loading a URL.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    /**
     * Order: a live stream is stopped first, then fullscreen is left, then page history is used,
     * and only then does the activity close.
     */
    @Deprecated("Back leaves fullscreen first, then the dashboard")
    override fun onBackPressed() {
        // Back while live stops the stream.
        if (onAir) { liveBridge.stop(); return }
        // Back leaves fullscreen first instead of dumping out of the app.
        if (custom != null) { web.evaluateJavascript("document.exitFullscreen && document.exitFullscreen()", null); return }
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The Back key is consumed here too while fullscreen is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && custom != null) { web.evaluateJavascript("document.exitFullscreen && document.exitFullscreen()", null); return true }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The revision is bumped first, so pending idle callbacks see they are stale. The static
     * listeners are cleared next, so services stop calling into this instance.
     */
    override fun onDestroy() {
        idlePowerRevision += 1
        SessionService.stateListener = null
        SessionService.guestStopListener = null
        LiveService.programPage = null
        LiveService.listener = null
        // The session service is stopped; failures are ignored.
        runCatching { stopService(Intent(this, SessionService::class.java)) }
        guestAudioOutput.setEnabled(false)
        filePicker.cancel()
        // Queued on fileExec behind any pending chunks. shutdown then lets queued work finish but
        // accepts no new tasks.
        fileExec.execute { fileSink.abort() }
        fileExec.shutdown()
        // Ends the access watch's rescheduling.
        accessHandler.removeCallbacks(accessWatch)
        idlePower.release()
        hostDualCamera.release()
        nativeCam.release()
        // A running stream keeps the engine; only its views are detached.
        if (LiveService.streaming) nativeEngine.detachViews() else nativeEngine.release()
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ndi.release()
        ndiOverlay.release()
        titleSender.stop()
        programSender.stop()
        // Taken out of the view tree first, then destroyed, so its renderer and this activity are
        // freed.
        root.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    /**
     * Only camera and microphone are ever granted. A request whose origin trustedAppPage rejects,
     * or one asking for neither resource, is denied. If every needed runtime permission is held,
     * the request is granted at once; otherwise it waits for request code 7.
     */
    private fun grantWeb(r: PermissionRequest) {
        if (!trustedAppPage(r.origin.toString())) { r.deny(); return }
        val perms = mutableListOf<String>()
        if (r.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) perms.add(Manifest.permission.CAMERA)
        if (r.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) perms.add(Manifest.permission.RECORD_AUDIO)
        // Example: the page asks for video and audio while only CAMERA is held. missing is then
        // [RECORD_AUDIO], wanted holds both resources, and the dialog is shown.
        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        val wanted = r.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()
        if (wanted.isEmpty()) { r.deny(); return }
        if (missing.isEmpty()) { r.grant(wanted); return }
        // Only one page request waits for the runtime permission dialog.
        pendingWeb?.deny()
        pendingWeb = r
        requestPermissions(missing.toTypedArray(), 7)
    }

    /**
     * pendingWeb is read before the request-code check, so for other codes it stays waiting.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pendingWeb ?: return
        if (requestCode != 7) return
        pendingWeb = null
        // Both the request's origin and the WebView's current URL must still pass, so a page that
        // changed during the dialog is denied.
        if (trustedAppPage(request.origin.toString()) && trustedAppPage(web.url ?: "")) {
            val granted = mutableListOf<String>()
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            }
            // Grants the requested resources whose runtime permission is now held. Example: both
            // requested but only CAMERA allowed grants video only.
            val allowed = request.resources.filter { it in granted }
            if (allowed.isEmpty()) {
                request.deny()
                toast("Allow Camera and Microphone for VSP Streamer in phone Settings → Apps")
            } else {
                request.grant(allowed.toTypedArray())
            }
            return
        }
        request.deny()
    }

    /**
     * Shared by every instance of the activity.
     */
    companion object {
        /**
         * Replaced on each onCreate.
         */
        internal lateinit var trialIdentity: ProductTrialIdentity
        /**
         * One thread shared by all instances, so productTrial work runs one job at a time.
         */
        private val trialExec = Executors.newSingleThreadExecutor()
        /**
         * PaidAuthority reads wall-clock time through the supplied lambda.
         */
        private val paidAuthority = PaidAuthority({ System.currentTimeMillis() }, trialDeviceKey = TrialDeviceKey)
        /**
         * Kept on the companion, so a recreated activity still knows the current stream's
         * destination.
         */
        private var activeLiveUrl = ""
        private var activeLivePlatform = ""

        // Dashboard entry URL: `tab=mobile` opens the Mobile page and
        // `app=mobile` tells the page it runs inside the native app.
        val URL = "https://broadcast.example/?tab=mobile&app=mobile"

        // Routes blob/data downloads through the AndroidFile bridge in chunks.
        private const val DL_SCRIPT = "\n(function(){\n  if (window.__vsproDl) return; window.__vsproDl = 1;\n  var CH = 512 * 1024;\n  function send(url, name){\n    if (!window.AndroidFile) return;\n    try {\n      fetch(url).then(function(r){ return r.blob(); }).then(function(b){\n        var nm = name || ('recording_' + Date.now() + '.webm');\n        var off = 0, wait = function(p, next){ Promise.resolve(p).then(next, next); };\n        function step(){\n          if (off >= b.size) { window.AndroidFile.finish(); return; }\n          // Wait for the app to write each piece so long recordings cannot flood memory.\n          var fr = new FileReader();\n          fr.onload = function(){\n            var s = String(fr.result);\n            var i = s.indexOf(',');\n            off += CH;\n            wait(window.AndroidFile.chunk(i < 0 ? '' : s.slice(i + 1)), step);\n          };\n          fr.onerror = function(){ window.AndroidFile.fail('read'); };\n          fr.readAsDataURL(b.slice(off, off + CH));\n        }\n        wait(window.AndroidFile.start(nm, b.size), step);\n      }).catch(function(){ window.AndroidFile.fail('fetch'); });\n    } catch (e) { window.AndroidFile.fail('throw'); }\n  }\n  window.__vsproSend = send;\n  var orig = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function(){\n    var d = this.getAttribute('download');\n    var h = this.href || '';\n    if (d && (h.indexOf('blob:') === 0 || h.indexOf('data:') === 0)) { send(h, d); return; }\n    return orig.apply(this, arguments);\n  };\n  document.addEventListener('click', function(e){\n    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;\n    if (!a) return;\n    var h = a.href || '';\n    if (h.indexOf('blob:') === 0 || h.indexOf('data:') === 0) {\n      e.preventDefault(); e.stopPropagation();\n      send(h, a.getAttribute('download'));\n    }\n  }, true);\n})();\n"

        // Tiny JS string escape for interpolated values.
        private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
