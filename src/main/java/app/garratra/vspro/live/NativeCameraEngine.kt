/*
 * Runs a native camera and compositing pipeline in which up to five camera slots capture through
 * WebRTC capturers into a GL compositor that draws previews, a program picture and an optional
 * encoder surface. Engine work is queued on the single-thread executor `exec`, while view changes
 * and status emits run on the main looper. Camera frames and fallback program frames use a
 * newest-frame mailbox: each new frame releases the one it replaces, and at most one hand-off to
 * `exec` is queued at a time. A PeerConnectionFactory is built on demand and disposed once no
 * camera, return, program track or program input needs it, and release() tears everything down on
 * `exec` before shutting it down.
 */
package app.garratra.vspro.live

import android.app.ActivityManager
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Surface
import android.webkit.WebView
import android.widget.FrameLayout
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * `mediaActive` and `emit` are vars so that shared() can rebind them on a live instance instead of
 * building a second engine.
 */
class NativeCameraEngine(
  context: Context,
  private var mediaActive: () -> Boolean,
  private var emit: (JSONObject) -> Unit
) {
  /**
   * Bundles one slot's capture objects. `pending` holds the newest retained frame that has not yet
   * reached the compositor, and `queued` is true while a hand-off task for it sits on `exec`.
   */
  private class NativeCameraHandle(
    val helper: SurfaceTextureHelper,
    val capturer: LockedFpsCapturer,
    val source: VideoSource,
    val track: VideoTrack,
    val pending: AtomicReference<VideoFrame> = AtomicReference(),
    val queued: AtomicBoolean = AtomicBoolean(false)
  ) {
    /**
     * Releases the waiting frame first, then stops and disposes the capturer before the track,
     * source and helper it feeds. Each step is wrapped in runCatching, so one failure does not
     * skip the remaining disposals.
     */
    fun close() {
      pending.getAndSet(null)?.release()
      runCatching { capturer.stopCapture() }
      runCatching { capturer.dispose() }
      runCatching { track.dispose() }
      runCatching { source.dispose() }
      runCatching { helper.dispose() }
    }
  }

  private val ctx = context.applicationContext
  private val prefs = ctx.getSharedPreferences("vsp-native-engine", Context.MODE_PRIVATE)
  private val power = ctx.getSystemService(PowerManager::class.java)
  /**
   * Compositor, cameras, returns, factory and program fields are read and written from this single
   * thread, which is why they need no locking.
   */
  private val exec = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  // Requires Android 9+ and OpenGL ES 3.0 (0x30000).
  private val supported = Build.VERSION.SDK_INT >= 28 &&
    (ctx.getSystemService(ActivityManager::class.java)?.deviceConfigurationInfo?.reqGlEsVersion ?: 0) >= 0x30000
  /**
   * Starts at 1280×720 at 25 fps and is replaced by configure(). startCamera, startClock and
   * ensureProgramTrack read the current value.
   */
  private var config = NativeEngineConfig(enabled, 1280, 720, 25)
  private var egl: EglBase? = null
  private var compositor: NativeGlCompositor? = null
  private var views: NativeEngineViewHost? = null
  private val cameras = linkedMapOf<Int, NativeCameraHandle>()
  private val returns = linkedMapOf<Int, NativeCameraReturn>()
  private var factory: PeerConnectionFactory? = null
  private var programTrack: VideoTrack? = null
  private var programReturn: NativeProgramReturn? = null
  private var programSource: VideoSource? = null
  private var programTexture: NativeProgramTextureOutput? = null
  private var programInput: NativeProgramInput? = null
  private var programWatch: Runnable? = null
  private val pendingProgram = AtomicReference<VideoFrame>()
  private val programQueued = AtomicBoolean(false)
  private var running = false
  /**
   * Volatile because capture callbacks, the main looper and callers on other threads read it
   * without going through `exec`.
   */
  @Volatile private var released = false
  @Volatile private var programActive = false
  @Volatile private var fallback = false
  private var encoder = "Not connected"
  private var cameraSummary = "No camera"
  private var error: String? = null
  private var thermal = 0
  /**
   * Mirrors `cameras.size` so that `active` can be read off the executor thread.
   */
  @Volatile private var cameraCount = 0

  /**
   * Registered with `exec` as its executor, so it runs on the engine thread. A repeated status is
   * ignored, and a new one re-derives the compositor cadence.
   */
  private val thermalListener = PowerManager.OnThermalStatusChangedListener { status ->
    exec.execute {
      if (released || thermal == status) return@execute
      thermal = status
      compositor?.cadence(LiveService.streaming, config.fps, thermal)
      report()
    }
  }

  init {
    // The newest constructed engine becomes `current` until it is released.
    current = this
    if (Build.VERSION.SDK_INT >= 29) {
      runCatching { power.addThermalStatusListener(exec, thermalListener) }
    }
  }

  /**
   * Passes the stored preference, or null when it was never written, together with the SDK level
   * to nativeEngineEnabled, which decides the default.
   */
  val enabled: Boolean get() = nativeEngineEnabled(
    when {
      prefs.contains("enabled") -> prefs.getBoolean("enabled", false)
      else -> null
    },
    Build.VERSION.SDK_INT
  )
  val active: Boolean get() = cameraCount > 0
  val isSupported: Boolean get() = supported
  /**
   * True only after a scene has been set, while at least one camera runs and the engine is enabled
   * and supported.
   */
  val hasNativeProgram: Boolean get() = programActive && active && enabled && supported

  fun detachViews() {
    main.post {
      views?.clear()
      views = null
    }
  }

  /**
   * Any previous host is cleared first. The new host calls attachSurface and detachSurface as its
   * surfaces appear and disappear.
   */
  fun attachViews(root: FrameLayout, web: WebView) {
    main.post {
      views?.clear()
      views = NativeEngineViewHost(root, web, ::attachSurface, ::detachSurface)
    }
  }

  /**
   * The check and the preference write happen on the caller thread, but disabling tears down on
   * `exec`, so `true` is returned before teardown finishes. The compositor is released before the
   * EGL context it draws with.
   */
  fun setEnabled(next: Boolean): Boolean {
    if (!nativeEngineChangeAllowed(mediaActive() || active || LiveService.streaming)) {
      error = "Stop cameras and outputs before changing Native camera engine"
      report()
      return false
    }
    if (next && !supported) {
      error = "Native camera engine needs Android 9 or newer with OpenGL ES 3"
      report()
      return false
    }
    prefs.edit().putBoolean("enabled", next).apply()
    error = null
    if (!next) exec.execute {
      fallback = false
      stopProgramReturnLocked()
      stopProgramInput()
      stopCameras()
      compositor?.release()
      compositor = null
      egl?.release()
      egl = null
      main.post { views?.clear() }
    }
    report()
    return true
  }

  /**
   * Parsing happens on the caller thread. On an invalid packet only an error is reported, and the
   * previous config stays in effect.
   */
  fun configure(raw: JSONObject) {
    val parsed = nativeEngineConfig(raw, enabled, Build.VERSION.SDK_INT)
    if (parsed == null) { error = "Invalid native camera settings"; report(); return }
    exec.execute {
      if (!parsed.enabled || !supported || released) return@execute
      val sizeChanged = config.width != parsed.width || config.height != parsed.height
      config = parsed
      error = null
      // The program texture output is sized from the config when it is built, so a size change
      // drops the program return, and the next programReturn() call rebuilds it at the new size.
      if (sizeChanged) stopProgramReturnLocked()
      val rendered = ensureCompositor()
      rendered.format(parsed.width, parsed.height)
      rendered.cadence(LiveService.streaming, parsed.fps, thermal)
      rendered.filters(nativeFilterStacks(raw))
      startClock()
      report()
    }
  }

  /**
   * Unknown transition names fall back to "cut", and the duration is clamped to 0..1500 ms, so
   * 2000 becomes 1500 and -5 becomes 0.
   */
  fun scene(raw: JSONObject) {
    val model = nativeScene(raw) ?: return
    val transition = raw.optString("transition", "cut").let {
      if (it in setOf("cut", "fade", "wipe", "slide")) it else "cut"
    }
    val duration = raw.optInt("transitionMs", 300).coerceIn(0, 1500)
    exec.execute {
      if (!enabled || !supported) return@execute
      ensureCompositor().scene(model, transition, duration)
      programActive = true
      startClock()
    }
  }

  /**
   * Turning fallback on starts program input only while streaming or while a program return
   * exists. Turning it off always stops program input.
   */
  fun programFallback(active: Boolean) {
    exec.execute {
      fallback = active
      ensureCompositor().programFallback(active)
      if (active && (LiveService.streaming || programReturn != null)) startProgramInput()
      else if (!active) stopProgramInput()
    }
  }

  fun programOffer(sdp: String) { exec.execute { if (fallback) { startProgramInput(); programInput?.offer(sdp) } } }

  /**
   * Returns early if an input already exists, fallback is off, nothing consumes the program, or
   * the engine is released. The answer SDP is forwarded on the main thread to
   * LiveService.programPage.
   */
  private fun startProgramInput() {
    if (programInput != null || !fallback || (!LiveService.streaming && programReturn == null) || released) return
    val input = NativeProgramInput(ensureFactory(), { sdp -> main.post { LiveService.programPage?.invoke("answer", sdp) } }) { frame ->
      // Keep only the newest frame and queue at most one hand-off to the render thread.
      pendingProgram.getAndSet(frame)?.release()
      // Rechecks after the swap so that a frame stored just as the engine was released is still
      // freed.
      if (released) pendingProgram.getAndSet(null)?.release()
      else if (programQueued.compareAndSet(false, true)) {
        // execute throws once `exec` has been shut down. The failure branch resets the flag and
        // frees the frame so it does not leak.
        runCatching {
          exec.execute {
            programQueued.set(false)
            pendingProgram.getAndSet(null)?.let {
              if (released || compositor == null) it.release() else compositor?.offerProgram(it)
            }
          }
        }.onFailure { programQueued.set(false); pendingProgram.getAndSet(null)?.release() }
      }
    }
    programInput = input
    // Re-posts itself every 1500 ms to send "watch" to the page, and stops as soon as this input
    // is replaced, fallback ends, or neither streaming nor a program return remains.
    val watch = object : Runnable {
      override fun run() {
        if (released || programInput !== input || !fallback || !LiveService.streaming && programReturn == null) return
        LiveService.programPage?.invoke("watch", "")
        main.postDelayed(this, 1500)
      }
    }
    programWatch = watch
    main.post(watch)
  }

  /**
   * Removing the watch callback ends its re-posting loop. The compositor's program picture is
   * cleared as well.
   */
  private fun stopProgramInput() {
    pendingProgram.getAndSet(null)?.release()
    programWatch?.let(main::removeCallbacks)
    programWatch = null
    programInput?.release()
    programInput = null
    compositor?.clearProgram()
  }

  /**
   * Input is checked on the caller thread: slot 0..4, a non-blank id of at most 64 characters, and
   * facing "user" or "environment". Any camera already in the slot is stopped before the new one
   * starts.
   */
  fun startCamera(slot: Int, cameraId: String, facing: String) {
    if (slot !in 0..4 || cameraId.isBlank() || cameraId.length > 64 ||
      facing !in setOf("user", "environment")) return
    exec.execute {
      if (!enabled || !supported || released) { reportError("Native camera engine is unavailable"); return@execute }
      stopCameraLocked(slot)
      runCatching {
        val rendered = ensureCompositor()
        val name = "vsp-native-engine-$slot"
        // ensureCompositor on the previous line creates the EGL context if needed, so the helper
        // shares the compositor's GL context.
        val helper = SurfaceTextureHelper.create(name, egl!!.eglBaseContext)
        val capturer = LockedFpsCapturer(ctx, facing == "user", { _, _ -> }, cameraId.ifBlank { null })
        val source = ensureFactory().createVideoSource(false)
        val track = ensureFactory().createVideoTrack("vsp-native-local-$slot", source)
        val handle = NativeCameraHandle(helper, capturer, source, track)
        // The handle is stored before initialize so that callbacks can compare their capturer
        // against the slot's current one.
        cameras[slot] = handle
        cameraCount = cameras.size
        capturer.initialize(helper, ctx, object : CapturerObserver {
          override fun onCapturerStarted(ok: Boolean) {
            // The identity check keeps a late failure from an older capturer from stopping a newer
            // camera in the same slot.
            if (!ok) exec.execute {
              if (cameras[slot]?.capturer === capturer) {
                stopCameraLocked(slot); main.post { views?.remove("camera:$slot") }
                reportError("Android could not open the selected native camera")
              }
            } else cameraSummary = "${config.width}×${config.height} @ ${config.fps}"
            report()
          }
          override fun onCapturerStopped() = Unit
          override fun onFrameCaptured(frame: VideoFrame) {
            // Every frame goes to the WebRTC source first, which feeds the slot's track. It is
            // then retained once for the compositor, and that retain is balanced by a release on
            // replacement or drop.
            source.capturerObserver.onFrameCaptured(frame)
            if (released) return
            frame.retain()
            handle.pending.getAndSet(frame)?.release()
            if (handle.queued.compareAndSet(false, true)) {
              runCatching {
                exec.execute {
                  handle.queued.set(false)
                  val pending = handle.pending.getAndSet(null) ?: return@execute
                  // The frame is dropped if the engine was released or the slot now holds a
                  // different capturer.
                  if (released || cameras[slot]?.capturer !== capturer) pending.release()
                  else rendered.offer(slot, pending)
                }
              }.onFailure { handle.queued.set(false); handle.pending.getAndSet(null)?.release() }
            }
          }
        })
        capturer.startCapture(config.width, config.height, config.fps)
        report()
      }.onFailure {
        // Startup failure removes and closes the partially built handle, so the slot stays empty.
        cameras.remove(slot)?.close()
        cameraCount = cameras.size
        reportError("Native camera startup failed; WebView fallback is available")
      }
    }
  }

  /**
   * Non-finite values are ignored, and finite values are clamped to 1..10, so 12.5 becomes 10. The
   * speed is set before the zoom it applies to.
   */
  fun zoom(slot: Int, value: Double, speedMs: Double = 1500.0) {
    exec.execute {
      if (slot in 0..4 && value.isFinite()) cameras[slot]?.capturer?.let {
        it.speed(speedMs)
        it.zoom(value.coerceIn(1.0, 10.0))
      }
    }
  }

  fun lens(slot: Int, autoFocus: Boolean, torch: Boolean, exposure: Double) {
    exec.execute { if (slot in 0..4 && exposure.isFinite()) cameras[slot]?.capturer?.lens(autoFocus, torch, exposure.coerceIn(-1.0, 1.0)) }
  }

  /**
   * Replaces any existing return for the slot. Its signaling is emitted on the main thread as a
   * nativeEngine message that carries the slot and the SDP.
   */
  fun cameraReturn(slot: Int) {
    exec.execute {
      val handle = cameras[slot] ?: return@execute
      returns.remove(slot)?.release()
      returns[slot] = NativeCameraReturn(ensureFactory(), handle.track, slot, { method, value ->
        main.post { emit(JSONObject().put("target", "nativeEngine").put("method", method).put("value", JSONObject().put("slot", slot).put("sdp", value))) }
      })
    }
  }

  fun cameraAnswer(slot: Int, sdp: String) { exec.execute { returns[slot]?.answer(sdp) } }
  fun stopCameraReturn(slot: Int) { exec.execute { returns.remove(slot)?.release(); disposeFactoryIfIdle() } }

  /**
   * Only one program return exists at a time. If construction fails, stopProgramReturnLocked rolls
   * back whatever was already built.
   */
  fun programReturn() {
    exec.execute {
      if (!enabled || !supported || released || programReturn != null) return@execute
      runCatching {
        val track = ensureProgramTrack()
        programReturn = NativeProgramReturn(ensureFactory(), track) { method, value ->
          main.post { emit(JSONObject().put("target", "nativeEngine").put("method", method).put("value", value)) }
        }
        if (fallback) startProgramInput()
      }.onFailure { stopProgramReturnLocked(); reportError("Native Program output could not start") }
    }
  }

  fun programAnswer(sdp: String) { exec.execute { programReturn?.answer(sdp) } }
  fun stopProgramReturn() { exec.execute { stopProgramReturnLocked() } }

  /**
   * Builds the program source and track once. The texture output feeds rendered frames into the
   * source's observer.
   */
  private fun ensureProgramTrack(): VideoTrack {
    programTrack?.let { return it }
    val source = ensureFactory().createVideoSource(false)
    val track = ensureFactory().createVideoTrack("vsp-native-program", source)
    // lateinit lets the release callback refer to `output` before the constructor returns. When
    // `exec` rejects the task after shutdown, the callback runs on the main thread instead.
    lateinit var output: NativeProgramTextureOutput
    output = NativeProgramTextureOutput(config.width, config.height, egl!!, { source.capturerObserver.onFrameCaptured(it) }) {
      runCatching { exec.execute { output.releasedFrame() } }.onFailure { main.post { output.releasedFrame() } }
    }
    programSource = source
    programTrack = track
    programTexture = output
    ensureCompositor().attachProgramOutput(output)
    return track
  }

  /**
   * Must run on `exec`. Disposal goes from the consumer (the return) to the compositor's
   * program-source output, then the track before its source, and finally the factory if nothing
   * else needs it.
   */
  private fun stopProgramReturnLocked() {
    programReturn?.release(); programReturn = null
    compositor?.detach("program-source"); programTexture = null
    programTrack?.dispose(); programTrack = null
    programSource?.dispose(); programSource = null
    disposeFactoryIfIdle()
  }

  fun stopCamera(slot: Int) {
    exec.execute { stopCameraLocked(slot); main.post { views?.remove("camera:$slot") }; report() }
  }

  /**
   * Slots -1..4 are accepted, a "program" view ignores the slot, and the rect is scaled by the
   * display density.
   */
  fun view(kind: String, slot: Int, raw: JSONObject) {
    val rect = nativeViewRect(raw, ctx.resources.displayMetrics.density)
    val id = when {
      slot !in -1..4 -> return
      kind == "program" -> "program"
      kind == "camera" -> "camera:$slot"
      else -> return
    }
    main.post { views?.update(id, rect) }
  }

  /**
   * Parsed on the caller thread and applied only if a compositor already exists, so titles sent
   * before any compositor exists are dropped.
   */
  fun titles(packet: ByteArray) {
    val layer = nativeTitleLayer(packet) ?: return
    exec.execute { compositor?.titles(layer) }
  }

  fun lut(packet: ByteArray) {
    val (slot, lut) = nativeLut(packet) ?: return
    exec.execute { if (enabled && supported && !released) ensureCompositor().lut(slot, lut) }
  }

  /**
   * The completion always runs on the main thread and receives false when the preconditions fail.
   * On success the cadence is switched to its streaming form.
   */
  fun attachEncoder(surface: SurfaceTexture, completion: (Boolean) -> Unit) {
    exec.execute {
      if (!enabled || !supported || released || !hasNativeProgram) { main.post { completion(false) }; return@execute }
      val ok = ensureCompositor().attach("encoder", surface)
      if (ok) {
        encoder = "Hardware surface"
        compositor?.cadence(true, config.fps, thermal)
        if (fallback) startProgramInput()
        startClock(); report()
      }
      main.post { completion(ok) }
    }
  }

  /**
   * Stops program input as well, so fallback frames stop along with the encoder.
   */
  fun detachEncoder() {
    exec.execute {
      stopProgramInput()
      compositor?.detach("encoder"); encoder = "Not connected"
      compositor?.cadence(false, config.fps, thermal); report()
    }
  }

  /**
   * Does nothing when no compositor exists.
   */
  fun configureNdi(
    active: Boolean,
    width: Int,
    height: Int,
    rateN: Int,
    rateD: Int,
    sink: ((ByteBuffer, Int, Int) -> Unit)?
  ) {
    if (released) return
    exec.execute { compositor?.configureNdi(active, width, height, rateN, rateD, sink) }
  }

  /**
   * Called on the main thread through report(), so it reads engine fields without going through
   * `exec`.
   */
  fun status(): JSONObject = nativeEngineStatus(
    supported,
    enabled,
    active,
    config,
    thermal,
    compositor?.draws ?: 0L,
    encoder,
    cameraSummary,
    error
  ).put("cameras", nativeCameraCatalog(ctx))
    .put("fallback", fallback)
    .put("handoffs", returns.size)
    .put("programOutput", programReturn != null)
    .put("ndiReadbacks", compositor?.ndiReadbacks ?: 0L)

  fun report() { main.post { if (!released) emit(status()) } }
  /**
   * Building the encoder factory needs the compositor's EGL context, so this throws if
   * ensureCompositor has never run.
   */
  private fun ensureFactory(): PeerConnectionFactory {
    factory?.let { return it }
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
    factory = PeerConnectionFactory.builder()
      .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl?.eglBaseContext ?: throw IllegalStateException("Native GPU is not ready"), true, true))
      .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext))
      .createPeerConnectionFactory()
    return factory!!
  }
  /**
   * The EGL context is created once with NATIVE_GPU_CONFIG and shared by the compositor, camera
   * helpers and program output.
   */
  private fun ensureCompositor() = compositor ?: run {
    if (egl == null) egl = EglBase.create(null, NATIVE_GPU_CONFIG)
    NativeGlCompositor(egl!!).also { compositor = it; current = this }
  }
  internal fun attachSurface(key: String, surface: Surface) { exec.execute { if (enabled && supported && !released) ensureCompositor().attach(key, surface) } }
  internal fun detachSurface(key: String) { exec.execute { compositor?.detach(key) } }

  /**
   * `running` ensures a single tick chain. Only release() clears it, so the clock keeps running
   * until then.
   */
  private fun startClock() {
    if (running || released) return
    running = true
    val tick = object : Runnable {
      override fun run() {
        if (released || !running) return
        exec.execute {
          compositor?.render()
          val base = nativeEngineCadence(LiveService.streaming, config.fps, thermal)
          val cadence = compositor?.outputCadence(base) ?: base
          // Next tick follows the faster of preview and program rates, at most every 15 ms.
          main.postDelayed(this, (1000L / maxOf(cadence.previewFps, cadence.programFps)).coerceAtLeast(15L))
        }
      }
    }
    main.post(tick)
  }

  /**
   * While streaming, only the views are cleared, and cameras and program keep feeding the output.
   */
  fun stop() {
    exec.execute {
      if (!LiveService.streaming) {
        programActive = false
        stopProgramReturnLocked()
        stopProgramInput()
        stopCameras()
      } else main.post { views?.clear() }
      report()
    }
  }

  /**
   * Returns are released before the cameras whose tracks they carry.
   */
  private fun stopCameras() {
    returns.values.forEach(NativeCameraReturn::release)
    returns.clear()
    cameras.values.forEach(NativeCameraHandle::close)
    cameras.clear()
    cameraCount = 0
    cameraSummary = "No camera"
    disposeFactoryIfIdle()
    main.post { views?.clear() }
  }

  /**
   * The factory is disposed only when no camera, camera return, program track or program input
   * still depends on it.
   */
  private fun disposeFactoryIfIdle() {
    if (cameras.isEmpty() && returns.isEmpty() && programTrack == null && programInput == null) {
      runCatching { factory?.dispose() }
      factory = null
    }
  }

  /**
   * Expects to run on `exec`. It releases the slot's return before its camera and clears the
   * compositor slot.
   */
  internal fun stopCameraLocked(slot: Int) {
    returns.remove(slot)?.release()
    cameras.remove(slot)?.close()
    cameraCount = cameras.size
    compositor?.clearSlot(slot)
  }

  internal fun reportError(message: String) { error = message; report() }

  /**
   * The flags are set on the caller thread so that callbacks stop at once. The teardown queued
   * here runs after earlier tasks, and shutdown comes last, after which frame hand-offs take their
   * failure paths.
   */
  fun release() {
    if (released) return
    released = true
    running = false
    programActive = false
    if (Build.VERSION.SDK_INT >= 29) runCatching { power.removeThermalStatusListener(thermalListener) }
    exec.execute {
      stopProgramReturnLocked()
      stopProgramInput()
      stopCameras()
      compositor?.release(); compositor = null
      egl?.release(); egl = null
      main.post { views?.clear() }
      if (current === this@NativeCameraEngine) current = null
      exec.shutdown()
    }
  }

  companion object {
    /**
     * Cleared only by the engine that still holds it.
     */
    @Volatile var current: NativeCameraEngine? = null
      private set

    /**
     * Reuses a live instance and rebinds its callbacks, so `context` is only used when a new
     * engine has to be built.
     */
    fun shared(context: Context, active: () -> Boolean, emitter: (JSONObject) -> Unit): NativeCameraEngine {
      val existing = current
      if (existing != null && !existing.released) {
        existing.mediaActive = active
        existing.emit = emitter
        return existing
      }
      return NativeCameraEngine(context, active, emitter)
    }
  }
}
