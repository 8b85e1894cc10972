package dev.poca.android

/** Peer connection states, each with its wire value. */
enum class PeerConnectionDiagnostic(val wireValue: String) {
    New("new"),
    Connecting("connecting"),
    Connected("connected"),
    Disconnected("disconnected"),
    Failed("failed"),
    Closed("closed"),
}
