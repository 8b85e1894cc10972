/*
 * Wraps revokeDevice as a function of a device id that captures the scope, loading and banner
 * state, API client, session and device list, and passes them on each call.
 */
package dev.poca.android

import kotlinx.coroutines.CoroutineScope

internal class RevokeDeviceFunction(
    private val scope: CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val banner: androidx.compose.runtime.MutableState<String?>,
    private val api: ApiClient,
    private val session: Session,
    private val devices: androidx.compose.runtime.MutableState<List<DeviceItem>>,
) : (String) -> Unit {
    override fun invoke(deviceId: String) {
        revokeDevice(scope, loading, banner, api, session, devices, deviceId)
    }
}
