/*
 * Maps each ICE connection state to its lowercase wireValue string.
 */
package dev.poca.android

enum class IceConnectionDiagnostic(val wireValue: String) {
    New("new"),
    Checking("checking"),
    Connected("connected"),
    Completed("completed"),
    Disconnected("disconnected"),
    Failed("failed"),
    Closed("closed"),
}
