/*
 * Holds a user's id, phone and name as stored with a session.
 */
package dev.poca.android

data class User(
    val id: String,
    val phone: String,
    val name: String,
)
