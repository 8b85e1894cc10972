/*
 * Lazily builds one WebRTC peer-connection factory per instance and passes it to each WebRtcEngine
 * that create returns. ensureInitialized must run first; otherwise create throws
 * IllegalStateException from checkNotNull.
 */
package dev.poca.android

import android.content.Context
import org.webrtc.PeerConnectionFactory

class AndroidCallMediaSessionFactory(context: Context) : CallMediaSessionFactory {
    private val appContext = context.applicationContext
    private var factory: PeerConnectionFactory? = null

    override fun ensureInitialized() {
        // Repeat calls do nothing once the factory is set, so global WebRTC initialization runs at
        // most once per instance after it succeeds.
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
    }

    override fun create(
        iceServers: List<IceServerConfig>,
        transportPolicy: IceTransportPolicy,
        onPhase: (MediaPhaseDiagnostic) -> Unit,
        listener: (WebRtcEngineEvent) -> Unit
    ): CallMediaSession = WebRtcEngine(
        factory = checkNotNull(factory) { "WebRTC runtime is not initialized" },
        iceServers = iceServers,
        transportPolicy = transportPolicy,
        onPhase = onPhase,
        listener = listener
    )
}
