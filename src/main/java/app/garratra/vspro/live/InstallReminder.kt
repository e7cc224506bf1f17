/*
 * Holds the preference names and reminder text. shouldShow is true only for the streamer flavor,
 * when playStoreLive is false and the reminder is not yet seen.
 */
package app.garratra.vspro.live

internal object InstallReminder {
    const val PREFS = "direct_apk_install"
    const val SEEN = "auto_blocker_restore_seen"
    const val MESSAGE = "Turn Auto Blocker back on in Settings → Security and privacy."

    fun shouldShow(streamerFlavor: Boolean, playStoreLive: Boolean, alreadySeen: Boolean) =
        streamerFlavor && !playStoreLive && !alreadySeen
}
