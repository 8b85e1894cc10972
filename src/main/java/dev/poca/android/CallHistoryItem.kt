/*
 * One call history entry; answeredAt, endedAt and durationSeconds may be null.
 */
package dev.poca.android

data class CallHistoryItem(
    val callId: String,
    val status: String,
    val direction: String,
    val otherUser: User,
    val createdAt: String,
    val answeredAt: String?,
    val endedAt: String?,
    val durationSeconds: Int?
)
