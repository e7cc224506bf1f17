// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

/** Receives 16-bit PCM frames from an audio source. */
interface GetMicrophoneData {
    fun inputPCMData(frame: Frame)
}
