// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
// Video encoding and GL rendering are not rebuilt; the connection, the audio path and the retries are real.
package com.pedro.library.base

import android.content.Context
import android.graphics.SurfaceTexture
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.video.VideoSource
import com.pedro.library.view.GlInterface
import java.net.URI

/**
 * A stream to one URL: starts the sources, connects on a background thread and sends the audio
 * frames through the protocol of the subclass.
 */
abstract class StreamBase(
    protected val context: Context,
    protected val connectChecker: ConnectChecker,
    private val videoSource: VideoSource,
    private val audioSource: AudioSource,
) : GetMicrophoneData {
    private val glInterface = GlInterface()
    private val streamClient = StreamClient()
    private var width = 0
    private var height = 0
    private var audioPrepared = false
    private var texture: SurfaceTexture? = null
    @Volatile private var worker: Thread? = null
    @Volatile protected var streaming = false
        private set
    @Volatile private var bytesWritten = 0L
    private var url = ""

    /** Video encoding is not rebuilt: the codec and bitrate settings have nothing to act on. */
    fun setVideoCodec(codec: VideoCodec) = Unit

    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int): Boolean {
        this.width = width; this.height = height
        return videoSource.init(width, height, fps, 0)
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean {
        audioPrepared = audioSource.init(sampleRate, isStereo, false, false)
        return audioPrepared
    }

    fun getGlInterface() = glInterface
    fun getStreamClient() = streamClient

    fun setVideoBitrateOnFly(bitrate: Int) = Unit

    fun startStream(url: String) {
        this.url = url
        streaming = true
        val t = SurfaceTexture(0).also { texture = it }
        t.setDefaultBufferSize(width, height)
        videoSource.start(t)
        if (audioPrepared && !streamClient.onlyVideo) audioSource.start(this)
        connect(0L)
    }

    fun stopStream() {
        streaming = false
        runCatching { audioSource.stop() }
        runCatching { videoSource.stop() }
        worker?.interrupt(); worker = null
        disconnect()
        texture?.release(); texture = null
    }

    fun release() {
        if (streaming) stopStream()
        videoSource.release()
        audioSource.release()
    }

    override fun inputPCMData(frame: Frame) {
        if (!streaming || streamClient.onlyVideo) return
        runCatching { sendAudio(frame) }.onSuccess { bytesWritten += it }
    }

    /** Opens the connection after delayMs on a background thread; reports the outcome to the checker. */
    private fun connect(delayMs: Long) {
        val target = url
        worker = Thread({
            try {
                if (delayMs > 0) Thread.sleep(delayMs)
                connectChecker.onConnectionStarted(target)
                val uri = URI(target)
                open(uri)
                if (!streaming) { disconnect(); return@Thread }
                connectChecker.onConnectionSuccess()
                meter()
            } catch (_: InterruptedException) {
            } catch (e: Exception) {
                disconnect()
                if (streaming) connectChecker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
            }
        }, "StreamBase").apply { isDaemon = true; start() }
    }

    /** Reports the bits per second actually written, once a second, while connected. */
    private fun meter() {
        while (streaming && connected()) {
            val before = bytesWritten
            Thread.sleep(1000)
            connectChecker.onNewBitrate((bytesWritten - before) * 8)
        }
        if (streaming) throw java.io.IOException(closeReason() ?: "Connection closed")
    }

    protected abstract fun open(uri: URI)
    protected abstract fun connected(): Boolean
    protected open fun closeReason(): String? = null
    /** Writes one PCM frame; returns the bytes put on the wire. */
    protected abstract fun sendAudio(frame: Frame): Int
    protected abstract fun disconnect()

    /** Retry settings of the connection. */
    inner class StreamClient {
        @Volatile var onlyVideo = false
            private set
        private var retries = 0

        fun setOnlyVideo(only: Boolean) { onlyVideo = only }
        fun setReTries(count: Int) { retries = count }

        /** Reconnects after delay while retries remain; false when none remain or the stream stopped. */
        fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
            if (retries <= 0 || !streaming) return false
            retries -= 1
            disconnect()
            if (backupUrl != null) url = backupUrl
            connect(delay)
            return true
        }
    }
}
