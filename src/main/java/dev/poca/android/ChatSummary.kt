/*
 * Pairs a chat id with the other user and a nullable lastMessage.
 */
package dev.poca.android

data class ChatSummary(
    val chatId: String,
    val otherUser: User,
    val lastMessage: ChatMessage?,
)
