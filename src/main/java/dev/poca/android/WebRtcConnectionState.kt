/*
 * Coarse WebRTC connection states, with Failed kept distinct from Disconnected.
 */
package dev.poca.android

enum class WebRtcConnectionState {
    Connected,
    Disconnected,
    Failed,
}
