// Stand-in for MediaPipe's task options (not served by any registry here): only the members the app calls.
package com.google.mediapipe.tasks.core

/** Task options; the stand-in reads no model, the path is only kept. */
class BaseOptions private constructor(private val modelAssetPath: String?) {
    class Builder {
        private var path: String? = null
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun build() = BaseOptions(path)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
