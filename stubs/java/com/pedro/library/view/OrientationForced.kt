// Stand-in for the RTMP/SRT streaming library (not served by any registry here): only the members the app calls.
package com.pedro.library.view

enum class OrientationForced { NONE, PORTRAIT, LANDSCAPE }

/** The GL renderer's settings. A stand-in: GL rendering is not rebuilt, the values are only kept. */
class GlInterface {
    private var cameraOrientation = 0
    private var orientation = OrientationForced.NONE

    fun setCameraOrientation(orientation: Int) { cameraOrientation = orientation }
    fun forceOrientation(forced: OrientationForced) { orientation = forced }
}
