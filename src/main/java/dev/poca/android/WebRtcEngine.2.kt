package dev.poca.android

import org.webrtc.PeerConnection

// Username and password are only set when present and not blank.
fun toWebRtcIceServer(config: IceServerConfig): PeerConnection.IceServer {
    val builder = PeerConnection.IceServer.builder(config.urls)
    // A whitespace-only value counts as blank and is dropped, not trimmed.
    config.username?.takeIf { it.isNotBlank() }?.let(builder::setUsername)
    config.credential?.takeIf { it.isNotBlank() }?.let(builder::setPassword)
    return builder.createIceServer()
}
