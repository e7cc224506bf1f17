package app.garratra.vspro.live

import org.webrtc.VideoFrame

// Keeps only the newest frame; offering a new one releases the previous one.
internal class NativeFrameSlot {
    private var frame: VideoFrame? = null
    var revision = 0L
        private set

    fun offer(next: VideoFrame) {
        frame?.release()
        frame = next
        revision += 1
    }

    /**
     * Adds a reference, so the caller must release each non-null frame.
     */
    fun snapshot(): VideoFrame? {
        frame?.retain()
        return frame
    }

    fun clear() {
        frame?.release()
        frame = null
    }
}
