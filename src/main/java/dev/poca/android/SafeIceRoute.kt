/*
 * Pairs the selected local ICE candidate's type and transport.
 */
package dev.poca.android

data class SafeIceRoute(
    val candidateType: CandidateTypeDiagnostic,
    val transport: CandidateTransportDiagnostic
)
