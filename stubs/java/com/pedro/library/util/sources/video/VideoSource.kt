// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.library.util.sources.video

import android.graphics.SurfaceTexture

/** Where a stream's picture comes from: it draws into the SurfaceTexture that start() hands it. */
abstract class VideoSource {
    var width = 0
        private set
    var height = 0
        private set
    protected var surfaceTexture: SurfaceTexture? = null

    fun init(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        this.width = width; this.height = height
        return create(width, height, fps, rotation)
    }

    protected abstract fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean
    abstract fun start(surfaceTexture: SurfaceTexture)
    abstract fun stop()
    abstract fun release()
    abstract fun isRunning(): Boolean
}
