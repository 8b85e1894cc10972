package dev.poca.android

import androidx.compose.runtime.MutableState

/**
 * 信令连接关闭：标记为未连接并通知 [CallManager]。
 */
internal suspend fun mainScreenOnClosed(callManager: CallManager, wsConnected: MutableState<Boolean>) {
	// The flag is cleared first, so anything onSignalingLost triggers already reads it as
	// disconnected.
	wsConnected.value = false
	callManager.onSignalingLost()
}
