package app.garratra.vspro.live

import org.json.JSONObject

object HostDualPolicy {
    /**
     * Only the validated id is taken from the input, and every other field is fixed. Malformed
     * JSON or a missing id yields null.
     */
    fun request(raw: String): JSONObject? = runCatching {
        val value = JSONObject(raw)
        val request = value.getString("id")
        if (!Regex("[a-zA-Z0-9-]{1,64}").matches(request)) return null
        JSONObject()
            .put("id", request)
            .put("dual", "separate")
            .put("requireDual", true)
            .put("videoOnly", true)
            .put("fps", 25)
            .put("height", 720)
            .put("maxKbps", 8000)
    }.getOrNull()
}
