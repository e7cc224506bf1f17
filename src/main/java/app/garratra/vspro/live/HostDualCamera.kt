/*
 * Runs one dual-camera negotiation at a time over NativeCam, tracked by the request id. Answers,
 * control messages and stops are applied only when their id matches the current one. Callbacks
 * from an older offer are dropped once the id changes.
 */
package app.garratra.vspro.live

import android.content.Context

class HostDualCamera(ctx: Context, private val emit: (String, String, String) -> Unit) {
    private val camera = NativeCam(ctx) { _, _ -> }
    @Volatile
    private var id = ""

    @Volatile
    var active = false
        private set

    fun offer(raw: String) {
        val request = HostDualPolicy.request(raw) ?: return
        camera.stop()
        val negotiation = request.getString("id")
        id = negotiation
        active = true
        // The closure captures this offer's id, so its events are emitted only while that offer is
        // still current.
        camera.offer(request.toString()) { method, value ->
            if (id == negotiation) emit(negotiation, method, value)
        }
    }

    fun answer(request: String, sdp: String) {
        if (request == id && sdp.length <= 65_536) camera.answer(sdp)
    }

    fun control(request: String, json: String) {
        if (request == id && json.length <= 512) camera.control(json)
    }

    fun stop(request: String) {
        if (request == id) {
            camera.stop()
            id = ""
            active = false
        }
    }

    fun stopAll() {
        camera.stop()
        id = ""
        active = false
    }

    fun release() {
        id = ""
        active = false
        camera.release()
    }
}
