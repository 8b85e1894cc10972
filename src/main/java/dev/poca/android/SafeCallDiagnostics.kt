/*
 * Holds an immutable snapshot of the call's connection states, candidate counts and optional
 * selected ICE route. asLogLine renders it as one space-separated key=value line built from each
 * enum's wireValue.
 */
package dev.poca.android

data class SafeCallDiagnostics(
    val webSocket: WebSocketDiagnostic = WebSocketDiagnostic.Disconnected,
    val mediaPhase: MediaPhaseDiagnostic = MediaPhaseDiagnostic.Idle,
    val iceGathering: IceGatheringDiagnostic = IceGatheringDiagnostic.New,
    val iceConnection: IceConnectionDiagnostic = IceConnectionDiagnostic.New,
    val peerConnection: PeerConnectionDiagnostic = PeerConnectionDiagnostic.New,
    val route: SafeIceRoute? = null,
    val localCandidateCount: Int = 0,
    val remoteCandidateCount: Int = 0
) {
    /**
     * Keys always appear in this fixed order, so lines from different snapshots can be compared
     * field by field.
     */
    fun asLogLine(): String = buildString {
        append("ws=")
        append(webSocket.wireValue)
        append(" media_phase=")
        append(mediaPhase.wireValue)
        append(" ice_gathering=")
        append(iceGathering.wireValue)
        append(" ice_connection=")
        append(iceConnection.wireValue)
        append(" peer_connection=")
        append(peerConnection.wireValue)
        append(" local_candidates=")
        append(localCandidateCount)
        append(" remote_candidates=")
        append(remoteCandidateCount)
        // The candidate_type and transport pairs are added only when a route is known, so lines
        // without a route end at remote_candidates.
        route?.let { selectedRoute ->
            append(" candidate_type=")
            append(selectedRoute.candidateType.wireValue)
            append(" transport=")
            append(selectedRoute.transport.wireValue)
        }
    }
}
