/*
 * Identifies one media session by owner, call id and generation; data-class equality compares all
 * three.
 */
package dev.poca.android

data class MediaSessionKey(
    val ownerId: Long,
    val callId: String,
    val generation: Long,
)
