/*
 * Compose disposal hook that closes the realtime client, then clears the shared state that holds
 * it.
 */
package dev.poca.android

import androidx.compose.runtime.DisposableEffectResult

internal class RealtimeDisposable(
    private val client: RealtimeClient,
    private val realtime: androidx.compose.runtime.MutableState<RealtimeClient?>,
) : DisposableEffectResult {
    override fun dispose() {
        client.close()
        realtime.value = null
    }
}
