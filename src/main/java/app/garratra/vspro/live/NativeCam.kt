/*
 * Publishes camera video, and optionally microphone audio, over a send-only WebRTC peer
 * connection, and reports signalling and state to the caller as string events through the emitter.
 * Every public call queues work on one executor, so offer, answer, stop and release are handled in
 * the order they arrive. Each offer raises a generation counter, closes the previous session and
 * builds a new one: factory, peer connection, capture pipeline, transceivers and a control data
 * channel. Callbacks remember their generation and do nothing once it is stale. release also
 * disposes the factory and EGL context and shuts the executor down, so later calls that submit
 * work will throw.
 */
package app.garratra.vspro.live

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Native WebRTC publisher. All WebRTC state is touched only on the
 *  dedicated single-thread executor. */
class NativeCam(private val ctx: Context, private val emit: (String, String) -> Unit) {
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Created lazily by ensureFactory on the first offer; until then attachPreview returns without
     * doing anything.
     */
    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var vSource: VideoSource? = null
    private var aSource: AudioSource? = null
    private var sender: RtpSender? = null
    private var helper: SurfaceTextureHelper? = null
    /**
     * A session fills in either tracker and capturer or the dual fields below, depending on
     * whether dual capture was chosen.
     */
    private var tracker: NativeCameraTracker? = null
    private var capturer: LockedFpsCapturer? = null
    private var dual: DualCapturer? = null
    private var vSource2: VideoSource? = null
    private var helper2: SurfaceTextureHelper? = null
    private var sender2: RtpSender? = null
    private var vTrack2: VideoTrack? = null
    @Volatile var preview: SurfaceViewRenderer? = null
    private var previewReady = false // init() must run once, not per re-attach
    private var vTrack: VideoTrack? = null
    private var controlChannel: DataChannel? = null
    /**
     * The gathering-complete callback and the 2-second timer can both try to send the offer; this
     * stops the second from sending it again.
     */
    private var sentFor = -1          // generation whose offer was sent
    /**
     * Raised by offer, stop and release; closures compare their captured value with it to drop
     * stale work.
     */
    private var gen = 0
    private var fps = 25
    /**
     * Set at the start of offer and cleared by closeLocked, so it can be read from any thread.
     */
    @Volatile var active = false
        private set

    /** Attach (or re-attach) the in-app preview surface. The renderer is
     *  initialised only once; the sink is re-added on the executor so a
     *  re-attach never double-sinks. */
    fun attachPreview(r: SurfaceViewRenderer, onSize: (Int, Int) -> Unit = { _, _ -> }) {
        // Before the first offer there is no EGL context; the renderer is not stored, so the
        // caller must attach again later.
        val base = egl ?: return
        if (!previewReady) {
            r.init(base.eglBaseContext, object : RendererCommon.RendererEvents {
                override fun onFirstFrameRendered() {}
                // Report the displayed size, i.e. with the frame rotation applied.
                override fun onFrameResolutionChanged(w: Int, h: Int, rot: Int) {
                    // For example, a 1920x1080 frame with rotation 90 is reported as 1080x1920.
                    if (rot % 180 == 0) onSize(w, h) else onSize(h, w)
                }
            })
            r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            r.setEnableHardwareScaler(true)
            previewReady = true
        }
        preview = r
        // Mirror the self-preview only for the front camera; the outgoing
        // stream stays unmirrored.
        r.setMirror(capturer?.front == true)
        // Removing the sink first keeps a repeated attach to one sink; runCatching ignores
        // failures such as a track that is already disposed.
        exec.execute { vTrack?.runCatching { removeSink(r); addSink(r) } }
    }

