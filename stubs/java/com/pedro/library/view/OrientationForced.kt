// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.library.view

enum class OrientationForced { NONE, PORTRAIT, LANDSCAPE }

/** The GL renderer's settings. A stand-in: GL rendering is not rebuilt, so the settings act on nothing. */
class GlInterface {
    fun setCameraOrientation(orientation: Int) = Unit
    fun forceOrientation(forced: OrientationForced) = Unit
}
