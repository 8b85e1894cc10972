package dev.poca.android

import kotlinx.coroutines.CancellationException

internal suspend fun syncContacts(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    banner: androidx.compose.runtime.MutableState<String?>,
    api: ApiClient,
    session: Session,
    phone: String,
    name: String?,
    contacts: androidx.compose.runtime.MutableState<List<ContactItem>>,
) {
    loading.value = true
    banner.value = null
    runCatching {
        api.syncContacts(session.token, listOf(phone to name))
        // Refetches the whole contact list after syncing the single pair.
        contacts.value = api.contacts(session.token)
    }.onFailure { error ->
        // Cancellation stops the sync instead of showing as an error.
        if (error is CancellationException) throw error
        banner.value = error.toUiMessage()
    }
    // Runs on success and failure alike; only cancellation, rethrown above, skips it.
    loading.value = false
}
