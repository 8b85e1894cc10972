package dev.poca.android

// Outgoing call that is opening or awaiting callee acceptance.
internal data class PendingOutgoingCall(
    val chatId: String,
    val peerId: String,
    val peerName: String,
)
