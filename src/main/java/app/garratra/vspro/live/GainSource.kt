/*
 * Wraps a microphone source and sits between it and the encoder callback. Native mic frames pass
 * through inputPCMData, where the gain is applied in place to 16-bit little-endian samples before
 * forwarding. In program mode, PCM injected through programPcm goes to the same callback, and
 * native frames are dropped while the latest program packet is still fresh according to
 * ProgramAudioPolicy. start sets the downstream callback, so neither path forwards anything before
 * it runs.
 */
package app.garratra.vspro.live

import android.os.SystemClock
import android.util.Log
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.audio.MicrophoneSource

/**
 * Microphone source that forwards the ordinary mic path by default, can switch to
 * injected program PCM, and applies the mic gain.
 */
internal class GainSource(private val mic: MicrophoneSource = MicrophoneSource()) : AudioSource(), GetMicrophoneData {
    private companion object {
        private const val TAG = "VspGuestAudio"
    }
    /** 1.0 = unity. */
    @Volatile var gain = 1f
    /** While fresh program PCM arrives, the native mic is suppressed. */
    @Volatile
    var programMode = false
        set(value) {
            field = value
            // Clearing lastProgramAt means that re-entering program mode starts with no fresh
            // packet, so the native mic is not suppressed until new program PCM arrives.
            if (!value) lastProgramAt = 0L
        }
    @Volatile
    private var lastProgramAt = 0L
    @Volatile private var nativeCallbacks = 0L
    @Volatile private var nativeForwarded = 0L
    @Volatile private var nativeSuppressed = 0L
    @Volatile private var programPackets = 0L

    fun programPcm(data: ByteArray) {
        // Injected PCM is ignored unless program mode is on and the mic is running; the frame
        // timestamp is in microseconds.
        if (!programMode || !isRunning()) return
        lastProgramAt = SystemClock.elapsedRealtime()
        programPackets += 1
        getMicrophoneData?.inputPCMData(Frame(data, 0, data.size, System.nanoTime() / 1_000L))
    }

    fun diagnostics(): String {
        // An age of -1 means no program packet has arrived since the last reset.
        val age = if (lastProgramAt == 0L) -1L else SystemClock.elapsedRealtime() - lastProgramAt
        return "running=${isRunning()} · nativeCallbacks=$nativeCallbacks · " +
            "nativeForwarded=$nativeForwarded · nativeSuppressed=$nativeSuppressed · " +
            "programMode=$programMode · programPackets=$programPackets · programAgeMs=$age"
    }

    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean) =
        mic.init(sampleRate, isStereo, echoCanceler, noiseSuppressor)

    override fun start(getMicrophoneData: GetMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData
        Log.i(TAG, "Native microphone capture start")
        mic.start(this)
    }

    override fun stop() {
        Log.i(TAG, "Native microphone capture stop")
        mic.stop()
    }

    override fun isRunning() = mic.isRunning()
    override fun release() = mic.release()
    override fun getMaxInputSize() = mic.getMaxInputSize()
    override fun setMaxInputSize(size: Int) = mic.setMaxInputSize(size)

    override fun inputPCMData(frame: Frame) {
        nativeCallbacks += 1
        if (programMode && ProgramAudioPolicy.fresh(lastProgramAt, SystemClock.elapsedRealtime())) {
            nativeSuppressed += 1
            return
        }
        nativeForwarded += 1
        val g = gain
        if (g != 1f) {
            val b = frame.buffer
            var i = frame.offset
            val end = (frame.offset + frame.size).coerceAtMost(b.size)
            while (i + 1 < end) {
                val s = (b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)
                // Each sample is two little-endian bytes read as signed 16-bit. With gain 2,
                // sample 20000 becomes 40000 and clamps to 32767, while -20000 clamps to -32768.
                val v = ((if (s >= 32768) s - 65536 else s) * g).toInt()
                val c = if (v > 32767) 32767 else if (v < -32768) -32768 else v
                b[i] = (c and 0xFF).toByte()
                b[i + 1] = ((c shr 8) and 0xFF).toByte()
                i += 2
            }
        }
        getMicrophoneData?.inputPCMData(frame)
    }
}
