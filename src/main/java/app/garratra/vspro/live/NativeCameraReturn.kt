/*
 * Wraps a camera video track as a NativeTrackReturn, naming it by slot and tagging it "camera".
 */
package app.garratra.vspro.live

import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack

class NativeCameraReturn(
    factory: PeerConnectionFactory,
    track: VideoTrack,
    slot: Int,
    emit: (String, String) -> Unit
) : NativeTrackReturn(factory, track, "vsp-native-local-$slot", "camera", emit)
