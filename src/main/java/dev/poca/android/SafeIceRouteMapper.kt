/*
 * Derives a SafeIceRoute from a WebRTC stats report. The first overload copies each stats entry
 * into an RtcStatsSnapshot. The second picks the active candidate pair, follows its
 * localCandidateId and maps that candidate's type and protocol strings onto diagnostic enums. It
 * returns null when no pair or matching local candidate exists. Members are read through the
 * string and flag helpers, which tolerate missing or oddly typed values.
 */
package dev.poca.android

import org.webrtc.RTCStatsReport

internal object SafeIceRouteMapper {
    fun from(report: RTCStatsReport): SafeIceRoute? = from(
        report.statsMap.values.map { stats ->
            RtcStatsSnapshot(
                id = stats.id,
                type = stats.type,
                members = stats.members
            )
        }
    )

    fun from(stats: Collection<RtcStatsSnapshot>): SafeIceRoute? {
        // If two entries share an id, associateBy keeps the later one.
        val byId = stats.associateBy(RtcStatsSnapshot::id)
        val selectedPairId = stats.asSequence()
            .filter { it.type == "transport" }
            .mapNotNull { it.members.string("selectedCandidatePairId") }
            .firstOrNull()
        // Prefer the transport's selected pair, then a pair flagged selected, then a nominated succeeded pair.
        val selectedPair = selectedPairId
            ?.let(byId::get)
            ?: stats.firstOrNull { it.type == "candidate-pair" && it.members.flag("selected") }
            ?: stats.firstOrNull {
                it.type == "candidate-pair" &&
                    it.members.flag("nominated") &&
                    it.members.string("state") == "succeeded"
            }
            ?: return null
        val localCandidateId = selectedPair.members.string("localCandidateId") ?: return null
        // The pair's local id must point at an entry of type "local-candidate"; otherwise there is
        // no route.
        val localCandidate = byId[localCandidateId]?.takeIf { it.type == "local-candidate" } ?: return null

        val candidateType = when (localCandidate.members.string("candidateType")?.lowercase()) {
            "host" -> CandidateTypeDiagnostic.Host
            "srflx" -> CandidateTypeDiagnostic.ServerReflexive
            "prflx" -> CandidateTypeDiagnostic.PeerReflexive
            "relay" -> CandidateTypeDiagnostic.Relay
            else -> CandidateTypeDiagnostic.Unknown
        }
        // Relay candidates read relayProtocol first and fall back to protocol when it is absent or
        // blank.
        val protocol = if (candidateType == CandidateTypeDiagnostic.Relay) {
            localCandidate.members.string("relayProtocol") ?: localCandidate.members.string("protocol")
        } else {
            localCandidate.members.string("protocol")
        }
        // A missing or unrecognised protocol yields Unknown rather than null, so a route is still
        // returned.
        val transport = when (protocol?.lowercase()) {
            "udp" -> CandidateTransportDiagnostic.Udp
            "tcp" -> CandidateTransportDiagnostic.Tcp
            "tls" -> CandidateTransportDiagnostic.Tls
            else -> CandidateTransportDiagnostic.Unknown
        }
        return SafeIceRoute(candidateType, transport)
    }

    /**
     * Blank or non-string values count as absent, letting the elvis chains fall through to the
     * next choice.
     */
    private fun Map<String, Any?>.string(name: String): String? = (this[name] as? String)
        ?.takeIf(String::isNotBlank)

    /**
     * True for Boolean true, any number whose toInt is nonzero, or "true" in any case; missing or
     * other values are false.
     */
    private fun Map<String, Any?>.flag(name: String): Boolean = when (val value = this[name]) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true)
        else -> false
    }
}
