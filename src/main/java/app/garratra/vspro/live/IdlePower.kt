/*
 * Tracks thermal status on API 29 and later and reports it as JSON, together with foreground and
 * the given service flags. start registers a listener whose callbacks run on the main thread and
 * call changed after thermal is updated; release removes that listener.
 */
package app.garratra.vspro.live

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.Executor
import org.json.JSONObject

class IdlePower(context: Context, private val changed: () -> Unit) {
    private val manager = context.getSystemService(PowerManager::class.java)
    private var listener: Any? = null
    var foreground = false
    var recording = false
    var thermal = PowerManager.THERMAL_STATUS_NONE
        private set

    fun start() {
        // Below API 29 no listener is registered, and thermal stays THERMAL_STATUS_NONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        thermal = manager.currentThermalStatus
        val value = PowerManager.OnThermalStatusChangedListener { next ->
            thermal = next
            changed()
        }
        listener = value
        manager.addThermalStatusListener(contextExecutor(), value)
    }

    fun status(state: NativeIdlePowerState): JSONObject = JSONObject()
        .put("foreground", foreground)
        .put("thermal", thermal)
        .put("screenOn", state.screenOn)
        .put("liveService", state.liveService)
        .put("recordingService", state.recordingService)
        .put("guestService", state.guestService)

    fun release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            (listener as? PowerManager.OnThermalStatusChangedListener)?.let {
                manager.removeThermalStatusListener(it)
            }
        listener = null
    }

    /**
     * Posts each callback to the main looper, so the thermal update and changed both run there.
     */
    private fun contextExecutor(): Executor = Executor {
        Handler(Looper.getMainLooper()).post(it)
    }
}
