package dev.poca.android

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
        banner.value = error.toUiMessage()
    }
    // Runs on success and failure alike, since runCatching keeps exceptions from skipping it.
    loading.value = false
}
