/*
 * Initializes the WebRTC peer connection factory at most once per process, using the application
 * context; init is synchronized, so concurrent callers cannot both initialize.
 */
package app.garratra.vspro.live

import android.content.Context

import org.webrtc.PeerConnectionFactory

/**
 * Initializes WebRTC once for the whole process.
 */
object Rtc {

    @Volatile private var done = false

    @Synchronized
    fun init(ctx: Context) {
        if (done) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions
                .builder(ctx.applicationContext)
                .createInitializationOptions()
        )
        // Set only after initialize returns, so a call that throws leaves init retryable.
        done = true
    }
}
