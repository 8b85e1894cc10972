/*
 * Two WebSocket connection states, each paired with the string held in wireValue.
 */
package dev.poca.android

enum class WebSocketDiagnostic(val wireValue: String) {
    Connected("connected"),
    Disconnected("disconnected")
}
