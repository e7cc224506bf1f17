package app.garratra.vspro.live

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Base SdpObserver with no-op defaults so callers override only what they need. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(d: SessionDescription) {}
    /**
     * Failures are ignored by default; override to surface the error string.
     */
    override fun onCreateFailure(e: String?) {}
    override fun onSetSuccess() {}
    override fun onSetFailure(e: String?) {}
}
