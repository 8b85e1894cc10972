/*
 * Wraps refreshCallHistory as a no-argument function that captures the scope, API client, session
 * and UI state it needs, so callers can trigger a refresh without passing them.
 */
package dev.poca.android

import kotlinx.coroutines.CoroutineScope

internal class RefreshCallHistoryFunction(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val session: Session,
    private val callHistory: androidx.compose.runtime.MutableState<List<CallHistoryItem>>,
    private val selectedTab: androidx.compose.runtime.MutableState<MainTab>,
    private val banner: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        refreshCallHistory(scope, api, session, callHistory, selectedTab, banner)
    }
}
