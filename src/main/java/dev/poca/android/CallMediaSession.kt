/*
 * Declares the operations on one call's media session: offer/answer exchange, ICE candidates,
 * muting, route collection and release.
 */
package dev.poca.android

import org.webrtc.SessionDescription

interface CallMediaSession {
    fun setMuted(muted: Boolean)

    fun collectSelectedRoute()

    fun createOffer()

    fun createAnswer()

    fun setRemoteDescription(
        sdp: String,
        isOffer: Boolean,
    )

    fun remoteDescriptionReady(): Boolean

    /**
     * Returns a Boolean, so callers learn whether the candidate was taken.
     */
    fun addIceCandidate(
        candidate: String,
        sdpMid: String?,
        sdpMLineIndex: Int?,
    ): Boolean

    fun release()

    fun setLocalDescription(
        description: SessionDescription,
        isOffer: Boolean,
    )
}
