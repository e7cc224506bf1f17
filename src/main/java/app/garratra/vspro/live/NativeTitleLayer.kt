package app.garratra.vspro.live

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A full-frame title overlay: width × height RGBA pixels, rows from the top. */
class NativeTitleLayer(val width: Int, val height: Int, val pixels: ByteArray)

internal const val NATIVE_TITLE_HEADER = 16
private const val NATIVE_TITLE_MAX_SIDE = 3840

/**
 * Title packet, big-endian: "VSPN" magic, int width, int height, int byte count, then exactly
 * width × height × 4 RGBA bytes. Sides run 1..3840; anything malformed yields null.
 */
fun nativeTitleLayer(packet: ByteArray): NativeTitleLayer? {
  if (packet.size < NATIVE_TITLE_HEADER) return null
  val input = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
  // packet magic
  if (input.int != 0x5653504E) return null
  val width = input.int.takeIf { it in 1..NATIVE_TITLE_MAX_SIDE } ?: return null
  val height = input.int.takeIf { it in 1..NATIVE_TITLE_MAX_SIDE } ?: return null
  val count = input.int
  // The count must match the RGBA pixels and the bytes left.
  if (count != width * height * 4 || count != input.remaining()) return null
  val pixels = ByteArray(count)
  input.get(pixels)
  return NativeTitleLayer(width, height, pixels)
}
