/*
 * Streams one Camera2 camera into WebRTC, holding the auto-exposure frame rate to a fixed target
 * range and adding smooth zoom, tap-to-focus and lens controls. initialize must run before
 * startCapture, because it stores the texture helper and observer that startCapture relies on.
 * startCapture picks the camera, output size and fps range, then opens the device; the open
 * callback creates the session and the first repeating request. The zoom, point, lens and speed
 * controls post onto the camera handler thread and edit one shared request builder. Each frame
 * that arrives while a zoom ramp is moving schedules a ramp tick, and stopCapture uses the object
 * lock to shut out late open callbacks.
 */
package app.garratra.vspro.live

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer

// Opens one camera directly through Camera2: one CameraDevice, one repeating request
// with a locked AE target fps range, and oriented frames handed to WebRTC.
class LockedFpsCapturer(
    private val ctx: Context,
    val front: Boolean,
    internal val emit: (String, String) -> Unit,
    // Camera to open by id. Null (or an unknown id) = the first camera facing [front].
    private val exactCameraId: String? = null,
) : VideoCapturer {

    /**
     * All camera callbacks, posted controls, ramp ticks and repeating requests run on this looper,
     * so the posted tasks never run at the same time as each other.
     */
    private val thread = HandlerThread("vsp-camera").apply { start() }
    internal val handler = Handler(thread.looper)

    /**
     * Both lateinit fields are set only by initialize; startCapture and stopCapture read them and
     * throw if initialize has not run.
     */
    private lateinit var helper: SurfaceTextureHelper
    private lateinit var observer: CapturerObserver
    internal var surface: Surface? = null
    internal var session: CameraCaptureSession? = null
    private var device: CameraDevice? = null
    /**
     * The single builder shared by rampTick, point and lens; each edits it and rebuilds the
     * repeating request, so a setting made by one control carries into the next build by another.
     */
    internal var request: CaptureRequest.Builder? = null

    /**
     * Stays 90 until startCapture reads SENSOR_ORIENTATION from the chosen camera.
     */
    private var sensor = 90
    /**
     * The sensor active array in pixels; rampTick and point return early while it is null, which
     * is before startCapture.
     */
    private var active: Rect? = null
    private var maxZoom = 1.0
    /**
     * Volatile because the posted tasks read it without taking the lock that stopCapture and the
     * open callbacks use.
     */
    @Volatile internal var alive = true
    /**
     * Set only on API 30 and above, and only when its upper bound exceeds 1; null forces every
     * zoom through crop regions.
     */
    private var ratioRange: Range<Float>? = null
    internal var aeRange: Range<Int>? = null
    internal var afOk = false
    internal var torchOk = false
    /**
     * The maximum number of AF and AE metering regions; 0 makes point skip that region key.
     */
    private var afRegions = 0
    private var aeRegions = 0
    // Once a tap has set a crop, zoom is applied through crop regions only until the
    // ramp is back at 1x and centred.
    private var cropMode = false

    private val ramp = ZoomRamp()
    /**
     * 0 means the next tick uses a fixed 40 ms step instead of the time measured since the last
     * tick.
     */
    private var rampAt = 0L
    /**
     * Time of the last "zoomed" report, in milliseconds.
     */
    private var zoomedAt = 0L
    /**
     * Sets the full ramp duration, clamped so that 100 becomes 300 and 10000 becomes 6000; NaN and
     * infinity are ignored.
     */
    fun speed(ms: Double) {
        handler.post {
            if (!ms.isInfinite() && !ms.isNaN()) ramp.fullMs = ms.coerceIn(300.0, 6000.0)
        }
    }

    /**
     * Only sets targets; the ramp moves later, when frames arrive and schedule rampTick. Values
     * below 1 are dropped, and a target at 1x also recentres the crop target.
     */
    fun zoom(value: Double) {
        handler.post {
            if (!alive || value.isInfinite() || value.isNaN() || value < 1) return@post
            ramp.zTarget = value.coerceIn(1.0, zoomMax())
            if (ramp.zTarget <= 1.0001) { ramp.cxTarget = 0.5; ramp.cyTarget = 0.5 }
            rampAt = 0L   // restart the ramp clock
        }
    }

    /**
     * Outside crop mode this is the ratio range's upper bound, for example 10.0, with maxZoom as
     * the fallback; in crop mode it is only the digital maximum.
     */
    internal fun zoomMax(): Double =
        if (!cropMode) ratioRange?.upper?.toDouble()?.coerceAtLeast(1.0) ?: maxZoom else maxZoom

    /**
     * Advances the ramp by one step and pushes the result into the repeating request.
     */
    private fun rampTick() {
        if (!alive || !ramp.moving()) return
        val active = active ?: return
        val request = request ?: return
        val now = System.nanoTime()
        // A first tick steps 40 ms; a 250 ms gap clamps to 100 ms, so a stall in frames does not
        // make the zoom jump.
        val dt = if (rampAt == 0L) 40.0 else ((now - rampAt) / 1e6).coerceIn(1.0, 100.0)
        rampAt = now

        val moving = ramp.step(dt, 1.0, zoomMax())
        val ratio = ramp.z
        val ratioBase = ratioRange
        // Crop mode ends only on the tick where step reports done, with zoom at 1x and the centre
        // within 0.001 of 0.5.
        if (cropMode && moving && ratio <= 1.0001 &&
            abs(ramp.cx - 0.5) < 0.001 && abs(ramp.cy - 0.5) < 0.001
        ) cropMode = false
        // Ratio path: the crop region is reset to the full active array so that a crop left over
        // from crop mode does not remain.
        if (!cropMode && ratioBase != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            request.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio.toFloat().coerceIn(ratioBase.lower, ratioBase.upper))
            request.set(CaptureRequest.SCALER_CROP_REGION, active)
        } else {
            // Crop path: the ratio is held at 1.0 so that it does not multiply with the crop.
            if (ratioBase != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                request.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f)
            }
            // cropAt's result is used as left, top, width and height relative to the active array,
            // then shifted by active.left and active.top into sensor coordinates.
            val crop = CameraZoomPolicy.cropAt(
                active.width(), active.height(), ratio.coerceAtMost(maxZoom), ramp.cx, ramp.cy)
            request.set(CaptureRequest.SCALER_CROP_REGION, Rect(
                active.left + crop[0],
                active.top + crop[1],
                active.left + crop[0] + crop[2],
                active.top + crop[1] + crop[3]))
        }
        // Failures, such as a session closed between ticks, are swallowed.
        runCatching { session?.setRepeatingRequest(request.build(), null, handler) }

        val nowMs = now / 1_000_000
        // step() returns true once converged, so the tick that ends the ramp always reports. While
        // the ramp moves, a tick reports only if 200 ms have passed since the last report.
        if (moving || nowMs - zoomedAt >= 200) {
            zoomedAt = nowMs
            // For example, 2.5 is reported as "2.500".
            emit("zoomed", String.format(Locale.US, "%.3f", ratio))
        }
    }

    // Tap-to-focus + tap-to-zoom: moves the crop centre towards the tapped point,
    // sets AF/AE regions around it and triggers a one-shot AF.
    fun point(x: Double, y: Double, zoom: Double) {
        handler.post {
            // x and y are normalised view coordinates; NaN, infinity or anything outside 0..1
            // drops the tap.
            if (!alive || x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN() ||
                x < 0 || x > 1 || y < 0 || y > 1) return@post
            val active = active ?: return@post
            val request = request ?: return@post
            // A 1x1 shape is enough here because only its rotation is used.
            val rotation = CameraFrameGeometry.shape(
                1, 1, sensor, displayRotation(), front
            ).rotation
            val sensorPoint = CameraZoomPolicy.toSensor(x, y, rotation)
            // The front camera is mirrored, so its horizontal sensor coordinate is flipped.
            if (front) sensorPoint[0] = 1 - sensorPoint[0]
            // The tap is mapped into the crop that is visible now. With an active width of 4000
            // and a visible crop starting at 1000 with width 2000, x = 1.0 gives (1000+2000)/4000
            // = 0.75.
            val visible = CameraZoomPolicy.cropAt(
                active.width(), active.height(), ramp.z.coerceAtMost(maxZoom), ramp.cx, ramp.cy)
            val targetX = ((visible[0] + sensorPoint[0] * visible[2]) / active.width())
                .coerceIn(0.0, 1.0)
            val targetY = ((visible[1] + sensorPoint[1] * visible[3]) / active.height())
                .coerceIn(0.0, 1.0)
            cropMode = true
            ramp.cxTarget = targetX; ramp.cyTarget = targetY
            // An invalid zoom keeps the current target, capped at maxZoom because crop mode cannot
            // go beyond digital zoom.
            if (CameraZoomPolicy.valid(zoom, maxZoom)) ramp.zTarget = zoom
            else ramp.zTarget = ramp.zTarget.coerceAtMost(maxZoom)
            rampAt = 0L
            // Metering box around the tap, shrinking with the target zoom.
            val half = (min(active.width(), active.height()) / (10 * ramp.zTarget)).toInt().coerceAtLeast(20)
            val cx = active.left + (targetX * active.width()).toInt()
            val cy = active.top + (targetY * active.height()).toInt()
            // The box is clipped to the active array, so a tap near an edge gets a smaller box.
            val box = Rect((cx - half).coerceAtLeast(active.left), (cy - half).coerceAtLeast(active.top),
                (cx + half).coerceAtMost(active.right), (cy + half).coerceAtMost(active.bottom))
            val metering = arrayOf(MeteringRectangle(box, MeteringRectangle.METERING_WEIGHT_MAX - 1))
            if (afRegions > 0) request.set(CaptureRequest.CONTROL_AF_REGIONS, metering)
            if (aeRegions > 0) request.set(CaptureRequest.CONTROL_AE_REGIONS, metering)
            // One-shot AF trigger on top of the repeating request.
            runCatching {
                if (afOk) {
                    // AF switches to AUTO so that the trigger runs a single scan, and it stays
                    // AUTO in later repeating requests until lens changes it.
                    request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                    request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                    session?.capture(request.build(), null, handler)
                    // The trigger is reset to IDLE before the repeating request is built, so the
                    // repeating request does not fire it again.
                    request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                }
                session?.setRepeatingRequest(request.build(), null, handler)
            }
        }
    }

    fun lens(autoFocus: Boolean, torch: Boolean, exposure: Double) {
        handler.post {
            if (!alive || exposure.isInfinite() || exposure.isNaN()) return@post
            val request = request ?: return@post
            // afOk is set only when both AUTO and CONTINUOUS_VIDEO are supported.
            if (afOk) request.set(CaptureRequest.CONTROL_AF_MODE,
                if (autoFocus) CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                else CameraMetadata.CONTROL_AF_MODE_AUTO)
            if (torchOk) request.set(CaptureRequest.FLASH_MODE,
                if (torch) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF)
            aeRange?.let {
                // ev maps -1..1 onto the compensation range. For [-6, 4], the centre is -1 and
                // half is 5, so ev 0.5 gives 1.5, which rounds to 2.
                val ev = exposure.coerceIn(-1.0, 1.0)
                val center = (it.lower + it.upper) / 2.0
                val half = (it.upper - it.lower) / 2.0
                request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    (center + ev * half).roundToInt().coerceIn(it.lower, it.upper))
            }
            runCatching {
                // AF was set to AUTO just above, so this trigger locks focus at the current
                // position.
                if (!autoFocus && afOk) {
                    // Manual focus: lock AF once with a one-shot trigger.
                    request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                    session?.capture(request.build(), null, handler)
                    request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                }
                session?.setRepeatingRequest(request.build(), null, handler)
            }
        }
    }

    /**
     * Stores the helper and observer for startCapture and stopCapture.
     */
    override fun initialize(h: SurfaceTextureHelper, c: Context, o: CapturerObserver) {
        helper = h
        observer = o
    }

    override fun startCapture(w: Int, h: Int, fps: Int) {
        // Set again here, because an earlier stopCapture cleared it.
        alive = true
        val manager = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Uses the exact id if the camera list contains it, otherwise the first camera with the
        // wanted facing, otherwise the first camera listed.
        val camId = exactCameraId?.takeIf { it in manager.cameraIdList }
            ?: manager.cameraIdList.firstOrNull { id ->
                val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                facing == (if (front) CameraCharacteristics.LENS_FACING_FRONT
                           else CameraCharacteristics.LENS_FACING_BACK)
            } ?: manager.cameraIdList.first()
        val chars = manager.getCameraCharacteristics(camId)

        active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
            ?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        ratioRange = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                ?.takeIf { it.upper > 1f }
        } else null
        sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        torchOk = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        val af = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
        // Lens focus control is offered only when both AF modes exist, because lens switches
        // between them.
        afOk = CaptureRequest.CONTROL_AF_MODE_AUTO in af &&
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO in af
        aeRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            ?.takeIf { it.upper > it.lower }
        afRegions = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0
        aeRegions = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
        val ois = (chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            ?: intArrayOf()).any {
            it == CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON
        }

        val streams = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Cost is |dw| + 2|dh|. For a 1280x720 request, 1280x960 costs 480 and 1920x1080 costs
        // 1360, so 1280x960 wins.
        val pick = (streams?.getOutputSizes(SurfaceTexture::class.java) ?: arrayOf(Size(w, h)))
            .minByOrNull { abs(it.width - w) + abs(it.height - h) * 2 }
            ?: Size(w, h)

        // Prefer an exact [fps, fps] range; otherwise the range ending at fps with the
        // highest lower bound; otherwise request [fps, fps] anyway.
        val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: arrayOf<Range<Int>>()
        // For a request of 30 with [15,30], [24,30] and [30,30] available, [30,30] is chosen;
        // without it, [24,30] is chosen.
        val fpsRange = ranges.firstOrNull { it.lower == fps && it.upper == fps }
            ?: ranges.filter { it.upper == fps }.maxByOrNull { it.lower }
            ?: Range(fps, fps)

        // The texture buffer matches the chosen output size so that the camera stream fills it.
        helper.setTextureSize(pick.width, pick.height)
        helper.startListening { frame ->
            // Orient each frame for the current display before handing it on.
            val oriented = CameraTextureFrame.orient(frame, sensor, displayRotation(), front)
            try {
                observer.onFrameCaptured(oriented)
            } finally {
                // Released in finally, so the oriented frame is freed even if the observer throws.
                oriented.release()
            }
            // Ramp ticks are driven by frames, so the zoom stops moving when frames stop.
            if (ramp.moving()) handler.post { rampTick() }
        }

        // This one surface is both the only session output and the only request target.
        surface = Surface(helper.surfaceTexture)
        manager.openCamera(camId, object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) {
                // Runs under the capturer's lock, like stopCapture, so a stop either comes before this
                // check or waits until the session has been requested.
                synchronized(this@LockedFpsCapturer) {
                    if (!alive) { d.close(); return }
                    device = d
                    // The session has a single output, the helper's surface.
                    d.createCaptureSession(listOf(surface!!), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) {
                            synchronized(this@LockedFpsCapturer) {
                                if (!alive) { s.close(); return }
                                session = s
                                val req = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                                req.addTarget(surface!!)
                                // Locks auto-exposure to the chosen range for every repeating
                                // frame.
                                req.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
                                req.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                                // Video stabilisation stays off, while optical stabilisation is
                                // turned on below when the lens offers it.
                                req.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
                                req.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                                if (ois) req.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                                    CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON)
                                request = req
                                s.setRepeatingRequest(req.build(), null, handler)
                                // Start is reported only after the first repeating request is
                                // issued; caps report zoom as null when zoomMax is not above 1.
                                observer.onCapturerStarted(true)
                                // Report the camera's capabilities to the UI.
                                emit("caps", org.json.JSONObject()
                                    .put("zoom", if (zoomMax() > 1.0) org.json.JSONObject()
                                        .put("min", 1).put("max", zoomMax())
                                        .put("step", 0.1).put("smooth", true) else org.json.JSONObject.NULL)
                                    .put("track", true)
                                    .put("lens", org.json.JSONObject()
                                        .put("focus", afOk).put("torch", torchOk)
                                        .put("exposure", aeRange != null))
                                    .toString())
                            }
                        }
                        // A failed configuration reports false; the device stays open until
                        // stopCapture closes it.
                        override fun onConfigureFailed(s: CameraCaptureSession) {
                            observer.onCapturerStarted(false)
                        }
                    }, handler)
                }
            }
            // A disconnect only closes the device and does not notify the observer.
            override fun onDisconnected(d: CameraDevice) { d.close() }
            override fun onError(d: CameraDevice, err: Int) {
                d.close()
                observer.onCapturerStarted(false)
            }
        }, handler)
    }

    /**
     * Converts the current display rotation into degrees for frame orientation and tap mapping.
     */
    @Suppress("DEPRECATION")
    private fun displayRotation(): Int {
        // Context.getDisplay() can throw; fall back to the WindowManager's default display.
        val d = if (Build.VERSION.SDK_INT >= 30)
            runCatching { ctx.display }.getOrNull()
            ?: (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        else (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // Any unrecognised rotation value is treated as 0.
        return when (d.rotation) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270; else -> 0 }
    }

    override fun stopCapture() {
        // Cleared first so that posted zoom, point and lens tasks, as well as late open callbacks,
        // return without touching the closed camera. The open callbacks hold the same lock.
        synchronized(this) {
            alive = false
            request = null
            runCatching { session?.close() }
            session = null
            runCatching { device?.close() }
            device = null
        }
        // Runs outside the lock; once listening stops, no more frames arrive to schedule ramp
        // ticks.
        helper.stopListening()
        surface?.release()
        surface = null
        observer.onCapturerStopped()
    }

    /**
     * Format changes are ignored, so a new size or rate takes effect only through stopCapture and
     * startCapture.
     */
    override fun changeCaptureFormat(w: Int, h: Int, fps: Int) {}
    /**
     * quitSafely lets messages already due, such as posted controls, run before the looper exits.
     */
    override fun dispose() { thread.quitSafely() }
    override fun isScreencast() = false
}
