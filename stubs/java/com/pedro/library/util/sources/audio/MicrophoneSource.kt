// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.library.util.sources.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData

/** Reads the microphone through AudioRecord on its own thread and hands 16-bit PCM frames on. */
class MicrophoneSource : AudioSource() {
    private var record: AudioRecord? = null
    private var reader: Thread? = null
    @Volatile private var running = false
    private var maxInputSize = 4096

    /**
     * echoCanceler and noiseSuppressor are ignored here, while the library turns on Android's echo
     * canceler and noise suppressor when asked.
     */
    @SuppressLint("MissingPermission")
    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        release()
        val channels = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val min = AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
        if (min > 0) maxInputSize = maxOf(maxInputSize, min)
        val r = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, maxInputSize * 2)
        }.getOrNull() ?: return false
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        record = r
        return true
    }

    override fun start(getMicrophoneData: GetMicrophoneData) {
        val r = record ?: return
        if (running) return
        this.getMicrophoneData = getMicrophoneData
        r.startRecording()
        running = true
        reader = Thread({
            val buffer = ByteArray(maxInputSize)
            while (running) {
                val n = r.read(buffer, 0, buffer.size)
                if (n > 0) this.getMicrophoneData?.inputPCMData(Frame(buffer.copyOf(n), 0, n, System.nanoTime() / 1_000L))
                else if (n < 0) break
                else Thread.sleep(10)
            }
        }, "MicrophoneSource").apply { isDaemon = true; start() }
    }

    override fun stop() {
        running = false
        reader?.join(500); reader = null
        runCatching { record?.stop() }
    }

    override fun isRunning() = running
    override fun release() { stop(); record?.release(); record = null }
    override fun getMaxInputSize() = maxInputSize
    override fun setMaxInputSize(size: Int) { maxInputSize = size }
}
