/*
 * Reserves an unused file for a recording by creating it, falling back to numbered names.
 */
package app.garratra.vspro.live

import java.io.File
import java.io.IOException

internal object LegacyRecordingFile {
    fun reserve(directory: File, requestedName: String): File {
        require(requestedName.isNotBlank() && requestedName == File(requestedName).name) {
            "Recording name must be a basename"
        }
        // A dot at index 0 is not treated as an extension. "clip.mp4" tries clip.mp4, then
        // clip_2.mp4, up to clip_10000.mp4, but ".mp4" gets its suffix after the whole name.
        val dot = requestedName.lastIndexOf('.')
        val stem = if (dot > 0) requestedName.substring(0, dot) else requestedName
        val extension = if (dot > 0) requestedName.substring(dot) else ""
        repeat(10_000) { index ->
            val suffix = if (index == 0) "" else "_${index + 1}"
            val file = File(directory, "$stem$suffix$extension")
            if (file.createNewFile()) return file
            // A false result with no file present means creation failed for some other reason, so
            // the search stops.
            if (!file.exists()) throw IOException("Could not reserve recording")
        }
        throw IOException("No unused recording filename is available")
    }
}
