package app.garratra.vspro.live

/** Preserves exactly the mic/camera/return-audio switches that were active before backgrounding. */
fun guestBackgroundState(
    active: Boolean,
    camera: Boolean,
    microphone: Boolean,
    returnAudio: Boolean,
): GuestBackgroundState = if (!active) GuestBackgroundState() else GuestBackgroundState(
    active = true,
    camera = camera,
    microphone = microphone,
    returnAudio = returnAudio,
)
