/*
 * Packages a refreshDevices call with its captured scope, API client, session and state holders as
 * a no-argument function usable wherever a () -> Unit callback fits.
 */
package dev.poca.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RefreshDevicesAction(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val session: Session,
    private val devices: MutableState<List<DeviceItem>>,
    private val selectedTab: MutableState<MainTab>,
    private val banner: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        refreshDevices(scope, api, session, devices, selectedTab, banner)
    }
}
