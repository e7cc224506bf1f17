/*
 * Runs face tracking on live camera frames and turns it into a crop window (centre x, centre y,
 * zoom) applied to outgoing frames. Control messages and detections run in order on one worker
 * thread, so face state, ids and the detector are only touched there. analyse throttles frames
 * onto that thread, detect converts each to an upright bitmap, matches faces to the previous pass
 * for stable ids, picks faces by mode or tap lock and eases the crop toward them. framed reads the
 * latest crop on the caller's thread, and report emits face boxes mapped into the cropped view.
 */
package app.garratra.vspro.live

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.VideoFrame
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.hypot

// Samples local frames, tracks faces and crops a processed stream for the
// wide/locked/speaker compositions.
class NativeCameraTracker(
  ctx: Context,
  private val emit: (String, String) -> Unit,
) {
  /**
   * Box is in normalised upright-image coordinates; mouth is the jawOpen blendshape score and talk
   * a decaying measure of how much it changes.
   */
  private data class TrackedFace(
    val id: Int,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val mouth: Double,
    val talk: Double,
  )

  private val context = ctx.applicationContext
  /**
   * Single thread: control, detect and closing the detector never overlap.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Set while a detection is queued or running, so at most one frame waits at a time.
   */
  private val busy = AtomicBoolean(false)
  @Volatile private var closed = false
  private var detector: FaceLandmarker? = null
  @Volatile private var enabled = false
  @Volatile private var mode = "speaker"
  @Volatile private var locked: Int? = null
  /**
   * Always replaced with a new array, never edited in place, so a reader that copies the reference
   * gets a consistent triple.
   */
  @Volatile private var crop = doubleArrayOf(0.5, 0.5, 1.0) // x, y, zoom
  private var faces = emptyList<TrackedFace>()
  /**
   * Only increases, so a lost face's id is never reused for a new one.
   */
  private var nextId = 1
  private var speaker: Int? = null
  private var speakerSince = 0L
  /**
   * Read and written on the caller's thread in analyse, not on the worker.
   */
  private var lastDetect = 0L
  private var lastReport = 0L

  /**
   * Any parse, key or model-loading exception lands in onFailure, which switches tracking off.
   */
  fun control(json: String) = executor.execute {
    if (closed) return@execute
    runCatching {
      val j = JSONObject(json)
      when (j.optString("t")) {
        "track" -> {
          val on = j.getBoolean("on")
          if (on && detector == null) {
            detector = FaceLandmarker.createFromOptions(
              context,
              FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(
                  BaseOptions.builder().setModelAssetPath("vsp-camera/face_landmarker.task").build(),
                )
                .setRunningMode(RunningMode.VIDEO)
                .setNumFaces(6)
                .setOutputFaceBlendshapes(true)
                .build(),
            )
          }
          enabled = on
          if (!on) {
            locked = null
            crop = doubleArrayOf(0.5, 0.5, 1.0)
            faces = emptyList()
          }
        }
        "mode" -> j.getString("mode").takeIf { it in listOf("wide", "speaker", "locked") }?.let { mode = it }
        "tap" -> {
          if (!j.isNull("faceId")) {
            val id = j.getInt("faceId")
            val vx = j.optDouble("x", Double.NaN)
            val vy = j.optDouble("y", Double.NaN)
            val currentCrop = crop
            // Taps are in cropped-view units; source = centre - 0.5/zoom + tap/zoom. With crop
            // (0.5, 0.5, 2), a tap at x 0.5 maps to 0.25 + 0.25 = 0.5.
            val half = 0.5 / currentCrop[2]
            val sourceX = currentCrop[0] - half + vx / currentCrop[2]
            val sourceY = currentCrop[1] - half + vy / currentCrop[2]
            // An exact id wins; otherwise the smallest face containing the mapped point, and NaN
            // or out-of-range taps match nothing.
            val selected = faces.firstOrNull { it.id == id } ?: faces
              .filter {
                vx.isFinite() && vy.isFinite() && vx in 0.0..1.0 && vy in 0.0..1.0 &&
                  sourceX in it.x..(it.x + it.w) &&
                  sourceY in it.y..(it.y + it.h)
              }
              .minByOrNull { it.w * it.h }
            if (selected == null) {
              emit("tracking-error", "Tapped face is no longer visible")
            } else locked = selected.id
          } else locked = null
        }
      }
      report()
    }.onFailure {
      enabled = false
      crop = doubleArrayOf(0.5, 0.5, 1.0)
      emit("tracking-error", "Face tracking unavailable on this phone")
      report()
    }
  }

  fun analyse(frame: VideoFrame) {
    val now = frame.timestampNs / 1_000_000
    // compareAndSet comes last so the busy flag is only taken when every other check passes.
    if (closed || !enabled || now - lastDetect < 100 || !busy.compareAndSet(false, true)) return
    lastDetect = now
    // Keeps the buffer alive past this call; the finally block or the rejection handler releases
    // it once.
    frame.retain()
    try {
      executor.execute {
        try {
          if (!closed && enabled) detect(frame, now)
        } catch (_: Exception) {
          // A failed detection only drops this frame.
        } finally {
          frame.release()
          busy.set(false)
        }
      }
    } catch (_: RejectedExecutionException) {
      frame.release()
      busy.set(false)
    }
  }

  private fun bitmap(frame: VideoFrame): Bitmap? {
    val source = frame.buffer
    val width = 320
    // Keeps aspect at 320 px wide; a 1280x720 buffer becomes 320x180.
    val height = maxOf(2, source.height * width / source.width)
    val scaled = source.cropAndScale(0, 0, source.width, source.height, width, height)
    val i420 = scaled.toI420()
    scaled.release()
    if (i420 == null) return null
    try {
      val colours = IntArray(i420.width * i420.height)
      for (y in 0 until i420.height) for (x in 0 until i420.width) {
        // Integer limited-range YUV to RGB; chroma is read at half resolution, hence x / 2 and y /
        // 2. Y 16 with U and V 128 gives black.
        val yy = (i420.dataY.get(y * i420.strideY + x).toInt() and 255) - 16
        val uu = (i420.dataU.get((y / 2) * i420.strideU + x / 2).toInt() and 255) - 128
        val vv = (i420.dataV.get((y / 2) * i420.strideV + x / 2).toInt() and 255) - 128
        val red = ((yy * 298 + vv * 409 + 128) shr 8).coerceIn(0, 255)
        val green = ((yy * 298 - uu * 100 - vv * 208 + 128) shr 8).coerceIn(0, 255)
        val blue = ((yy * 298 + uu * 516 + 128) shr 8).coerceIn(0, 255)
        colours[y * i420.width + x] = (255 shl 24) or (red shl 16) or (green shl 8) or blue
      }
      val upright = Bitmap.createBitmap(colours, i420.width, i420.height, Bitmap.Config.ARGB_8888)
      if (frame.rotation == 0) return upright
      val matrix = Matrix().apply { postRotate(frame.rotation.toFloat()) }
      val rotated = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, matrix, true)
      // createBitmap may hand back the same instance, which must not be recycled.
      if (rotated !== upright) upright.recycle()
      return rotated
    } finally {
      i420.release()
    }
  }

  private fun detect(source: VideoFrame, timestamp: Long) {
    val bitmap = bitmap(source) ?: return
    val image = BitmapImageBuilder(bitmap).build()
    try {
      // The 100 ms gate in analyse keeps each timestamp later than the last, which video mode
      // needs.
      val result = detector?.detectForVideo(image, timestamp) ?: return
      // Matched faces are removed so two new faces cannot take the same id.
      val previous = faces.toMutableList()
      val scores = result.faceBlendshapes().orElse(emptyList())
      faces = result.faceLandmarks().mapIndexed { index, landmarks ->
        val left = landmarks.minOf { it.x().toDouble() }
        val top = landmarks.minOf { it.y().toDouble() }
        val width = landmarks.maxOf { it.x().toDouble() } - left
        val height = landmarks.maxOf { it.y().toDouble() } - top
        val match = previous.maxByOrNull { old ->
          val ix = (minOf(left + width, old.x + old.w) - maxOf(left, old.x)).coerceAtLeast(0.0)
          val iy = (minOf(top + height, old.y + old.h) - maxOf(top, old.y)).coerceAtLeast(0.0)
          val intersection = ix * iy
          // Intersection over union; the 1e-5 floor avoids dividing by zero for empty boxes.
          intersection / maxOf(1e-5, width * height + old.w * old.h - intersection)
        }?.takeIf {
          val ix = (minOf(left + width, it.x + it.w) - maxOf(left, it.x)).coerceAtLeast(0.0)
          val iy = (minOf(top + height, it.y + it.h) - maxOf(top, it.y)).coerceAtLeast(0.0)
          val intersection = ix * iy
          // Below 0.3 overlap the face gets a new id. Two 0.2x0.2 boxes offset by 0.05 give 0.03 /
          // 0.05 = 0.6 and match.
          intersection / maxOf(1e-5, width * height + it.w * it.h - intersection) >= 0.3
        }
        match?.let { previous.remove(it) }
        val mouth = scores.getOrNull(index)?.firstOrNull { it.categoryName() == "jawOpen" }?.score()?.toDouble() ?: 0.0
        val id = match?.id ?: nextId++
        val talk = (match?.talk ?: 0.0) * 0.8 + abs(mouth - (match?.mouth ?: mouth)) * 2
        TrackedFace(id, left, top, width, height, mouth, talk)
      }
      val tapped = locked
      val candidates = when {
        // A tap lock overrides every mode; locked mode without a lock yields no candidates.
        tapped != null || mode == "locked" -> faces.filter { it.id == tapped }
        mode == "speaker" -> {
          // A talker's +100 outranks any silent face, and area breaks ties or picks the largest
          // when nobody talks.
          val active = faces.maxByOrNull { (if (it.talk > 0.15) 100 + it.talk else 0.0) + it.w * it.h }
          // Keep the current speaker while visible; switch at most every 4 seconds.
          val currentVisible = faces.any { it.id == speaker }
          if (!currentVisible || (active?.id != speaker && timestamp - speakerSince >= 4_000)) {
            speaker = active?.id
            speakerSince = timestamp
          }
          faces.filter { it.id == speaker }
        }
        else -> faces
      }
      if (candidates.isNotEmpty()) {
        val left = candidates.minOf { it.x }
        val top = candidates.minOf { it.y }
        val right = candidates.maxOf { it.x + it.w }
        val bottom = candidates.maxOf { it.y + it.h }
        val margin = if (mode == "wide") 1.2 else 2.2
        // Fits the box's longer side times the margin, clamped to 1..3; a 0.2 span in speaker mode
        // gives 1 / 0.44 ≈ 2.27.
        val zoom = (1.0 / (maxOf(right - left, bottom - top) * margin)).coerceIn(1.0, 3.0)
        val half = 0.5 / zoom
        val target = doubleArrayOf(
          ((left + right) / 2).coerceIn(half, 1 - half),
          ((top + bottom) / 2 - 0.12 / zoom).coerceIn(half, 1 - half),
          zoom,
        )
        val current = crop
        // Ignores moves under 8% of the view, then closes 15% of the gap per detection for smooth
        // panning.
        if (hypot(target[0] - current[0], target[1] - current[1]) > 0.08 / current[2] ||
          abs(target[2] - current[2]) / current[2] > 0.08
        ) crop = DoubleArray(3) { current[it] + (target[it] - current[it]) * 0.15 }
      } else if (locked == null && mode != "locked") crop = doubleArrayOf(0.5, 0.5, 1.0)
      if (timestamp - lastReport >= 100) {
        lastReport = timestamp
        report()
      }
    } finally {
      image.close()
      bitmap.recycle()
    }
  }

  private fun report() {
    val current = crop
    val half = 0.5 / current[2]
    val transformed = JSONArray()
    // Inverse of the tap mapping: with crop (0.5, 0.5, 2), a face at x 0.5 reports (0.5 - 0.5 +
    // 0.25) * 2 = 0.5.
    if (enabled) faces.forEach { face ->
      transformed.put(
        JSONObject()
          .put("id", face.id)
          .put("x", (face.x - current[0] + half) * current[2])
          .put("y", (face.y - current[1] + half) * current[2])
          .put("w", face.w * current[2])
          .put("h", face.h * current[2])
          .put("talking", face.talk > 0.15),
      )
    }
    val state = JSONObject()
      .put("on", enabled)
      .put("mode", mode)
      .put("locked", locked ?: JSONObject.NULL)
      .put("faces", transformed)
      .toString()
    emit("faces", state)
  }

  /** Returns a cropped copy of the frame, or null to leave the source untouched. */
  fun framed(frame: VideoFrame): VideoFrame? {
    val current = crop
    // Zoom of about 1 means no crop, so the caller sends the source frame.
    if (!enabled || current[2] <= 1.001) return null
    // The crop is in upright coordinates, so its centre is mapped into the buffer's unrotated
    // coordinates.
    val center = when (frame.rotation) {
      90 -> doubleArrayOf(current[1], 1 - current[0])
      180 -> doubleArrayOf(1 - current[0], 1 - current[1])
      270 -> doubleArrayOf(1 - current[1], current[0])
      else -> doubleArrayOf(current[0], current[1])
    }
    val buffer = frame.buffer
    // Sizes and offsets are rounded to even values to suit half-resolution chroma; the crop is
    // scaled back to full buffer size.
    val width = maxOf(2, (buffer.width / current[2]).toInt() / 2 * 2)
    val height = maxOf(2, (buffer.height / current[2]).toInt() / 2 * 2)
    val left = (center[0] * buffer.width - width / 2).toInt().coerceIn(0, buffer.width - width) / 2 * 2
    val top = (center[1] * buffer.height - height / 2).toInt().coerceIn(0, buffer.height - height) / 2 * 2
    return VideoFrame(
      buffer.cropAndScale(left, top, width, height, buffer.width, buffer.height),
      frame.rotation,
      frame.timestampNs,
    )
  }

  fun close() {
    // Flags go first so new frames and messages are skipped; the detector closes after already
    // queued tasks, and shutdown lets them finish.
    closed = true
    enabled = false
    executor.execute {
      detector?.close()
      detector = null
    }
    executor.shutdown()
  }
}
