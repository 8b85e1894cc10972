package dev.poca.android

import androidx.compose.runtime.MutableState

/**
 * The signaling connection closed: mark it disconnected and tell the [CallManager].
 */
internal suspend fun mainScreenOnClosed(callManager: CallManager, wsConnected: MutableState<Boolean>) {
	// The flag is cleared first, so anything onSignalingLost triggers already reads it as
	// disconnected.
	wsConnected.value = false
	callManager.onSignalingLost()
}
