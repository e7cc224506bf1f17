package app.garratra.vspro.live

/** True while any media, stream, recording, guest or camera work is running. */
internal class NativeEngineActiveCallback(private val activity: DashboardActivity) : () -> Boolean {
    /**
     * Short-circuits, so later flags are read only while all earlier ones are false. Any single
     * flag makes the engine active.
     */
    override fun invoke(): Boolean =
        activity.nativeWebMediaActive ||
            activity.onAir ||
            LiveService.streaming ||
            activity.idlePower.recording ||
            SessionService.recordingActive ||
            SessionService.guestActive ||
            activity.nativeCam.active ||
            activity.hostDualCamera.active
}
