/*
 * Posts the engine status object to the page as the value of a nativeEngine status message on the
 * UI thread; a null nativeEngineReply sends nothing and errors are discarded.
 */
package app.garratra.vspro.live

import org.json.JSONObject

/** Forwards the native engine status to the page (native → JS). */
internal class NativeEngineStatusCallback(private val activity: DashboardActivity) : (JSONObject) -> Unit {
    override fun invoke(status: JSONObject) {
        activity.runOnUiThread {
            runCatching {
                activity.nativeEngineReply?.postMessage(
                    JSONObject().put("target", "nativeEngine").put("method", "status").put("value", status).toString(),
                )
            }
        }
    }
}