    /**
     * Returns the cached factory. The first call also creates the EGL context that the decoder and
     * both SurfaceTextureHelpers share, which is why egl can be dereferenced later in offer.
     */
    private fun ensureFactory(): PeerConnectionFactory {
        factory?.let { return it }
        Rtc.init(ctx)
        val e = EglBase.create(); egl = e
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(VspH264EncoderFactory())
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(e.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        return f
    }

    fun offer(cfgJson: String, eventSink: ((String, String) -> Unit)? = null) {
        exec.execute {
            val my = ++gen
            // Per-generation emitter: events of a superseded generation are dropped.
            val ev: (String, String) -> Unit = { t, p -> if (my == gen) (eventSink ?: emit)(t, p) }
            runCatching {
                val cfg = JSONObject(cfgJson)
                // Tears down the previous session but keeps the factory and EGL context for reuse.
                closeLocked()
                active = true
                // Clamped to 15..30, so a requested 60 becomes 30 and 10 becomes 15.
                fps = cfg.optInt("fps", 25).coerceIn(15, 30)
                // Only two heights exist: 1080 or above gives 1080, anything lower (such as 900)
                // gives 720.
                val height = if (cfg.optInt("height", 1080) >= 1080) 1080 else 720
                // Converted from kbps to bps after clamping, so 20000 becomes 12,000,000.
                val maxBps = cfg.optInt("maxKbps", 6000)
                    .coerceIn(500, 12000) * 1000

                val f = ensureFactory()
                val ice = iceServers(cfg.optJSONArray("iceServers"))
                val rtc = PeerConnection.RTCConfiguration(ice).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    // onIceCandidate ignores trickle candidates, so the offer must carry them in
                    // its SDP; a single gathering pass ends in COMPLETE, which sends the offer.
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                    enableDscp = true
                }
                val connection = f.createPeerConnection(rtc, object : PeerConnection.Observer {
                    override fun onIceCandidate(c: IceCandidate?) {}
                    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
                    override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
                    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
                    override fun onIceConnectionReceivingChange(b: Boolean) {}
                    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {
                        if (s == PeerConnection.IceGatheringState.COMPLETE)
                            exec.execute { sendOffer(my, ev) }
                    }
                    override fun onAddStream(s: MediaStream?) {}
                    override fun onRemoveStream(s: MediaStream?) {}
                    override fun onDataChannel(d: DataChannel?) {}
                    override fun onRenegotiationNeeded() {}
                    override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
                    override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                        ev("state", s.name.lowercase())
                    }
                })
                // This failure uses emit rather than ev and is not filtered by generation.
                if (connection == null) { closeLocked(); emit("state", "failed"); return@execute }
                pc = connection

                val h = SurfaceTextureHelper.create("vsp-cam", egl!!.eglBaseContext).also { helper = it }
                val src = f.createVideoSource(false)
                vSource = src

                // Dual capture only for "mixed" or "separate", and only when the
                // device offers a usable camera pair.
                val wantDual = cfg.optString("dual")
                var dualMode = wantDual.takeIf { it == "mixed" || it == "separate" }
                // A requested dual mode is dropped when the device has no camera pair.
                if (dualMode != null && DualCapturer.pair(ctx) == null) dualMode = null
                // With requireDual, a missing pair ends the session instead of falling back to one
                // camera.
                if (cfg.optBoolean("requireDual") && dualMode == null) {
                    closeLocked()
                    ev("dual", "unsupported")
                    return@execute
                }
                // Tell the web side that the requested dual mode is unavailable.
                if ((wantDual == "mixed" || wantDual == "separate") && dualMode == null)
                    emit("dual", "unsupported")

                if (dualMode != null) {
                    val h2 = SurfaceTextureHelper.create("vsp-cam2", egl!!.eglBaseContext)
                    helper2 = h2
                    // separate: the second camera gets its own source and track.
                    val src2 = if (dualMode == "separate")
                        f.createVideoSource(false).also { vSource2 = it } else null
                    // In mixed mode src2 is null, so DualCapturer gets no second observer and only
                    // the primary track is sent.
                    val d = DualCapturer(ctx, dualMode, ev, src2?.capturerObserver, h2)
                    dual = d
                    cfg.optJSONObject("dualLook")?.let { d.configure(it) }
                    d.initialize(h, ctx, src.capturerObserver)
                    // Dual capture always starts at 1280x720, whatever height was requested.
                    d.startCapture(1280, 720, fps)
                    val t = f.createVideoTrack("vsp-video", src).also { vTrack = it }
                    preview?.let { if (previewReady) t.addSink(it) }
                    emit("preview", "ready")
                    sender = connection.addTransceiver(t, RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("vsp"))).sender
                    src2?.let {
                        val t2 = f.createVideoTrack("vsp-video-2", it).also { x -> vTrack2 = x }
                        sender2 = connection.addTransceiver(t2, RtpTransceiver.RtpTransceiverInit(
                            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("vsp2"))).sender
                    }
                    // Separate mode splits the budget between two senders with a 1.5 Mbps floor:
                    // 6000 kbps gives 3 Mbps each, and 2000 kbps gives 1 Mbps, raised to 1.5 Mbps.
                    applyRates(if (src2 != null) (maxBps / 2).coerceAtLeast(1_500_000) else maxBps, fps)
                } else {
                    val tr = NativeCameraTracker(ctx, emit).also { tracker = it }
                    // Device-locked capture profile + mirrored preview
                    val locked = LockedFpsCapturer(ctx, cfg.optString("facing") == "user", emit).also { capturer = it }
                    // Posted to the renderer's thread because the executor is not the UI thread.
                    preview?.let { r -> r.post { r.setMirror(locked.front) } }
                    // Frames pass through the tracker (analyse, then optional
                    // reframe) before reaching the encoder.
                    locked.initialize(h, ctx, object : CapturerObserver {
                        override fun onCapturerStarted(s: Boolean) = src.capturerObserver.onCapturerStarted(s)
                        override fun onCapturerStopped() = src.capturerObserver.onCapturerStopped()
                        // Each frame is analysed, then optionally replaced by a reframed copy;
                        // only that copy is released here, after the source has taken it.
                        override fun onFrameCaptured(f: VideoFrame) {
                            tr.analyse(f)
                            val done = tr.framed(f)
                            try { src.capturerObserver.onFrameCaptured(done ?: f) }
                            finally { done?.release() }
                        }
                    })
                    // Width keeps a 16:9 ratio: 1080 gives 1920 and 720 gives 1280.
                    locked.startCapture(height * 16 / 9, height, fps)
                    val t = f.createVideoTrack("vsp-video", src).also { vTrack = it }
                    preview?.let { if (previewReady) t.addSink(it) }
                    emit("preview", "ready")
                    sender = connection.addTransceiver(t, RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("vsp"))).sender
                    applyRates(maxBps, fps)
                }

