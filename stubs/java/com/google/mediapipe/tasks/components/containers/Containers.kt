// Stand-in for MediaPipe's result containers (not served by any registry here): only the members the app calls.
package com.google.mediapipe.tasks.components.containers

/** A point in image fractions (0..1). */
class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y
}

/** A named score. */
class Category(private val categoryName: String, private val score: Float) {
    fun categoryName() = categoryName
    fun score() = score
}
