/*
 * Classifies an output device type as a headset: wired, Bluetooth SCO, A2DP or LE, USB, or hearing
 * aid. Any other type, such as the built-in speaker, is not a headset.
 */
package app.garratra.vspro.live

import android.media.AudioDeviceInfo

internal object GuestAudioOutputPolicy {
    fun isHeadset(type: Int): Boolean = type in setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
    )
}
