package dev.poca.android

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Create a chat with a contact and open it.
 */
internal suspend fun createChatAndOpen(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    banner: androidx.compose.runtime.MutableState<String?>,
    api: ApiClient,
    session: Session,
    userId: String,
    contact: ContactItem,
    chats: androidx.compose.runtime.MutableState<List<ChatSummary>>,
    scope: CoroutineScope,
    selectedTab: androidx.compose.runtime.MutableState<MainTab>,
    selectedChatId: androidx.compose.runtime.MutableState<String?>,
    selectedChatTitle: androidx.compose.runtime.MutableState<String?>,
    messages: SnapshotStateList<ChatMessage>,
) {
    loading.value = true
    banner.value = null
    runCatching {
        val chatId = api.createChat(session.token, userId)
        // The chat list is reloaded before opening, so the new chat is already listed.
        chats.value = api.chats(session.token)
        // A blank name falls back to the phone, e.g. name "  " gives the phone as title.
        val title = contact.name.ifBlank { contact.phone }
        openChat(
            scope,
            selectedTab,
            selectedChatId,
            selectedChatTitle,
            loading,
            banner,
            messages,
            api,
            session,
            chatId,
            title,
        )
    }.onFailure { error ->
        // Cancellation stops here instead of showing as an error.
        if (error is CancellationException) throw error
        banner.value = error.toUiMessage()
    }
    // Cleared only after openChat returns, whether or not any step threw, unless cancelled.
    loading.value = false
}
