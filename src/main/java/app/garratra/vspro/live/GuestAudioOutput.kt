/*
 * Switches the audio mode to communication and picks the speaker or the earpiece unless a headset
 * output is present. On the first enable it saves the prior mode and speakerphone flag so that
 * disable can restore them, and repeated enables keep that first saved state.
 */
package app.garratra.vspro.live

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Routes guest playback to a conversation output (earpiece or speaker) unless a headset is connected. */
class GuestAudioOutput(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var previousMode: Int? = null
    private var previousSpeaker = false
    @Suppress("DEPRECATION") private var selectedSpeaker = false

    fun setEnabled(enabled: Boolean, earpiece: Boolean = false) {
        if (!enabled) {
            previousMode?.let {
                // On API 31 and up, the communication device is cleared only if this class had set
                // one.
                if (Build.VERSION.SDK_INT >= 31 && selectedSpeaker) audio.clearCommunicationDevice()
                @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT < 31) audio.isSpeakerphoneOn = previousSpeaker
                audio.mode = it
                previousMode = null
                selectedSpeaker = false
            }
            return
        }
        if (previousMode == null) {
            previousMode = audio.mode
            @Suppress("DEPRECATION") previousSpeaker = audio.isSpeakerphoneOn
        }
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        val headset = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            GuestAudioOutputPolicy.isHeadset(it.type)
        }
        // With a headset connected, the mode still changes but no device is chosen.
        if (headset) return
        val target = if (earpiece) AudioDeviceInfo.TYPE_BUILTIN_EARPIECE else AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        if (Build.VERSION.SDK_INT >= 31) {
            val selected = audio.availableCommunicationDevices.firstOrNull { it.type == target }
            // If the target device is not offered, nothing is selected and the flag keeps its
            // previous value.
            if (selected != null) selectedSpeaker = audio.setCommunicationDevice(selected)
        } else {
            @Suppress("DEPRECATION") audio.isSpeakerphoneOn = !earpiece
        }
    }
}
