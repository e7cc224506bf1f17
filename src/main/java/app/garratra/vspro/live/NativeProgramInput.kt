/*
 * Accepts one remote WebRTC offer, answers it with the local SDP and forwards received video
 * frames to a consumer. Setup, frame delivery, the answer fallback and teardown all run on one
 * single-thread executor, so they happen in the order they were submitted. Frames arrive on the
 * WebRTC sink thread and pass through a one-slot mailbox, so a slow consumer only ever sees the
 * latest frame. After release(), new offers and frames are dropped, and the peer is closed and
 * disposed on the executor.
 */
package app.garratra.vspro.live

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack

/**
 * Receives a WebRTC offer, replies with the local SDP through `answer` and hands the
 * received video frames to the `frame` callback, one at a time, on its own executor.
 * Tracks that are not video are disabled.
 */
class NativeProgramInput(
    private val factory: PeerConnectionFactory,
    private val answer: (String) -> Unit,
    private val frame: (VideoFrame) -> Unit,
) {
    /**
     * Single thread, so the peer setup, each frame callback, the delayed answer and teardown never
     * overlap.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private var peer: PeerConnection? = null

    private var released = false

    private var answered = false

    private var offered = false

    /** Keeps only the newest frame; the previous one is released when it is replaced. */
    private val pendingFrame = AtomicReference<VideoFrame?>()
    /**
     * True while a delivery task is queued, so a burst of frames schedules only one task.
     */
    private val frameQueued = AtomicBoolean(false)

    fun offer(sdp: String) {
        if (released) return
        exec.execute {
            // Only the first offer is handled, and later ones are ignored even if the first
            // failed.
            if (released || answered || offered) return@execute
            // Ignores SDP offers that are too large.
            if (sdp.length > 200_000) return@execute
            // Set before setup runs, so an exception inside runCatching still blocks any retry.
            offered = true
            runCatching {
                // No ICE servers are configured, and candidates are gathered once, so gathering
                // can reach COMPLETE.
                val config = PeerConnection.RTCConfiguration(emptyList()).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                }
                val pc =
                    factory.createPeerConnection(
                        config,
                        object : PeerConnection.Observer {
                            override fun onSignalingChange(state: PeerConnection.SignalingState) {}

                            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}

                            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {}

                            override fun onIceConnectionReceivingChange(receiving: Boolean) {}

                            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                                // Candidates are not sent one by one (onIceCandidate is empty), so
                                // the answer waits until gathering is done and the local
                                // description carries them.
                                if (state == PeerConnection.IceGatheringState.COMPLETE) sendAnswer()
                            }

                            override fun onIceCandidate(candidate: IceCandidate) {}

                            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

                            override fun onAddStream(stream: MediaStream) {}

                            override fun onRemoveStream(stream: MediaStream) {}

                            override fun onDataChannel(channel: DataChannel) {}

                            override fun onRenegotiationNeeded() {}

                            override fun onAddTrack(
                                receiver: RtpReceiver,
                                streams: Array<out MediaStream>,
                            ) {}

                            override fun onTrack(transceiver: RtpTransceiver) {
                                val track = transceiver.receiver.track()
                                if (track is VideoTrack) {
                                    track.addSink { fr ->
                                        if (released) return@addSink
                                        // WebRTC releases the frame after the callback; retain keeps
                                        // it alive until the executor delivers it.
                                        fr.retain()
                                        // Replaces any frame not yet delivered and releases it, so
                                        // frames are dropped, not queued.
                                        pendingFrame.getAndSet(fr)?.release()
                                        // release() may have cleared the slot just before this
                                        // store, so the frame is taken back here to avoid holding
                                        // it.
                                        if (released) {
                                            pendingFrame.getAndSet(null)?.release()
                                            return@addSink
                                        }
                                        // Only the thread that flips false to true schedules
                                        // delivery, and later frames just overwrite the slot.
                                        if (frameQueued.compareAndSet(false, true)) {
                                            runCatching {
                                                exec.execute {
                                                    // Cleared before taking the frame, so a frame
                                                    // arriving while frame() runs schedules a new task.
                                                    frameQueued.set(false)
                                                    val pending = pendingFrame.getAndSet(null) ?: return@execute
                                                    if (released) pending.release() else frame(pending)
                                                }
                                            }.onFailure {
                                                // release may shut the executor down between the two checks;
                                                // the retained frame is released and the queue freed.
                                                frameQueued.set(false)
                                                pendingFrame.getAndSet(null)?.release()
                                            }
                                        }
                                    }
                                } else {
                                    // Non-video tracks, such as audio, are turned off.
                                    track?.setEnabled(false)
                                }
                            }
                        },
                    ) ?: return@execute
                // Stored on the executor, so release's close and dispose, also on the executor,
                // always see it.
                peer = pc
                // setRemoteDescription, then createAnswer, then setLocalDescription, which gives
                // sendAnswer a local description to read.
                pc.setRemoteDescription(
                    object : SdpAdapter() {
                        override fun onSetSuccess() {
                            pc.createAnswer(
                                object : SdpAdapter() {
                                    override fun onCreateSuccess(description: SessionDescription) {
                                        pc.setLocalDescription(SdpAdapter(), description)
                                    }
                                },
                                MediaConstraints(),
                            )
                        }
                    },
                    SessionDescription(SessionDescription.Type.OFFER, sdp),
                )
                // Fallback if gathering has not completed after 2000 ms, which sends whatever
                // local description exists then. runCatching covers an executor already shut down
                // by release().
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!released) runCatching { exec.execute { sendAnswer() } }
                }, 2_000)
            }
        }
    }

    /**
     * Runs at most once, and does nothing until a local description exists. Gathering completes on
     * a WebRTC thread while the fallback runs on the executor, so the check and set are locked.
     */
    @Synchronized private fun sendAnswer() {
        if (answered || released) return
        // Returns without setting answered, so a later COMPLETE or fallback call can still send.
        val local = peer?.localDescription ?: return
        answered = true
        answer(local.description)
    }

    fun release() {
        // Repeated calls do nothing.
        if (released) return
        released = true
        // Drops the frame waiting for delivery, and delivery tasks already queued will find the
        // slot empty.
        pendingFrame.getAndSet(null)?.release()
        // Queued on the executor, so tasks submitted earlier finish first. shutdown() comes last,
        // and any later submission is rejected.
        exec.execute {
            runCatching { peer?.close() }
            runCatching { peer?.dispose() }
            peer = null
            exec.shutdown()
        }
    }
}
