package app.garratra.vspro.live

/** Re-evaluates the idle power state of the activity. */
internal class IdlePowerCallback(private val activity: DashboardActivity) : () -> Unit {
    /**
     * Runs on the caller's thread, with no hop to the UI thread.
     */
    override fun invoke() = activity.updateIdlePower()
}
