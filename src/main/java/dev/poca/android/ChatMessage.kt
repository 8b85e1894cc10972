/*
 * One chat message with a required localId and status; messageId, clientMsgId and deliveredAt
 * default to null.
 */
package dev.poca.android

data class ChatMessage(
    val localId: String,
    val chatId: String,
    val senderId: String,
    val text: String,
    val createdAt: String,
    val status: MessageStatus,
    val messageId: String? = null,
    val clientMsgId: String? = null,
    val deliveredAt: String? = null,
)
