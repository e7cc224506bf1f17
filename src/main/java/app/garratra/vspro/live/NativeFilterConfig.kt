/*
 * Parses filter settings from JSON and colour lookup tables from binary packets.
 * nativeFilterStacks reads the "filters" object, maps "program" to key -1 and "cam0" to "cam5" to
 * keys 0 to 5, and keeps only stacks whose active flag is set. nativeLut validates a big-endian
 * packet before returning its source key with the table.
 */
package app.garratra.vspro.live

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

const val NATIVE_FILTER_COUNT = 20

/**
 * Four ints (magic, source, size, entry count) plus six floats give 40 bytes.
 */
const val NATIVE_LUT_HEADER = 40

/**
 * Equals 33*33*33*3, the entry count for the largest accepted size.
 */
const val NATIVE_LUT_MAX_BYTES = 107_811

// Decodes one filter shape; a missing or wrongly sized array rejects the
// whole shape, non-finite values read as 0.

private fun nativeFloatArray(raw: JSONObject, name: String): FloatArray? {
  val source = raw.optJSONArray(name) ?: return null
  if (source.length() != NATIVE_FILTER_COUNT) return null
  // Each value is clamped to 0..1, so 1.7 reads as 1 and -0.2 as 0.
  return FloatArray(NATIVE_FILTER_COUNT) { index ->
    source.optDouble(index, 0.0).takeUnless(Double::isNaN)?.takeUnless(Double::isInfinite)
      ?.toFloat()?.coerceIn(0f, 1f) ?: 0f
  }
}

private fun nativeFilterStack(raw: JSONObject): NativeFilterStack? {
  val weights = nativeFloatArray(raw, "w") ?: return null
  val details = nativeFloatArray(raw, "d") ?: return null
  val hasLut = raw.optBoolean("lut", false)
  if (!hasLut) weights[12] = 0f // index 12 is the LUT slot
  val team = when (raw.optString("team")) {
    "red" -> floatArrayOf(0.90f, 0.08f, 0.10f)
    "green" -> floatArrayOf(0.08f, 0.70f, 0.25f)
    else -> floatArrayOf(0.08f, 0.30f, 0.95f)
  }
  // A missing cap defaults to 1920, and any other cap is clamped to 160..1920.
  return NativeFilterStack(weights, details, team, raw.optInt("cap", 1920).coerceIn(160, 1920), hasLut)
}

fun nativeFilterStacks(raw: JSONObject): Map<Int, NativeFilterStack> {
  val filters = raw.optJSONObject("filters") ?: return emptyMap()
  return buildMap {
    for (index in -1..5) {
      val stackJson = filters.optJSONObject(if (index < 0) "program" else "cam$index") ?: continue
      nativeFilterStack(stackJson)?.takeIf(NativeFilterStack::active)?.let { put(index, it) }
    }
  }
}

fun nativeLut(packet: ByteArray): Pair<Int, NativeLut>? {
  if (packet.size < NATIVE_LUT_HEADER || packet.size > NATIVE_LUT_MAX_BYTES + NATIVE_LUT_HEADER) return null
  val input = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
  // packet magic
  if (input.int != 0x5653504C) return null
  val source = input.int.takeIf { it in -1..5 } ?: return null
  val size = input.int.takeIf { it in 2..33 } ?: return null
  val numbers = FloatArray(6) { input.float }
  if (numbers.any { it.isNaN() || it.isInfinite() }) return null
  val minimum = numbers.copyOfRange(0, 3)
  val maximum = numbers.copyOfRange(3, 6)
  // Each channel's minimum must be strictly below its maximum.
  if ((minimum zip maximum).any { (low, high) -> low >= high }) return null
  val entryCount = input.int
  // Trailing or missing bytes reject the packet, so size 2 needs exactly 24 entry bytes, 64 bytes
  // in all.
  if (entryCount != size * size * size * 3 || entryCount != input.remaining()) return null
  val entries = ByteArray(entryCount)
  input.get(entries)
  return source to NativeLut(size, minimum, maximum, entries)
}
