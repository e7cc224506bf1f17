package app.garratra.vspro.live

import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.Executors
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Sends a local video track to a remote peer as a send-only WebRTC offer. The offer and the
 * connection state are reported through [emit]; the remote answer is applied via [answer].
 */
open class NativeTrackReturn(
    factory: PeerConnectionFactory,
    track: VideoTrack,
    streamId: String,
    private val kind: String,
    private val emit: (String, String) -> Unit,
) {
    /**
     * One thread runs the answer, the timed offer and the teardown in order, so close and dispose
     * come after any answer already queued.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private var peer: PeerConnection? = null
    private var sent = false
    private var released = false
    /** Reports a local or remote description that could not be applied. */
    private val setFailure = object : SdpAdapter() {
        override fun onSetFailure(error: String?) {
            emit("${kind}ReturnState", "failed")
        }
    }

    init {
        // With no ICE servers, only the device's own host addresses are gathered.
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering must be able to reach COMPLETE, because that is what sends the offer.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        peer = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                // The offer goes out with its candidates already in the SDP, since single
                // candidates from onIceCandidate are ignored.
                if (state == PeerConnection.IceGatheringState.COMPLETE) sendOffer()
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                // Locale.ROOT keeps the state names the same, such as "connected", on every device
                // language.
                emit("${kind}ReturnState", state.name.lowercase(Locale.ROOT))
            }
            override fun onAddStream(stream: MediaStream) {}
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onIceCandidate(candidate: IceCandidate) {}
            override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onTrack(transceiver: RtpTransceiver) {}
        })
        // SEND_ONLY: the track only leaves the device; nothing is received.
        peer?.addTransceiver(
            track,
            RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                listOf(streamId),
            ),
        )
        peer?.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(description: SessionDescription) {
                peer?.setLocalDescription(setFailure, description)
            }
            override fun onCreateFailure(error: String?) {
                emit("${kind}ReturnState", "failed")
            }
        }, MediaConstraints())
        // If gathering has not completed, send whatever has gathered after a grace period.
        Handler(Looper.getMainLooper()).postDelayed({
            // Release may have shut the executor down already, and execute would then throw.
            if (!released) runCatching { exec.execute { sendOffer() } }
        }, 2000)
    }

    /**
     * Called from the gathering callback and from the timeout, on different threads; the sent flag,
     * checked and set under the lock, lets only the first one through.
     */
    @Synchronized private fun sendOffer() {
        if (sent || released) return
        // No local description yet: sent stays false, so a later trigger can still send the offer.
        val description = peer?.localDescription ?: return
        sent = true
        emit("${kind}Offer", description.description)
    }

    fun answer(sdp: String) {
        // Checked again inside the task, because release may run between this check and the task.
        if (released) return
        exec.execute {
            if (released) return@execute
            // Answers longer than 65536 characters are dropped without any report.
            if (sdp.length > 65536) return@execute
            runCatching {
                peer?.setRemoteDescription(setFailure, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
        }
    }

    fun release() {
        if (released) return
        released = true
        exec.execute {
            runCatching { peer?.close() }
            runCatching { peer?.dispose() }
            peer = null
            // Shut down last, so the work queued before release still runs.
            exec.shutdown()
        }
    }
}
