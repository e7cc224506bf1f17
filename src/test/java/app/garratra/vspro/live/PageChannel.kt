/*
 * Robolectric shadows and a test helper that stand in for the WebView host and device services.
 * The WebView shadows report every feature as supported and capture the view and message listener
 * the app registers. PageChannel then posts JSON messages to that listener as the page would and
 * collects replies from a fake reply proxy. Other shadows keep thermal listeners, concurrent
 * camera ids and every evaluated script in companion lists a test can read or set. All this state
 * is static and shared across instances and tests, and send needs the app to have registered its
 * listener first.
 */
package app.garratra.vspro.live

import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.Executor

/** The WebView's side of the message channel (the host's part): features on, listener handed to the test. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        /**
         * Always true, so the app takes every feature-gated WebView path.
         */
        @JvmStatic @Implementation fun isFeatureSupported(feature: String) = true
    }
}

@Implements(WebSettingsCompat::class)
class ShadowWebSettingsCompat {
    companion object {
        /**
         * Does nothing; the header allow list has no effect in tests.
         */
        @JvmStatic @Implementation fun setRequestedWithHeaderOriginAllowList(settings: WebSettings, allowList: Set<String>) = Unit
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        /**
         * Only the last registered view and listener are kept; a second registration replaces the
         * first.
         */
        var view: WebView? = null
        var listener: WebViewCompat.WebMessageListener? = null
        val startScripts = mutableListOf<String>()

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            this.view = view; this.listener = listener
        }

        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler? {
            // Scripts are recorded for inspection, and no script handler is returned.
            startScripts += script
            return null
        }
    }
}

/** The device's thermal service (the host's part): listeners are kept and can be told a new status. */
@Implements(PowerManager::class)
class ShadowThermalPowerManager : ShadowPowerManager() {
    @Implementation
    protected fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) {
        // Listeners are kept with their executors so a test can tell them a new status on the
        // executor the app chose.
        thermalListeners += executor to listener
    }

    @Implementation
    protected fun removeThermalStatusListener(listener: PowerManager.OnThermalStatusChangedListener) {
        // Removal matches by identity, so only that exact listener object is dropped.
        thermalListeners.removeAll { it.second === listener }
    }

    companion object {
        val thermalListeners = mutableListOf<Pair<Executor, PowerManager.OnThermalStatusChangedListener>>()
    }
}

/** The device's camera service (the host's part): which cameras can stream at the same time. */
@Implements(CameraManager::class)
class ShadowConcurrentCameraManager : ShadowCameraManager() {
    @Implementation(minSdk = 30)
    protected fun getConcurrentCameraIds(): Set<Set<String>> = concurrent

    companion object {
        var concurrent: Set<Set<String>> = emptySet()
    }
}

/** Keeps every script the app evaluates in the page, in order. */
@Implements(WebView::class)
class ShadowScriptWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded under the list's lock, then handed to the normal shadow so callbacks behave as
        // before.
        synchronized(scripts) { scripts += script }
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** Plays the page: sends {target, method, args} as the facade does and reads the replies as the page would. */
class PageChannel {
    val replies = mutableListOf<JSONObject>()
    val web: WebView get() = ShadowWebViewCompat.view!!
    /**
     * Stands in for the page: string replies are parsed as JSON and kept, while binary replies are
     * dropped.
     */
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { synchronized(replies) { replies += JSONObject(message) } }
        override fun postMessage(message: ByteArray) = Unit
    }

    /**
     * The origin and mainFrame flag are passed to the listener as the sender's, so tests can send
     * from another origin or from a subframe.
     */
    fun send(target: String, method: String, vararg args: Any?, origin: String = "https://broadcast.example", mainFrame: Boolean = true) {
        val body = JSONObject().put("target", target).put("method", method).put("args", JSONArray(args))
        // The WebView shadow must already hold a view and a listener, or the !! throws.
        ShadowWebViewCompat.listener!!.onPostMessage(web, WebMessageCompat(body.toString()), Uri.parse(origin), mainFrame, proxy)
        // Idling the main looper runs whatever the handler posted, so main-thread replies are in
        // place when send returns.
        idle()
    }

    fun sendBytes(bytes: ByteArray) {
        ShadowWebViewCompat.listener!!.onPostMessage(web, WebMessageCompat(bytes), Uri.parse("https://broadcast.example"), true, proxy)
        idle()
    }

    /**
     * True if any evaluated script contains the text.
     */
    fun evaluated(part: String) = synchronized(ShadowScriptWebView.scripts) { ShadowScriptWebView.scripts.any { part in it } }

    fun reply(target: String, method: String): JSONObject? =
        synchronized(replies) { replies.lastOrNull { it.optString("target") == target && it.optString("method") == method } }

    /** Waits (running the main looper) until a reply for target/method arrives. */
    fun await(target: String, method: String): JSONObject {
        awaitUntil { reply(target, method) != null }
        return reply(target, method)!!
    }

    fun finishPage(url: String = DashboardActivity.URL) {
        // Delivers onPageFinished to the client the app installed, as though the page at url had
        // loaded.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        idle()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Polls every 10 ms and idles the main looper each round, so main-thread work advances
         * while background threads run; after timeoutMs (5 s by default), check throws
         * IllegalStateException "timed out".
         */
        fun awaitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                idle(); Thread.sleep(10)
            }
        }
    }
}
