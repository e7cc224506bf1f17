// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.library.srt

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.encoder.Frame
import com.pedro.library.base.StreamBase
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.video.VideoSource
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URI

/** SRT reduced to its transport: a UDP socket to host:port that carries the audio frames. */
class SrtStream(context: Context, connectChecker: ConnectChecker, videoSource: VideoSource, audioSource: AudioSource) :
    StreamBase(context, connectChecker, videoSource, audioSource) {
    @Volatile private var socket: DatagramSocket? = null

    override fun open(uri: URI) {
        if (uri.port <= 0) throw IOException("SRT needs a port")
        socket = DatagramSocket().apply { connect(InetSocketAddress(uri.host, uri.port)) }
    }

    override fun connected() = socket?.isConnected == true

    override fun sendAudio(frame: Frame): Int {
        val s = socket ?: return 0
        val n = minOf(frame.size, 1316)
        s.send(DatagramPacket(frame.buffer, frame.offset, n))
        return n
    }

    override fun disconnect() {
        val s = socket; socket = null
        s?.close()
    }
}
