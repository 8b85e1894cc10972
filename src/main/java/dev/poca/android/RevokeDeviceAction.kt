/*
 * Binds one device to a revoke callback and passes only its id.
 */
package dev.poca.android

internal class RevokeDeviceAction(
    private val onRevokeDevice: (String) -> Unit,
    private val device: DeviceItem,
) : () -> Unit {
    override fun invoke() {
        onRevokeDevice(device.id)
    }
}
