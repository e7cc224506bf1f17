package app.garratra.vspro.live

/** Applies the camera frame size to the preview on the UI thread. */
internal class CamPreviewRectCallback(private val activity: DashboardActivity) : (Int, Int) -> Unit {
    override fun invoke(w: Int, h: Int) {
        // camFrame is stored before fitCamPreview runs, in the same UI-thread task.
        activity.runOnUiThread {
            activity.camFrame = intArrayOf(w, h)
            activity.fitCamPreview()
        }
    }
}
