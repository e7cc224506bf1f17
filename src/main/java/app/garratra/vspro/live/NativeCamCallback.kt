package app.garratra.vspro.live

import org.json.JSONObject

/** Forwards a native camera message to the page (native → JS). */
internal class NativeCamCallback(private val activity: DashboardActivity) : (String, String) -> Unit {
    override fun invoke(m: String, v: String) {
        // The reply proxy is used only from the UI thread.
        activity.runOnUiThread {
            runCatching {
                // Dropped silently while camReply is null or if the post throws.
                activity.camReply?.postMessage(JSONObject().put("target", "AndroidCam").put("method", m).put("value", v).toString())
            }
        }
    }
}
