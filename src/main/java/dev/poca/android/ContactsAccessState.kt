package dev.poca.android

/**
 * Internal; PermanentlyDenied is kept as a separate state from Denied.
 */
internal enum class ContactsAccessState {
    NeedPermission,
    Granted,
    Denied,
    PermanentlyDenied,
}
