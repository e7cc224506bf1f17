/*
 * Turns a raw offer into a fixed request that keeps only the id, which must be 1 to 64 letters,
 * digits or hyphens. Bad JSON or a missing id gives null.
 */
package app.garratra.vspro.live

import org.json.JSONObject

object HostDualPolicy {
    fun request(raw: String): JSONObject? = runCatching {
        val input = JSONObject(raw)
        val id = input.getString("id")
        if (!Regex("[a-zA-Z0-9-]{1,64}").matches(id)) return null
        JSONObject()
            .put("id", id)
            .put("dual", "separate")
            .put("requireDual", true)
            .put("videoOnly", true)
            .put("fps", 25)
            .put("height", 720)
            .put("maxKbps", 8000)
    }.getOrNull()
}