                // Echo cancellation, gain control, noise suppression and the high-pass filter are
                // all requested off.
                if (!cfg.optBoolean("videoOnly")) {
                    val constraints = MediaConstraints()
                    listOf("googEchoCancellation", "googAutoGainControl", "googNoiseSuppression", "googHighpassFilter")
                        .forEach { constraints.optional.add(MediaConstraints.KeyValuePair(it, "false")) }
                    val audioSource = f.createAudioSource(constraints).also { aSource = it }
                    val track = f.createAudioTrack("vsp-audio", audioSource)
                    connection.addTransceiver(track, RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("vsp")))
                }

                // Ordered control channel; inbound messages are size-capped and
                // handled only for the current generation.
                val init = DataChannel.Init().apply { ordered = true }
                // Created before createOffer so the offer includes the data channel.
                val control = connection.createDataChannel("vsp-camera-control", init).also { controlChannel = it }
                control.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previousAmount: Long) {}
                    override fun onStateChange() { if (my == gen) emit("data-state", control.state().name.lowercase()) }
                    override fun onMessage(b: DataChannel.Buffer?) {
                        val bb = b ?: return
                        // Binary messages, messages over 16 KiB and messages from a stale session
                        // are ignored.
                        if (my == gen && !bb.binary && bb.data.remaining() <= 16 * 1024) {
                            val bytes = ByteArray(bb.data.remaining())
                            bb.data.get(bytes)
                            runCatching {
                                val m = JSONObject(String(bytes, Charsets.UTF_8))
                                // vsp-control messages are passed on as the raw text; other types
                                // are dropped unless handled below.
                                if (m.optString("t") == "vsp-control") emit("data", String(bytes, Charsets.UTF_8))
                                else if (m.optString("t") == "camera-profile" && m.optBoolean("adaptive")) {
                                    // Receiver-suggested bitrate/fps, applied on the executor.
                                    val br = m.optInt("maxBitrate", maxBps).coerceIn(300_000, 12_000_000)
                                    val fr = m.optInt("fps", fps).coerceIn(15, 30)
                                    // The generation is checked again because another offer may
                                    // have run before this task.
                                    exec.execute { if (my == gen) applyRates(br, fr) }
                                }
                            }
                        }
                    }
                })

                connection.createOffer(object : SdpAdapter() {
                    override fun onCreateSuccess(d: SessionDescription) {
                        exec.execute {
                            if (my != gen) return@execute
                            // Setting the local description starts ICE gathering, whose COMPLETE
                            // state then calls sendOffer.
                            connection.setLocalDescription(SdpAdapter(), d)
                        }
                    }
                    // Reported through ev, so a failure from a replaced session is dropped.
                    override fun onCreateFailure(e: String?) { ev("state", "failed") }
                }, MediaConstraints())
                // Send whatever has been gathered after 2 seconds. Release may have shut the executor
                // down already, and execute would then throw.
                Handler(Looper.getMainLooper()).postDelayed({
                    runCatching { exec.execute { sendOffer(my, ev) } }
                }, 2000)
            }.onFailure { closeLocked(); ev("state", "failed") }
        }
    }

    /**
     * Sends at most once per generation. If the local description is not set yet, it returns
     * without marking sentFor, so the other trigger can still send.
     */
    private fun sendOffer(my: Int, ev: (String, String) -> Unit) {
        if (my != gen || sentFor == my) return
        val desc = pc?.localDescription ?: return
        sentFor = my
        ev("offer", desc.description)
    }

    /**
     * Applied to whichever connection is current, without a generation check; errors are
     * discarded.
     */
    fun answer(sdp: String) {
        exec.execute {
            runCatching {
                pc?.setRemoteDescription(SdpAdapter(),
                    SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
        }
    }

    fun stop() {
        // Raising the generation makes pending callbacks from the closed session do nothing.
        exec.execute { gen++; active = false; closeLocked() }
    }

    fun release() {
        exec.execute {
            gen++
            active = false
            closeLocked()
            factory?.dispose(); factory = null
            egl?.release(); egl = null
            // After shutdown, any later call that submits to the executor will throw.
            exec.shutdown()
        }
    }

    /** Bridge-thread safe. */
    fun zoom(value: Double) { exec.execute { capturer?.zoom(value) } }

    /** Outgoing control/state messages; bounded and ignored unless the
     *  DataChannel is open. */
    fun data(raw: String) = exec.execute {
        // Messages are dropped silently unless at most 16 * 1024 characters long, the channel is
        // open and under 32 KiB is buffered; only a rejected send is reported.
        val c = controlChannel
        if (raw.length <= 16 * 1024 && c?.state() == DataChannel.State.OPEN && c.bufferedAmount() < 32 * 1024)
            if (!c.send(DataChannel.Buffer(ByteBuffer.wrap(raw.toByteArray(Charsets.UTF_8)), false)))
                emit("data-state", "send-failed")
    }

    /** Camera control messages, dispatched by their "t" field; anything
     *  else goes to the tracker. */
    fun control(json: String) = exec.execute {
        // Per-camera zoom for dual capture (lens "front" = 1, otherwise 0).
        runCatching { JSONObject(json).takeIf { it.optString("t") == "dualzoom" } }
            .getOrNull()?.let {
                // Each branch parses the JSON again; text that is not valid JSON falls through
                // every branch to the tracker.
                dual?.zoom(if (it.optString("lens") == "front") 1 else 0, it.optDouble("zoom", 1.0))
                return@execute
            }
        // Dual-camera configuration.
        runCatching { JSONObject(json).takeIf { it.optString("t") == "dual" } }
            .getOrNull()?.let { dual?.configure(it); return@execute }
        // Focus lock, torch and exposure.
        runCatching { JSONObject(json).takeIf { it.optString("t") == "lens" } }
            .getOrNull()?.let {
                // The first argument is false only when focus is "locked".
                capturer?.lens(it.optString("focus") != "locked", it.optBoolean("torch"), it.optDouble("exposure", 0.0))
                return@execute
            }
        // Focus point plus zoom.
        runCatching { JSONObject(json).takeIf { it.optString("t") == "point" } }
            .getOrNull()?.let { capturer?.point(it.optDouble("x", -1.0), it.optDouble("y", -1.0), it.optDouble("zoom", 1.0)); return@execute }
        // Zoom speed in milliseconds.
        runCatching { JSONObject(json).takeIf { it.optString("t") == "zspeed" } }
            .getOrNull()?.let { capturer?.speed(it.optDouble("ms", 1500.0)); return@execute }
        // Unmatched messages go to the tracker, which exists only in single-camera sessions; in
        // dual mode they are dropped.
        tracker?.control(json)
    }

    /**
     * Reads, changes and writes back each sender's parameters, since editing the copy alone has no
     * effect. Only the first encoding is changed.
     */
    private fun applyRates(maxBps: Int, fr: Int) {
        listOfNotNull(sender, sender2).forEach { s ->
            val p = s.parameters
            p.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
            p.encodings.firstOrNull()?.apply {
                maxBitrateBps = maxBps
                // The floor is 40% of the cap, for example 2.4 Mbps for a 6 Mbps cap.
                minBitrateBps = (maxBps * 0.4).toInt()
                maxFramerate = fr
            }
            s.parameters = p
        }
    }

    /**
     * Releases capture before the sources and helpers it feeds, and the connection before the
     * sources. Every field is nulled, so a second call only clears active.
     */
    private fun closeLocked() {
        active = false
        controlChannel?.run { unregisterObserver(); close(); dispose() }
        controlChannel = null
        preview?.let { r -> vTrack?.runCatching { removeSink(r) } }
        vTrack?.dispose(); vTrack = null
        vTrack2?.dispose(); vTrack2 = null
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        runCatching { dual?.stopCapture() }
        dual?.dispose(); dual = null
        vSource2?.dispose(); vSource2 = null
        helper2?.dispose(); helper2 = null
        tracker?.close(); tracker = null
        pc?.dispose(); pc = null
        // The senders belong to the disposed connection, so only the references are cleared.
        sender = null; sender2 = null
        vSource?.dispose(); vSource = null
        aSource?.dispose(); aSource = null
        helper?.dispose(); helper = null
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    private fun iceServers(a: JSONArray?): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        for (i in 0 until (a?.length() ?: 0)) {
            val o = a!!.optJSONObject(i) ?: continue
            // urls may be a single string or an array of strings.
            val urls = when (val u = o.opt("urls")) {
                is JSONArray -> (0 until u.length()).map { u.getString(it) }
                else -> listOf(u.toString())
            }
            val b = PeerConnection.IceServer.builder(urls)
            // username and credential are set only when present.
            if (o.has("username")) b.setUsername(o.getString("username"))
            if (o.has("credential")) b.setPassword(o.getString("credential"))
            out.add(b.createIceServer())
        }
        return out
    }
}
