/*
 * Compose disposal hook that closes the call manager, then clears the ICE server provider.
 */
package dev.poca.android

import androidx.compose.runtime.DisposableEffectResult

internal class CallManagerDisposable(
    private val callManager: CallManager,
    private val iceServerProvider: IceServerProvider,
) : DisposableEffectResult {
    override fun dispose() {
        callManager.close()
        iceServerProvider.clear()
    }
}
