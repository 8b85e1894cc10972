/*
 * Bundles what starting a call's media needs: its key, ICE setup, caller role and event callback.
 */
package dev.poca.android

data class CallMediaStart(
    val key: MediaSessionKey,
    val iceServers: List<IceServerConfig>,
    val transportPolicy: IceTransportPolicy,
    val caller: Boolean,
    val onEvent: (CallMediaEvent) -> Unit,
)
