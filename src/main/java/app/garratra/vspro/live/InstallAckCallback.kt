/*
 * Tells the page a file message arrived by posting an AndroidFile ack with value true, on the UI
 * thread, through the reply proxy given at construction.
 */
package app.garratra.vspro.live

import androidx.webkit.JavaScriptReplyProxy
import org.json.JSONObject

/** Acknowledges a file message to the page (native → JS). */
internal class InstallAckCallback(
    private val activity: DashboardActivity,
    private val proxy: JavaScriptReplyProxy,
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            // Posting errors are discarded.
            runCatching {
                proxy.postMessage(
                    JSONObject()
                        .put("target", "AndroidFile")
                        .put("method", "ack")
                        .put("value", true)
                        .toString(),
                )
            }
        }
    }
}
