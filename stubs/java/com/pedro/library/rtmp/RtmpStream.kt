// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.library.rtmp

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.encoder.Frame
import com.pedro.library.base.StreamBase
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.video.VideoSource
import com.pedro.rtmp.rtmp.message.checkedChunkSize
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Random
import javax.net.ssl.SSLSocketFactory

/**
 * RTMP(S): the handshake (C0/C1, S0/S1/S2, C2), then audio messages (type 8) on chunk stream 4.
 * A reader thread follows the server's chunks; its Set Chunk Size (type 1) is checked.
 */
class RtmpStream(context: Context, connectChecker: ConnectChecker, videoSource: VideoSource, audioSource: AudioSource) :
    StreamBase(context, connectChecker, videoSource, audioSource) {
    @Volatile private var socket: Socket? = null
    @Volatile private var failure: String? = null
    private val writeLock = Any()
    private val chunkSize = 128
    private var startedAt = 0L

    /**
     * Only the handshake is done; the library goes on to send the connect, createStream and
     * publish commands before any media.
     */
    override fun open(uri: URI) {
        val tls = uri.scheme == "rtmps"
        val port = if (uri.port > 0) uri.port else if (tls) 443 else 1935
        val s = if (tls) SSLSocketFactory.getDefault().createSocket() else Socket()
        s.connect(InetSocketAddress(uri.host, port), 10_000)
        s.soTimeout = 10_000
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        val c1 = ByteArray(1536).also { Random().nextBytes(it) }
        for (i in 0 until 8) c1[i] = 0
        out.write(byteArrayOf(3)); out.write(c1); out.flush()
        val s0 = input.readUnsignedByte()
        if (s0 != 3) { s.close(); throw IOException("Unsupported RTMP version $s0") }
        val s1 = ByteArray(1536).also { input.readFully(it) }
        input.readFully(ByteArray(1536))
        out.write(s1); out.flush()
        s.soTimeout = 0
        failure = null
        socket = s
        startedAt = System.currentTimeMillis()
        Thread({ read(s, input) }, "RtmpReader").apply { isDaemon = true; start() }
    }

    /** Follows the server's chunks (basic and message headers) and applies what it announces. */
    private fun read(s: Socket, input: DataInputStream) {
        var serverChunk = 128
        val lengths = HashMap<Int, Int>()
        val types = HashMap<Int, Int>()
        try {
            while (!s.isClosed) {
                val first = input.readUnsignedByte()
                val fmt = first shr 6
                var csid = first and 0x3F
                if (csid == 0) csid = 64 + input.readUnsignedByte()
                else if (csid == 1) csid = 64 + input.readUnsignedByte() + input.readUnsignedByte() * 256
                var timestamp = 0
                if (fmt <= 2) timestamp = read24(input)
                if (fmt <= 1) { lengths[csid] = read24(input); types[csid] = input.readUnsignedByte() }
                if (fmt == 0) input.readInt()
                if (timestamp == 0xFFFFFF) input.readInt()
                val length = lengths[csid] ?: throw IOException("RTMP chunk without a header")
                val body = ByteArray(length)
                var off = 0
                while (off < length) {
                    if (off > 0) input.readUnsignedByte()
                    val n = minOf(serverChunk, length - off)
                    input.readFully(body, off, n); off += n
                }
                if (types[csid] == 1 && length >= 4) {
                    val value = ((body[0].toInt() and 0x7F) shl 24) or ((body[1].toInt() and 0xFF) shl 16) or
                        ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF)
                    serverChunk = checkedChunkSize(value)
                }
            }
        } catch (e: Exception) {
            if (socket === s) failure = e.message ?: e.javaClass.simpleName
            runCatching { s.close() }
        }
    }

    private fun read24(input: DataInputStream) =
        (input.readUnsignedByte() shl 16) or (input.readUnsignedByte() shl 8) or input.readUnsignedByte()

    override fun connected() = socket?.isClosed == false && failure == null
    override fun closeReason() = failure

    /**
     * Audio goes out as raw 16-bit PCM messages, where the library sends AAC from its encoder.
     */
    override fun sendAudio(frame: Frame): Int {
        val out = socket?.takeIf { !it.isClosed }?.getOutputStream() ?: return 0
        // Sound format 3 (linear PCM, little-endian), 44 kHz flag, 16-bit, stereo.
        val body = ByteArray(frame.size + 1)
        body[0] = 0x3F
        System.arraycopy(frame.buffer, frame.offset, body, 1, frame.size)
        val ts = (System.currentTimeMillis() - startedAt).toInt() and 0xFFFFFF
        synchronized(writeLock) { return writeMessage(out, 4, 8, ts, body) }
    }

    private fun writeMessage(out: OutputStream, csid: Int, type: Int, ts: Int, body: ByteArray): Int {
        val header = byteArrayOf(
            csid.toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte(),
            (body.size shr 16).toByte(), (body.size shr 8).toByte(), body.size.toByte(), type.toByte(),
            1, 0, 0, 0,
        )
        out.write(header)
        var written = header.size
        var off = 0
        while (off < body.size) {
            if (off > 0) { out.write(0xC0 or csid); written++ }
            val n = minOf(chunkSize, body.size - off)
            out.write(body, off, n); off += n; written += n
        }
        out.flush()
        return written
    }

    override fun disconnect() {
        val s = socket; socket = null
        runCatching { s?.close() }
    }
}
