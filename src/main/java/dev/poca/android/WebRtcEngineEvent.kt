/*
 * Defines the closed set of events a WebRTC engine reports: connection and ICE state changes, SDP
 * creation and application, local ICE candidates, collected routes and payload-free signals.
 * Because the interface is sealed, a `when` over it can be exhaustive.
 */
package dev.poca.android

import org.webrtc.SessionDescription

sealed interface WebRtcEngineEvent {
    data class PeerConnectionChanged(val state: PeerConnectionDiagnostic) : WebRtcEngineEvent
    data class IceConnectionChanged(val state: IceConnectionDiagnostic) : WebRtcEngineEvent
    data class IceGatheringChanged(val state: IceGatheringDiagnostic) : WebRtcEngineEvent
    /**
     * Carries the library's SessionDescription object, while LocalDescriptionSet carries only SDP
     * text; in both, isOffer tells an offer from an answer.
     */
    data class DescriptionCreated(val description: SessionDescription, val isOffer: Boolean) : WebRtcEngineEvent
    data class LocalDescriptionSet(val sdp: String, val isOffer: Boolean) : WebRtcEngineEvent
    data class RemoteDescriptionSet(val isOffer: Boolean) : WebRtcEngineEvent
    data class IceCandidate(
        val candidate: String,
        val sdpMid: String?,
        val sdpMLineIndex: Int?,
        val usernameFragment: String?
    ) : WebRtcEngineEvent
    data class RouteCollected(val route: SafeIceRoute) : WebRtcEngineEvent
    data object SelectedCandidatePairChanged : WebRtcEngineEvent
    data object Failure : WebRtcEngineEvent
}
