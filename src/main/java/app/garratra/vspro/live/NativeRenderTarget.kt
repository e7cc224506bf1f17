package app.garratra.vspro.live

import org.webrtc.EglBase

/** One attached output of the compositor: its own EGL surface, or the program output it wraps. */
internal class NativeRenderTarget(val egl: EglBase, val output: NativeProgramTextureOutput? = null) {
    fun release() {
        // EglBase.release frees the surface with the context.
        if (output != null) output.release() else egl.release()
    }
}
