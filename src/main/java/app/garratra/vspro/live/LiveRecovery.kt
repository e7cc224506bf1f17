/*
 * Counts consecutive connection failures between start and stop, and turns each failure reason
 * into a reconnect delay, or null to give up; connected resets the count.
 */
package app.garratra.vspro.live

/**
 * Reconnect backoff for live sessions. Gives up on errors a retry cannot fix,
 * such as a rejected stream key or a malformed endpoint.
 */
internal class LiveRecovery {
    private var active = false
    private var failures = 0

    fun start() { active = true; failures = 0 }
    fun connected() { failures = 0 }
    fun stop() { active = false }

    /** Returns null when automatic reconnection must stop. */
    fun delay(reason: String): Long? {
        if (!active || Regex(
                "endpoint malformed|invalid url|auth.*(fail|reject)|unauthorized|forbidden|401|403",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(reason)) return null
        failures = minOf(failures + 1, 4)
        // The delay doubles from 3 s. Failures 1, 2 and 3 give 3000, 6000 and 12000 ms. The count
        // stays at 4, where 24000 is capped to 15000.
        return minOf(15_000L, 3_000L * (1L shl (failures - 1)))
    }
}
