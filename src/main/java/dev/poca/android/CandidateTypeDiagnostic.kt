/*
 * Pairs each candidate type with its wireValue; the reflexive kinds use the short forms srflx and
 * prflx.
 */
package dev.poca.android

enum class CandidateTypeDiagnostic(val wireValue: String) {
    Host("host"),
    ServerReflexive("srflx"),
    PeerReflexive("prflx"),
    Relay("relay"),
    Unknown("unknown"),
}
