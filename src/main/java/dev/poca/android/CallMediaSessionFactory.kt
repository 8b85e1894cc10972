/*
 * Builds media sessions from ICE servers and a transport policy, reporting setup phases through
 * onPhase and engine events through listener.
 */
package dev.poca.android

interface CallMediaSessionFactory {
    fun ensureInitialized()

    fun create(
        iceServers: List<IceServerConfig>,
        transportPolicy: IceTransportPolicy,
        onPhase: (MediaPhaseDiagnostic) -> Unit,
        listener: (WebRtcEngineEvent) -> Unit,
    ): CallMediaSession
}
