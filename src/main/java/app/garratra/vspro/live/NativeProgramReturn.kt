/*
 * Specializes NativeTrackReturn with the fixed labels "vsp-native-program" and "program", passing
 * factory, track and emit through unchanged.
 */
package app.garratra.vspro.live

import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack

class NativeProgramReturn(
    factory: PeerConnectionFactory,
    track: VideoTrack,
    emit: (String, String) -> Unit,
) : NativeTrackReturn(factory, track, "vsp-native-program", "program", emit)
