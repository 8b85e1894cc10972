/*
 * Enumerates the phases a call can be in; declaration order fixes each constant's ordinal.
 */
package dev.poca.android

enum class CallPhase {
    Idle,
    Outgoing,
    Incoming,
    Connecting,
    Active,
    Ended,
    Failed,
}
