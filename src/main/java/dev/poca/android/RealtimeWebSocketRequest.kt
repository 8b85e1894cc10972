/*
 * Builds the WebSocket request by trimming the base URL, mapping http to ws and https to wss,
 * appending /ws and adding a Bearer token header.
 */
package dev.poca.android

import okhttp3.Request

fun buildRealtimeWebSocketRequest(
    baseUrl: String,
    token: String,
): Request {
    val webSocketBaseUrl = baseUrl
        .trim()
        .trimEnd('/')
        .replaceFirst("https://", "wss://", ignoreCase = true)
        .replaceFirst("http://", "ws://", ignoreCase = true)
    return Request.Builder()
        .url("$webSocketBaseUrl/ws")
        .header("Authorization", "Bearer $token")
        .build()
}
