package app.garratra.vspro.live

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Direct buffer reused for frame readback, 4 bytes per pixel.
internal class NativeNdiReadback(val width: Int, val height: Int, val rateN: Int, val rateD: Int, var sink: (ByteBuffer, Int, Int) -> Unit) {
    /**
     * Sized once, e.g. 1920×1080 takes 8,294,400 bytes.
     */
    val pixels: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
    var lastNs = 0L
}
