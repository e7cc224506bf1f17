/*
 * Builds a diagnostics list of front and back cameras from their Camera2 characteristics. Each
 * entry reports the id, facing as "user" or "environment", continuous-video autofocus, adjustable
 * exposure, torch and a clamped maximum zoom. A missing camera service yields an empty array.
 */
package app.garratra.vspro.live

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import org.json.JSONArray
import org.json.JSONObject

/** Camera2 diagnostics for up to 16 front or back cameras; does not open a camera. */
fun nativeCameraCatalog(context: Context): JSONArray {
    val catalog = JSONArray()
    val mgr = context.getSystemService(CameraManager::class.java) ?: return catalog
    try {
        mgr.cameraIdList.take(16).forEach { id ->
            val characteristics = mgr.getCameraCharacteristics(id)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            val userFacing = facing == CameraMetadata.LENS_FACING_FRONT
            // Cameras with external or unknown facing, including a null facing value, are skipped.
            if (facing != CameraMetadata.LENS_FACING_BACK && facing != CameraMetadata.LENS_FACING_FRONT) return@forEach
            val focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                ?: IntArray(0)
            val exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            val maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
            catalog.put(JSONObject()
                .put("id", id.take(64))
                .put("facing", if (userFacing) "user" else "environment")
                .put("label", if (userFacing) "Front camera" else "Back camera")
                .put("focus", focusModes.any { it == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO })
                .put("exposure", exposureRange != null && exposureRange.upper != exposureRange.lower)
                .put("torch", characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true)
                .put("maxZoom", maxZoom.toDouble().coerceIn(1.0, 10.0)))
        }
    } catch (e: Throwable) {
        // A failing camera query ends the scan; cameras listed so far are kept.
    }
    return catalog
}
