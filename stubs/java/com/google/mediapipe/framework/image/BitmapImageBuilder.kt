// Stand-in for MediaPipe's image classes (not served by any registry here): only the members the app calls.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** An image handed to a task; close() ends the task's hold on it. */
class MPImage internal constructor(val bitmap: Bitmap) : AutoCloseable {
    /** The stand-in holds no native memory, so there is nothing to free. */
    override fun close() = Unit
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
