/*
 * Answers a remote WebRTC offer and shows the incoming video on a SurfaceTexture. Every
 * PeerConnection step runs on one executor thread: answer() disposes the previous peer, bumps a
 * generation counter, then chains setRemoteDescription, createAnswer and setLocalDescription, each
 * hopping back onto the executor. The SDP reply goes out once, either when ICE gathering completes
 * or when a 2-second main-thread timer fires, whichever comes first. Callbacks from an older
 * generation are dropped. release() queues teardown behind any pending work and then shuts the
 * executor down.
 */
package app.garratra.vspro.live

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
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
 * Receives a program feed over WebRTC and renders the incoming video track
 * straight onto the given SurfaceTexture through an EglRenderer.
 * answer() takes an SDP offer and replies with the locally generated SDP answer.
 */
class NativeProgram(
  private val ctx: Context,
  private val target: SurfaceTexture,
  private val w: Int,
  private val h: Int,
) {
  /**
   * Set only by the current generation's onConnectionChange, and cleared on each new answer and on
   * release; volatile so other threads see updates.
   */
  @Volatile var connected = false
    private set

  /**
   * One thread orders access to pc, factory, gen and sent, which is why WebRTC callbacks re-post
   * their work here.
   */
  private val exec = Executors.newSingleThreadExecutor()
  private val egl: EglBase = EglBase.create()
  private val renderer = EglRenderer("vsp-program")
  private var factory: PeerConnectionFactory? = null
  private var pc: PeerConnection? = null
  /**
   * Example: answer A takes gen 1 and answer B takes gen 2, so A's late callbacks see 1 != 2 and
   * do nothing.
   */
  private var gen = 0          // bumped on every (re)negotiation; stale callbacks self-ignore
  /**
   * Set on the caller's thread before teardown is queued, so queued answers and pending failsafe
   * sends stop early.
   */
  @Volatile private var released = false

  /**
   * Built once and reused across answers; the codec factories share egl's context with the
   * renderer.
   */
  private fun ensureFactory(): PeerConnectionFactory {
    factory?.let { return it }
    Rtc.init(ctx)
    val f = PeerConnectionFactory.builder()
      .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
      .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
      .createPeerConnectionFactory()
    factory = f
    return f
  }

  /**
   * setDefaultBufferSize must precede createEglSurface; for example, 1280x720 gives an aspect
   * ratio of about 1.78.
   */
  init {
    // Plain EGL config, never mirrored, aspect ratio taken from the target size.
    renderer.init(egl.eglBaseContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
    target.setDefaultBufferSize(w, h)
    renderer.createEglSurface(target)
    renderer.setMirror(false)
    renderer.setLayoutAspectRatio(w.toFloat() / h.toFloat())
  }

  /** Answer the preview offer. reply(sdp) runs on the internal executor thread. */
  fun answer(offer: String, reply: (String) -> Unit) {
    exec.execute {
      if (released) return@execute
      runCatching {
        // Only one peer is live at a time; the old one is dropped before the new generation
        // starts.
        pc?.dispose(); pc = null
        connected = false
        val myGen = ++gen
        val f = ensureFactory()
        val cfg = PeerConnection.RTCConfiguration(emptyList()).apply {
          sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
          // One gather; the reply carries the full SDP.
          continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        // Local to this answer; the send closures read and write it only on the executor.
        var sent = false // belt-and-braces for the gather-complete + failsafe race
        fun send() {
          if (released) return
          exec.execute {
            // Runs on the executor, serialized with the other PeerConnection calls.
            val localSdp = pc?.localDescription
            // Nothing is sent while setLocalDescription has not yet finished.
            if (myGen == gen && !sent && localSdp != null) { sent = true; reply(localSdp.description) }
          }
        }
        val peer = f.createPeerConnection(cfg, object : PeerConnection.Observer {
          override fun onIceCandidate(c: IceCandidate) {} // single SDP carries candidates
          override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
          override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) send()
          }
          override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
            if (myGen != gen) return
            connected = s == PeerConnection.PeerConnectionState.CONNECTED
          }
          override fun onTrack(t: RtpTransceiver) {
            val tr = t.receiver.track()
            // Video feeds the renderer; any other track is disabled.
            if (tr is VideoTrack) tr.addSink(renderer) else tr?.setEnabled(false)
          }
          override fun onSignalingChange(s: PeerConnection.SignalingState) {}
          override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
          override fun onIceConnectionReceivingChange(b: Boolean) {}
          override fun onAddStream(s: MediaStream) {}
          override fun onRemoveStream(s: MediaStream) {}
          override fun onDataChannel(d: DataChannel) {}
          override fun onRenegotiationNeeded() {}
          override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
        })?.also { pc = it } ?: return@execute
        // Gathering starts only after the final setLocalDescription, and each step checks gen
        // before going on.
        peer.setRemoteDescription(object : SdpAdapter() {
          override fun onSetSuccess() = exec.execute {
            if (myGen != gen) return@execute
            peer.createAnswer(object : SdpAdapter() {
              override fun onCreateSuccess(d: SessionDescription) = exec.execute {
                if (myGen == gen) peer.setLocalDescription(SdpAdapter(), d)
              }
            }, MediaConstraints())
          }
        }, SessionDescription(SessionDescription.Type.OFFER, offer))
        // The main looper supplies only the delay; send() goes back onto the executor.
        Handler(Looper.getMainLooper()).postDelayed({ send() }, 2000) // failsafe: reply after 2 s even if gathering never reports COMPLETE
      }
    }
  }

  /**
   * Safe to call twice. Shutdown still runs tasks already queued but rejects new ones.
   */
  fun release() {
    if (released) return
    released = true
    exec.execute {
      // Bumping gen makes in-flight callbacks stale before disposal.
      gen++
      connected = false
      // Peer before factory and renderer before EGL, each wrapped so one failure doesn't skip the
      // rest.
      runCatching { pc?.dispose() }; pc = null
      runCatching { factory?.dispose() }; factory = null
      runCatching { renderer.release() }
      runCatching { egl.release() }
    }
    exec.shutdown()
  }
}
