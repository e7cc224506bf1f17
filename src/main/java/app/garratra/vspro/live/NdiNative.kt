/*
 * Loads the two native libraries once, when the object is first used, and exposes their functions
 * as static JNI calls. An external call made while the libraries are missing throws
 * UnsatisfiedLinkError, so the sender checks loaded first.
 */
package app.garratra.vspro.live

import java.nio.ByteBuffer

object NdiNative {
    /**
     * True only when both loads succeed; if the first throws, the second is not tried, and the
     * failure is kept instead of breaking initialization.
     */
    val loaded = runCatching {
        System.loadLibrary("ndi")
        System.loadLibrary("vspndi")
    }.isSuccess

    @JvmStatic external fun init(): Boolean
    @JvmStatic external fun sources(): String
    @JvmStatic external fun connect(idx: Int, name: String, low: Boolean): Boolean
    @JvmStatic external fun disconnect(idx: Int)
    @JvmStatic external fun video(idx: Int, dst: ByteBuffer, info: IntArray): Int
    @JvmStatic external fun audio(idx: Int, dst: FloatArray, samples: Int): Int
    @JvmStatic external fun sendStart(name: String): Boolean
    @JvmStatic external fun sendVideo(buf: ByteBuffer, w: Int, h: Int): Boolean
    @JvmStatic external fun sendStop()
    @JvmStatic external fun programConnections(): Int
    @JvmStatic external fun programStart(name: String): Boolean
    @JvmStatic external fun programVideo(buf: ByteBuffer, w: Int, h: Int, rateN: Int, rateD: Int): Boolean
    @JvmStatic external fun programStop()
    @JvmStatic external fun setExtraIps(ips: String)
}
