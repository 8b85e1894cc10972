/*
 * Immutable call screen snapshot; the defaults give an idle call with no ids, empty texts, both
 * toggles off and zero duration.
 */
package dev.poca.android

data class CallUiState(
    val phase: CallPhase = CallPhase.Idle,
    val callId: String? = null,
    val chatId: String? = null,
    val peerId: String? = null,
    val peerName: String = "",
    val statusText: String = "",
    val errorText: String? = null,
    val isMuted: Boolean = false,
    val speakerOn: Boolean = false,
    val durationSeconds: Long = 0,
)
