/*
 * Sends the page a JSON message targeted at AndroidHostDual carrying the id, method and value,
 * posted on the UI thread.
 */
package app.garratra.vspro.live

import org.json.JSONObject

/** Forwards a host dual-camera message to the page (native → JS). */
internal class HostDualMessageCallback(private val activity: DashboardActivity) :
    (String, String, String) -> Unit {
    override fun invoke(id: String, method: String, value: String) {
        activity.runOnUiThread {
            // Errors while posting are discarded; a null hostDualReply sends nothing.
            runCatching {
                activity.hostDualReply?.postMessage(
                    JSONObject()
                        .put("target", "AndroidHostDual")
                        .put("id", id)
                        .put("method", method)
                        .put("value", value)
                        .toString(),
                )
            }
        }
    }
}
