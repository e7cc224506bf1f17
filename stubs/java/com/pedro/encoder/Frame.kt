// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.encoder

/** A piece of encoded or PCM data; timeStamp in microseconds. */
class Frame(var buffer: ByteArray, var offset: Int, var size: Int, var timeStamp: Long)
