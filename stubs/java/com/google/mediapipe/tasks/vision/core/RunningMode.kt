// Stand-in for MediaPipe's vision running modes (not served by any registry here).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
