/*
 * Models call signaling as a sealed set of messages, each tagged with a callId so a receiver can
 * match it to one call; a when over CallSignal must handle every variant.
 */
package dev.poca.android

sealed interface CallSignal {
    data class Invite(val callId: String, val toUserId: String, val chatId: String) : CallSignal
    data class Ringing(val callId: String) : CallSignal
    data class Offer(val callId: String, val sdp: String) : CallSignal
    data class Answer(val callId: String, val sdp: String) : CallSignal
    data class Accept(val callId: String) : CallSignal
    data class Reject(val callId: String) : CallSignal
    data class Cancel(val callId: String) : CallSignal
    data class Hangup(val callId: String) : CallSignal
    data class Failed(val callId: String, val code: String) : CallSignal

    /**
     * Only candidate is required; the three nullable fields may each be absent independently.
     */
    data class IceCandidate(
        val callId: String,
        val candidate: String,
        val sdpMid: String?,
        val sdpMLineIndex: Int?,
        val usernameFragment: String?,
    ) : CallSignal
}
