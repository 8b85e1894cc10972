/*
 * Immutable record of one device, with timestamps kept as strings.
 */
package dev.poca.android

data class DeviceItem(
    val id: String,
    val platform: String,
    val label: String,
    val createdAt: String,
    val lastSeenAt: String,
    val current: Boolean,
)
