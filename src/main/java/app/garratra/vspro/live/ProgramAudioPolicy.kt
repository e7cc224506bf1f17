/*
 * Checks and converts program audio packets. valid accepts only 48 kHz stereo packets of 1,024
 * samples in 8,192 bytes. pcm turns a packet's planar float channels into interleaved 16-bit PCM,
 * and fresh tells whether the last packet arrived within 750 ms.
 */
package app.garratra.vspro.live

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ProgramAudioPolicy {
    const val FRESHNESS_MS = 750L

    // Converts planar stereo float samples into interleaved 16-bit little-endian PCM.
    fun pcm(data: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val output = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
        repeat(1024) { frame -> repeat(2) { channel ->
            val sample = input.getFloat((channel * 1024 + frame) * 4)
            output.putShort(
                if (sample.isInfinite() || sample.isNaN()) 0
                else (sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
            )
        } }
        return output.array()
    }

    fun fresh(lastPacketAt: Long, now: Long) =
        lastPacketAt > 0 && now >= lastPacketAt && now - lastPacketAt <= FRESHNESS_MS

    fun valid(rate: Int, channels: Int, samples: Int, bytes: Int) =
        rate == 48_000 && channels == 2 && samples == 1_024 && bytes == 8_192
}
