/*
 * Defines a closed set of immutable event records for chat messages, typing notices, receipts,
 * call signalling and errors, with fields held as raw strings. Because the interface is sealed, a
 * `when` over a RealtimeEvent can be exhaustive without an else branch, and adding a subtype
 * breaks every such `when` until it is handled.
 */
package dev.poca.android

sealed interface RealtimeEvent {
    data class Message(
        val messageId: String,
        val chatId: String,
        val senderId: String,
        val text: String,
        val createdAt: String,
    ) : RealtimeEvent

    data class Typing(val chatId: String, val userId: String) : RealtimeEvent

    /**
     * Only status and chatId are required; the message can be identified by messageId,
     * clientMsgId, both or neither, so readers must handle each being null.
     */
    data class Receipt(
        val status: String,
        val chatId: String,
        val messageId: String?,
        val clientMsgId: String?,
        val createdAt: String?,
    ) : RealtimeEvent

    data class CallInvite(
        val callId: String,
        val chatId: String,
        val fromUserId: String,
        val fromUserName: String,
    ) : RealtimeEvent

    data class CallRinging(val callId: String) : RealtimeEvent
    data class CallAccepted(val callId: String) : RealtimeEvent
    data class CallBusy(val callId: String) : RealtimeEvent
    data class CallRejected(val callId: String) : RealtimeEvent
    data class CallCancelled(val callId: String) : RealtimeEvent
    data class CallHangup(val callId: String) : RealtimeEvent

    data class CallOffer(val callId: String, val sdp: String) : RealtimeEvent
    data class CallAnswer(val callId: String, val sdp: String) : RealtimeEvent
    /**
     * Only callId and candidate are required; the other three may be null.
     */
    data class CallIceCandidate(
        val callId: String,
        val candidate: String,
        val sdpMid: String?,
        val sdpMLineIndex: Int?,
        val usernameFragment: String?,
    ) : RealtimeEvent

    data class CallFailed(val callId: String, val code: String) : RealtimeEvent
    data class CallAnsweredElsewhere(val callId: String) : RealtimeEvent

    data class Error(val code: String, val message: String) : RealtimeEvent
}
