/*
 * Pairs each candidate transport kind with a lowercase wireValue string, including unknown.
 */
package dev.poca.android

enum class CandidateTransportDiagnostic(val wireValue: String) {
    Udp("udp"),
    Tcp("tcp"),
    Tls("tls"),
    Unknown("unknown"),
}
