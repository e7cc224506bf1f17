// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.library.util.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

/** Where a stream's PCM comes from. */
abstract class AudioSource {
    protected var getMicrophoneData: GetMicrophoneData? = null

    fun init(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean) =
        create(sampleRate, isStereo, echoCanceler, noiseSuppressor)

    protected abstract fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean
    abstract fun start(getMicrophoneData: GetMicrophoneData)
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun release()
    abstract fun getMaxInputSize(): Int
    abstract fun setMaxInputSize(size: Int)
}
