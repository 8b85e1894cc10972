/*
 * Defines the closed set of events a call's media layer reports, each tagged with the
 * MediaSessionKey of the session it came from so receivers can tell sessions apart.
 */
package dev.poca.android

/**
 * Sealed, so a when over these variants can be exhaustive without an else branch.
 */
sealed interface CallMediaEvent {
    val key: MediaSessionKey

    data class Ready(override val key: MediaSessionKey) : CallMediaEvent

    data class Released(override val key: MediaSessionKey) : CallMediaEvent

    /**
     * sdpMid, sdpMLineIndex and usernameFragment are nullable, so any of them may be absent.
     */
    data class IceCandidate(
        override val key: MediaSessionKey,
        val candidate: String,
        val sdpMid: String?,
        val sdpMLineIndex: Int?,
        val usernameFragment: String?,
    ) : CallMediaEvent

    /**
     * isOffer tells whether sdp holds an offer or an answer.
     */
    data class LocalDescription(
        override val key: MediaSessionKey,
        val sdp: String,
        val isOffer: Boolean,
    ) : CallMediaEvent

    data class ConnectionState(
        override val key: MediaSessionKey,
        val state: WebRtcConnectionState,
    ) : CallMediaEvent

    data class Failure(override val key: MediaSessionKey) : CallMediaEvent

    data class Diagnostics(
        override val key: MediaSessionKey,
        val diagnostics: WebRtcDiagnostics,
    ) : CallMediaEvent
}
