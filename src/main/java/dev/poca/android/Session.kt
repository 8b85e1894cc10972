/*
 * Pairs an auth token with the user it belongs to.
 */
package dev.poca.android

data class Session(
    val token: String,
    val user: User,
)
