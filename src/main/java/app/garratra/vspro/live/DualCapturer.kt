/*
 * Streams a back and a front camera at the same time into WebRTC. startCapture finds a concurrent
 * pair, reads each camera's orientation, zoom limits and fps ranges, and opens both cameras with a
 * DualCapturerDeviceCallback on the handler thread. Each camera feeds its own
 * SurfaceTextureHelper, and onFrame orients every frame before routing it. In "separate" mode
 * frames go straight to observer or second; otherwise the front frame is stored and mix draws it
 * with each back frame into a pooled texture on helper's GL thread. initialize must run before
 * startCapture, stopCapture clears alive before tearing down, and dispose frees the pool and ends
 * the thread.
 */
package app.garratra.vspro.live

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.view.Surface
import android.view.WindowManager
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.webrtc.CapturerObserver
import org.webrtc.GlRectDrawer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.YuvConverter

// Opens a back (index 0) and a front (index 1) camera at once through Camera2, each with a locked
// AE target fps range. "separate" hands the back camera's frames to observer and the front's to
// second; "mixed" draws both into one DualLayout frame for observer.
class DualCapturer(
    private val ctx: Context,
    internal val mode: String,
    internal val emit: (String, String) -> Unit,
    internal val second: CapturerObserver?,
    private val secondHelper: SurfaceTextureHelper,
) : VideoCapturer {

    /** Camera callbacks and zoom work run on this one thread. */
    private val thread = HandlerThread("vsp-dual-camera").apply { start() }
    /**
     * Passed to openCamera and setRepeatingRequest, so device callbacks, repeating requests and
     * every zoom post run in order on thread.
     */
    internal val handler = Handler(thread.looper)

    /**
     * Set only by initialize; startCapture, mix and stopCapture read it, so calling them before
     * initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var helper: SurfaceTextureHelper
    /**
     * Receives the back camera's frames in "separate" mode and every mixed frame otherwise; it is
     * also told of a failed start and of the stop.
     */
    internal lateinit var observer: CapturerObserver
    @Volatile internal var alive = true
    /**
     * Slot 0 is the back camera and slot 1 the front, in the order pair returns; these per-camera
     * arrays share that indexing, and stopCapture nulls devices, sessions and builders together.
     */
    internal val devices = arrayOfNulls<CameraDevice>(2)
    internal val sessions = arrayOfNulls<CameraCaptureSession>(2)
    internal val builders = arrayOfNulls<CaptureRequest.Builder>(2)
    /**
     * Upper zoom bound per camera, 1.0 until startCapture reads the characteristics; zoom clamps
     * every request to it.
     */
    internal val maxZoom = doubleArrayOf(1.0, 1.0)
    /**
     * Sensor orientation in degrees per camera, read by onFrame; these starting values stay only
     * when a camera does not report SENSOR_ORIENTATION.
     */
    private val sensor = intArrayOf(90, 270)
    /**
     * Active pixel array per camera, the frame for crop-region zoom on cameras without a usable
     * zoom ratio.
     */
    private val active = arrayOfNulls<Rect>(2)
    /**
     * Non-null only from API 30 and only when the range's upper bound is above 1.
     */
    private val ratioRange = arrayOfNulls<Range<Float>>(2)
    /**
     * Kept so stopCapture can release the Surfaces handed to the cameras.
     */
    private val surfaces = arrayOfNulls<Surface>(2)

    @Volatile private var layout = "pip"
    @Volatile private var corner = "bottom-right"
    @Volatile private var pipScale = 0.3
    @Volatile private var portrait = false

    // "mixed": the front camera's latest frame, and the pool of output textures (helper's thread).
    private var frontFrame: VideoFrame? = null
    /**
     * Three output textures; a texture stays in busy from the moment mix hands it on until its
     * frame is released, so at most three mixed frames are out at once and a fourth back frame is
     * dropped.
     */
    private val pool = List(3) { NativeRenderTexture() }
    /**
     * Touched only on helper's handler thread: mix adds, and the release callback posts the
     * removal there, so no lock is needed.
     */
    private val busy = mutableSetOf<NativeRenderTexture>()
    /**
     * Created on first use, which happens inside mix, so the GL objects belong to helper's
     * context.
     */
    private val drawer by lazy { GlRectDrawer() }
    private val frameDrawer by lazy { VideoFrameDrawer() }
    private val yuv by lazy { YuvConverter() }

    /** Look of the mixed frame; values that DualLayout does not accept are ignored. */
    fun configure(json: JSONObject) {
        // A missing or rejected key leaves the current value in place.
        json.optString("layout").takeIf(DualLayout::validLayout)?.let { layout = it }
        json.optString("corner").takeIf(DualLayout::validCorner)?.let { corner = it }
        // optDouble gives NaN for a missing or non-numeric value, which isFinite rejects, so
        // pipScale keeps its value.
        json.optDouble("pipScale").takeIf { it.isFinite() }?.let { pipScale = it }
        // has is checked first because optBoolean returns false for a missing key and would switch
        // portrait off.
        if (json.has("portrait")) portrait = json.optBoolean("portrait")
    }

    /** Per-camera zoom, by zoom ratio where the camera has one, else by crop region. */
    fun zoom(index: Int, value: Double) {
        handler.post {
            // An index other than 0 or 1, or a camera whose builder is not yet set or was cleared
            // by stopCapture, yields null and the request is dropped.
            val request = builders.getOrNull(index) ?: return@post
            // Values below 1, NaN and infinities are dropped rather than clamped.
            if (!alive || value.isInfinite() || value.isNaN() || value < 1) return@post
            // For example, 12.0 on a camera with maxZoom 8.0 becomes 8.0.
            val zoom = value.coerceIn(1.0, maxZoom[index])
            val ratio = ratioRange[index]
            val area = active[index]
            // CONTROL_ZOOM_RATIO exists from API 30, the only level at which startCapture fills
            // ratioRange.
            if (ratio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom.toFloat().coerceIn(ratio.lower, ratio.upper))
            } else if (area != null) {
                // The result is read as {x, y, width, height} relative to the active array, and it
                // is shifted by the array's left and top into sensor coordinates.
                val crop = CameraZoomPolicy.cropAt(area.width(), area.height(), zoom, 0.5, 0.5)
                request.set(CaptureRequest.SCALER_CROP_REGION, Rect(area.left + crop[0], area.top + crop[1],
                    area.left + crop[0] + crop[2], area.top + crop[1] + crop[3]))
            }
            // Reissuing the repeating request applies the new zoom; a missing session is skipped
            // through the null check, and a failing one through runCatching.
            runCatching { sessions[index]?.setRepeatingRequest(request.build(), null, handler) }
            // Reports the clamped value with three decimals and a dot separator, so 2.5 becomes
            // "2.500" under any locale.
            emit("zoomed", String.format(Locale.US, "%.3f", zoom))
        }
    }

    /**
     * Stores the helper and observer that startCapture, mix and stopCapture need.
     */
    override fun initialize(h: SurfaceTextureHelper, c: Context, o: CapturerObserver) {
        helper = h
        observer = o
    }

    override fun startCapture(w: Int, h: Int, fps: Int) {
        // Set again here, because an earlier stopCapture cleared it.
        alive = true
        val manager = ctx.getSystemService(CameraManager::class.java)
        val ids = pair(ctx)
        // Without a concurrent pair, which is always the case below API 30, the page is told
        // "unsupported", observer gets onCapturerStarted(false), and nothing is opened.
        if (ids == null) { emit("dual", "unsupported"); observer.onCapturerStarted(false); return }
        // The same three objects are handed to both device callbacks, so what one camera's
        // callback records is visible to the other's.
        val configure = arrayOfNulls<(() -> Unit)?>(2)
        val opened = Ref.IntRef()
        val started = Ref.IntRef()
        // Camera 0 renders through helper and camera 1 through secondHelper, so each camera has
        // its own SurfaceTexture.
        val helpers = arrayOf(helper, secondHelper)
        for (i in 0..1) {
            val chars = manager.getCameraCharacteristics(ids[i])
            // Falls back to the current entry, 90 for back and 270 for front, when the key is
            // missing.
            sensor[i] = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: sensor[i]
            active[i] = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            // A ratio range whose upper bound is 1 or less cannot zoom, so it is dropped and zoom
            // falls back to crop regions.
            ratioRange[i] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.takeIf { it.upper > 1f } else null
            // For example, a ratio range of 0.6..10 gives 10.0; with no range, a max digital zoom
            // of 4 gives 4.0; with neither, the result is 1.0 and zoom never changes.
            maxZoom[i] = ratioRange[i]?.upper?.toDouble()
                ?: chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
            val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: arrayOf()
            // For fps 30 an exact [30,30] range wins; otherwise the range ending at 30 with the
            // highest lower bound is taken, so [24,30] beats [15,30]; if no range ends at fps, the
            // result is null.
            val range = ranges.firstOrNull { it.lower == fps && it.upper == fps }
                ?: ranges.filter { it.upper == fps }.maxByOrNull { it.lower }
            // Sets the buffer size before the Surface is created over the SurfaceTexture.
            helpers[i].setTextureSize(w, h)
            // Listening starts before the camera opens, and i is captured so onFrame knows which
            // camera sent each frame.
            helpers[i].startListening { frame -> onFrame(i, frame) }
            val surface = Surface(helpers[i].surfaceTexture).also { surfaces[i] = it }
            // Opening is asynchronous with callbacks on handler, so this method returns before
            // either camera is open.
            manager.openCamera(ids[i], DualCapturerDeviceCallback(this, i, configure, opened, surface, started, range, fps), handler)
        }
    }

    private fun onFrame(index: Int, frame: VideoFrame) {
        if (!alive) return
        @Suppress("DEPRECATION")
        val display = ctx.getSystemService(WindowManager::class.java).defaultDisplay.rotation * 90
        // The last argument is true only for the front camera, index 1.
        val oriented = CameraTextureFrame.orient(frame, sensor[index], display, index == 1)
        try {
            when {
                mode == "separate" -> (if (index == 0) observer else second)?.onFrameCaptured(oriented)
                // The previous front frame is released and the new one retained, so one reference
                // is held per stored frame; the lock keeps mix and stopCapture from racing with
                // the swap.
                index == 1 -> synchronized(this) { frontFrame?.release(); frontFrame = oriented.also { it.retain() } }
                else -> mix(oriented)
            }
        } finally {
            // Drops the reference oriented was created with; a frame retained above outlives this.
            oriented.release()
        }
    }

    /** Draws the back frame and the latest front frame into one output frame (helper's GL thread). */
    private fun mix(back: VideoFrame) {
        // Retained under the lock so that a replacement in onFrame, on the other camera's thread,
        // cannot free it while it is drawn; it is released in the outer finally.
        val front = synchronized(this) { frontFrame?.also { it.retain() } }
        try {
            // When all three pool textures are still held, this back frame produces no output.
            val target = pool.firstOrNull { it !in busy } ?: return
            val size = DualLayout.output(portrait)
            // Reallocates only when the output size changed, for example after a portrait switch.
            target.ensure(size[0], size[1])
            target.bind()
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // views[0] is the back camera's viewport and views[1] the front's, each {x, y, w, h}.
            val views = DualLayout.viewports(layout, portrait, size[0], size[1], corner, pipScale)
            draw(back, views[0])
            // Until the first front frame arrives, the mixed frame shows only the back camera over
            // black.
            front?.let { draw(it, views[1]) }
            // Unbinds the offscreen framebuffer before the texture is handed on.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            busy.add(target)
            // The release callback posts to helper.handler because busy is touched only on that
            // thread, and the texture stays busy until the frame's last reference goes.
            val buffer = TextureBufferImpl(size[0], size[1], VideoFrame.TextureBuffer.Type.RGB, target.texture,
                Matrix(), helper.handler, yuv) { helper.handler.post { busy.remove(target) } }
            // Rotation is 0 and the timestamp is the back frame's.
            val frame = VideoFrame(buffer, 0, back.timestampNs)
            // The local reference is dropped after delivery, so an observer that keeps the frame
            // must retain it.
            try { observer.onFrameCaptured(frame) } finally { frame.release() }
        } finally {
            front?.release()
        }
    }

    /** Cover-crops the frame into viewport {x, y, w, h}. */
    private fun draw(frame: VideoFrame, viewport: IntArray) {
        // The matrix from nativeCoverMatrix for the viewport's width and height is used while
        // drawing into the viewport's x, y, w and h.
        frameDrawer.drawFrame(frame, drawer, nativeCoverMatrix(frame, viewport[2], viewport[3]),
            viewport[0], viewport[1], viewport[2], viewport[3])
    }

    override fun stopCapture() {
        // Cleared first, so frames and zoom posts already in flight stop acting before sessions
        // and devices close.
        alive = false
        for (i in 0..1) {
            builders[i] = null
            // A failing close must not stop the rest of the teardown, hence runCatching around
            // each one.
            runCatching { sessions[i]?.close() }; sessions[i] = null
            runCatching { devices[i]?.close() }; devices[i] = null
        }
        helper.stopListening()
        secondHelper.stopListening()
        // The Surfaces are released only after both helpers have stopped listening.
        surfaces.forEachIndexed { i, s -> s?.release(); surfaces[i] = null }
        // Drops the stored front frame's reference under the same lock onFrame and mix use.
        synchronized(this) { frontFrame?.release(); frontFrame = null }
        observer.onCapturerStopped()
        // second may be null and is then skipped.
        second?.onCapturerStopped()
    }

    override fun changeCaptureFormat(w: Int, h: Int, fps: Int) {}

    /** After this, anything posted to handler is dropped. */
    override fun dispose() {
        // Pool textures belong to helper's GL context, so they are deleted on its thread; this is
        // skipped when initialize never ran.
        if (::helper.isInitialized) helper.handler.post { pool.forEach { it.release() } }
        // quitSafely still runs messages already due, after which posts to handler are refused.
        thread.quitSafely()
    }

    override fun isScreencast() = false

    companion object {
        /** Ids of a back and a front camera that can stream at the same time, or null. */
        fun pair(ctx: Context): Array<String>? {
            // CameraManager.getConcurrentCameraIds exists from API 30.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
            val manager = ctx.getSystemService(CameraManager::class.java) ?: return null
            // Any failure while querying cameras gives null, the same as finding no pair.
            return runCatching {
                fun facing(id: String) = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                // In the first concurrent set that holds both facings, the first back id and the
                // first front id are chosen.
                manager.concurrentCameraIds.firstNotNullOfOrNull { set ->
                    val back = set.firstOrNull { facing(it) == CameraCharacteristics.LENS_FACING_BACK }
                    val front = set.firstOrNull { facing(it) == CameraCharacteristics.LENS_FACING_FRONT }
                    if (back != null && front != null) arrayOf(back, front) else null
                }
            }.getOrNull()
        }
    }
}
