/*
 * One contact by phone and name; userId is nullable, alongside isRegistered.
 */
package dev.poca.android

data class ContactItem(
    val phone: String,
    val name: String,
    val isRegistered: Boolean,
    val userId: String?,
)
