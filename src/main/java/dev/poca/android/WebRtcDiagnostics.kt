/*
 * Immutable WebRTC diagnostics snapshot, defaulting to idle media, new ICE and peer-connection
 * states, no route and zero candidate counts.
 */
package dev.poca.android

data class WebRtcDiagnostics(
    val mediaPhase: MediaPhaseDiagnostic = MediaPhaseDiagnostic.Idle,
    val iceGathering: IceGatheringDiagnostic = IceGatheringDiagnostic.New,
    val iceConnection: IceConnectionDiagnostic = IceConnectionDiagnostic.New,
    val peerConnection: PeerConnectionDiagnostic = PeerConnectionDiagnostic.New,
    val route: SafeIceRoute? = null,
    val localCandidateCount: Int = 0,
    val remoteCandidateCount: Int = 0,
)
