package dev.poca.android

/**
 * File-private; PermanentlyDenied is kept as a separate state from Denied.
 */
private enum class ContactsAccessState {
    NeedPermission,
    Granted,
    Denied,
    PermanentlyDenied,
}
