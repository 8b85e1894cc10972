/*
 * Holds one statistics entry: its id, its type and its named member values.
 */
package dev.poca.android

data class RtcStatsSnapshot(
    val id: String,
    val type: String,
    val members: Map<String, Any?>,
)
