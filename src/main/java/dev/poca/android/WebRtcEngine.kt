/*
 * Wraps one native WebRTC peer connection that carries a single local audio track, and turns its
 * callbacks into WebRtcEngineEvent values for one listener. The constructor builds the audio
 * source, track and connection together through createOwnedMedia, which disposes whatever it has
 * made if a step throws. Creating and setting descriptions is asynchronous: each result arrives in
 * an SdpObserver that reports success or Failure to the listener. Remote ICE candidates go through
 * RemoteIceCandidateBuffer, which is handed addRemoteCandidate by both addIceCandidate and
 * remoteDescriptionReady. release tears everything down once and nulls the connection, after which
 * connection-dependent calls report Failure or do nothing.
 */
package dev.poca.android

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class WebRtcEngine(
    factory: PeerConnectionFactory,
    iceServers: List<IceServerConfig>,
    transportPolicy: IceTransportPolicy,
    onPhase: (MediaPhaseDiagnostic) -> Unit,
    private val listener: (WebRtcEngineEvent) -> Unit,
) : CallMediaSession {
    /**
     * Set once by release; it makes a second release return early and stops setMuted from touching
     * a disposed track.
     */
    private var released = false
    private val remoteCandidates = RemoteIceCandidateBuffer<IceCandidate>()
    private val audioSource: AudioSource
    private val audioTrack: AudioTrack
    /**
     * Nullable so release can drop it; every use goes through ?., so calls after release fall to
     * the Failure branch or do nothing.
     */
    private var peerConnection: PeerConnection?

    init {
        val media = createOwnedMedia(factory, iceServers, transportPolicy, onPhase)
        audioSource = media.source
        audioTrack = media.track
        peerConnection = media.connection
    }

    override fun createOffer() {
        // The elvis branch fires only when the connection is null, because createOffer returns
        // Unit; the created SDP arrives later as DescriptionCreated with isOffer true.
        peerConnection?.createOffer(descriptionObserver(true), MediaConstraints())
            ?: listener(WebRtcEngineEvent.Failure)
    }

    override fun createAnswer() {
        // Same as createOffer, but the observer tags the result with isOffer false.
        peerConnection?.createAnswer(descriptionObserver(false), MediaConstraints())
            ?: listener(WebRtcEngineEvent.Failure)
    }

    override fun setLocalDescription(
        description: SessionDescription,
        isOffer: Boolean,
    ) {
        // The caller passes the created description back here; on success the listener gets its
        // SDP text and the offer flag, so it can send it to the peer.
        peerConnection?.setLocalDescription(
            object : SdpObserver by noOpSdpObserver {
                override fun onSetSuccess() =
                    listener(WebRtcEngineEvent.LocalDescriptionSet(description.description, isOffer))

                override fun onSetFailure(error: String?) = listener(WebRtcEngineEvent.Failure)
            },
            description,
        ) ?: listener(WebRtcEngineEvent.Failure)
    }

    override fun setRemoteDescription(
        sdp: String,
        isOffer: Boolean,
    ) {
        // The flag chooses between only OFFER and ANSWER; the raw SDP string is wrapped without
        // checks, and a malformed one surfaces as onSetFailure, which becomes Failure.
        val type = if (isOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        peerConnection?.setRemoteDescription(
            object : SdpObserver by noOpSdpObserver {
                override fun onSetSuccess() = listener(WebRtcEngineEvent.RemoteDescriptionSet(isOffer))

                override fun onSetFailure(error: String?) = listener(WebRtcEngineEvent.Failure)
            },
            SessionDescription(type, sdp),
        ) ?: listener(WebRtcEngineEvent.Failure)
    }

    /**
     * The result comes from the buffer; this class only supplies addRemoteCandidate as the way to
     * apply candidates.
     */
    override fun remoteDescriptionReady(): Boolean =
        remoteCandidates.markReady(::addRemoteCandidate)

    override fun addIceCandidate(
        candidate: String,
        sdpMid: String?,
        sdpMLineIndex: Int?,
    ): Boolean =
        remoteCandidates.submit(
            IceCandidate(sdpMid ?: "0", sdpMLineIndex ?: 0, candidate),
            ::addRemoteCandidate,
        )

    override fun collectSelectedRoute() {
        // The stats arrive in a callback; if SafeIceRouteMapper yields null, no event is sent, and
        // after release nothing is requested.
        peerConnection?.getStats { report ->
            SafeIceRouteMapper.from(report)?.let { route ->
                listener(WebRtcEngineEvent.RouteCollected(route))
            }
        }
    }

    override fun setMuted(muted: Boolean) {
        if (!released) {
            // muted true disables the track and false enables it again; the track is never
            // replaced.
            audioTrack.setEnabled(!muted)
        }
    }

    override fun release() {
        if (released) {
            return
        }
        // The flag is set first, so a second call returns even if a later step throws.
        released = true
        // Queued remote candidates are dropped so none reach a connection that is about to close.
        remoteCandidates.clear()
        val connection = peerConnection
        // Nulling before closing makes addRemoteCandidate return false and other calls report
        // Failure from here on.
        peerConnection = null
        // Each step runs in runCatching so one throwing call does not skip the rest; the
        // connection is closed and disposed before the track and source it uses.
        runCatching { audioTrack.setEnabled(false) }
        runCatching { connection?.close() }
        runCatching { connection?.dispose() }
        runCatching { audioTrack.dispose() }
        runCatching { audioSource.dispose() }
    }

    /**
     * Shared by createOffer and createAnswer; isOffer is carried into DescriptionCreated so the
     * listener knows which side it produced.
     */
    private fun descriptionObserver(isOffer: Boolean): SdpObserver =
        object : SdpObserver by noOpSdpObserver {
            override fun onCreateSuccess(description: SessionDescription) =
                listener(WebRtcEngineEvent.DescriptionCreated(description, isOffer))

            override fun onCreateFailure(error: String?) = listener(WebRtcEngineEvent.Failure)

            override fun onSetFailure(error: String?) = listener(WebRtcEngineEvent.Failure)
        }

    private fun addRemoteCandidate(candidate: IceCandidate): Boolean =
        peerConnection?.addIceCandidate(candidate) == true

    private fun createOwnedMedia(
        factory: PeerConnectionFactory,
        iceServers: List<IceServerConfig>,
        transportPolicy: IceTransportPolicy,
        onPhase: (MediaPhaseDiagnostic) -> Unit,
    ): OwnedMedia {
        // Declared outside try so the catch blocks can release exactly what was created before the
        // failure.
        var source: AudioSource? = null
        var track: AudioTrack? = null
        var connection: PeerConnection? = null
        try {
            source = factory.createAudioSource(MediaConstraints())
            track = factory.createAudioTrack("poca-audio", source)
            val configuration = PeerConnection.RTCConfiguration(iceServers.map(::toWebRtcIceServer)).apply {
                // The when is exhaustive over IceTransportPolicy, so a new policy value will not
                // compile until it is mapped.
                iceTransportsType = when (transportPolicy) {
                    IceTransportPolicy.All -> PeerConnection.IceTransportsType.ALL
                    IceTransportPolicy.Relay -> PeerConnection.IceTransportsType.RELAY
                }
            }
            onPhase(MediaPhaseDiagnostic.PeerConnectionStart)
            // A null connection is turned into an IllegalStateException by error(), which the
            // RuntimeException branch below catches.
            connection = factory.createPeerConnection(configuration, observer())
                ?: error("Не удалось создать WebRTC-соединение")
            onPhase(MediaPhaseDiagnostic.PeerConnectionDone)
            onPhase(MediaPhaseDiagnostic.AddTrack)
            // addTrack returns null when the track cannot be added; check then throws, and the
            // source, track and connection are released.
            check(connection.addTrack(track, listOf("poca-audio-stream")) != null) {
                "Не удалось добавить аудиотрек"
            }
            // checkNotNull turns the nullable locals into the non-null fields of OwnedMedia.
            return OwnedMedia(checkNotNull(source), checkNotNull(track), connection)
        } catch (error: RuntimeException) {
            // Partially created native objects are released before rethrowing.
            releaseOwnedMedia(source, track, connection)
            throw error
        } catch (error: LinkageError) {
            releaseOwnedMedia(source, track, connection)
            throw error
        }
    }

    private fun releaseOwnedMedia(
        source: AudioSource?,
        track: AudioTrack?,
        connection: PeerConnection?,
    ) {
        // Mirrors release: tracks are disabled, then the connection is closed and disposed, then
        // the track and the source, each step isolated.
        runCatching { track?.setEnabled(false) }
        runCatching { connection?.close() }
        runCatching { connection?.dispose() }
        runCatching { track?.dispose() }
        runCatching { source?.dispose() }
    }

    /**
     * Only ICE connection, ICE gathering, peer connection state, selected-pair changes and local
     * candidates become events; every other callback is ignored.
     */
    private fun observer(): PeerConnection.Observer =
        object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {
                Unit
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                // Each native state maps one to one onto a diagnostic value of the same name.
                listener(
                    WebRtcEngineEvent.IceConnectionChanged(
                        when (newState) {
                            PeerConnection.IceConnectionState.NEW -> IceConnectionDiagnostic.New
                            PeerConnection.IceConnectionState.CHECKING -> IceConnectionDiagnostic.Checking
                            PeerConnection.IceConnectionState.CONNECTED -> IceConnectionDiagnostic.Connected
                            PeerConnection.IceConnectionState.COMPLETED -> IceConnectionDiagnostic.Completed
                            PeerConnection.IceConnectionState.DISCONNECTED -> IceConnectionDiagnostic.Disconnected
                            PeerConnection.IceConnectionState.FAILED -> IceConnectionDiagnostic.Failed
                            PeerConnection.IceConnectionState.CLOSED -> IceConnectionDiagnostic.Closed
                        },
                    ),
                )
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                Unit
            }

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
                listener(
                    WebRtcEngineEvent.IceGatheringChanged(
                        when (newState) {
                            PeerConnection.IceGatheringState.NEW -> IceGatheringDiagnostic.New
                            PeerConnection.IceGatheringState.GATHERING -> IceGatheringDiagnostic.Gathering
                            PeerConnection.IceGatheringState.COMPLETE -> IceGatheringDiagnostic.Complete
                        },
                    ),
                )
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                listener(
                    WebRtcEngineEvent.PeerConnectionChanged(
                        when (newState) {
                            PeerConnection.PeerConnectionState.NEW -> PeerConnectionDiagnostic.New
                            PeerConnection.PeerConnectionState.CONNECTING -> PeerConnectionDiagnostic.Connecting
                            PeerConnection.PeerConnectionState.CONNECTED -> PeerConnectionDiagnostic.Connected
                            PeerConnection.PeerConnectionState.DISCONNECTED -> PeerConnectionDiagnostic.Disconnected
                            PeerConnection.PeerConnectionState.FAILED -> PeerConnectionDiagnostic.Failed
                            PeerConnection.PeerConnectionState.CLOSED -> PeerConnectionDiagnostic.Closed
                        },
                    ),
                )
            }

            override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
                // Only the fact of a change is reported; the pair itself is read later through
                // collectSelectedRoute.
                listener(WebRtcEngineEvent.SelectedCandidatePairChanged)
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                // Local candidates are forwarded as plain fields; usernameFragment is always null
                // here.
                listener(
                    WebRtcEngineEvent.IceCandidate(
                        candidate = candidate.sdp,
                        sdpMid = candidate.sdpMid,
                        sdpMLineIndex = candidate.sdpMLineIndex,
                        usernameFragment = null,
                    ),
                )
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
                Unit
            }

            override fun onAddStream(stream: MediaStream) {
                Unit
            }

            override fun onRemoveStream(stream: MediaStream) {
                Unit
            }

            override fun onDataChannel(channel: DataChannel) {
                Unit
            }

            override fun onRenegotiationNeeded() {
                Unit
            }

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                Unit
            }
        }

    private companion object {
        /**
         * Anonymous observers delegate to this object so each overrides only the callbacks it
         * needs; everything else is ignored.
         */
        val noOpSdpObserver = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) = Unit

            override fun onSetSuccess() = Unit

            override fun onCreateFailure(error: String?) = Unit

            override fun onSetFailure(error: String?) = Unit
        }

        /**
         * Bundles the three native objects so init can assign its val fields from one call.
         */
        data class OwnedMedia(
            val source: AudioSource,
            val track: AudioTrack,
            val connection: PeerConnection,
        )
    }
}

// Username and password are only set when present and not blank.
fun toWebRtcIceServer(config: IceServerConfig): PeerConnection.IceServer {
    // All URLs of one config share a single IceServer and the same credentials.
    val builder = PeerConnection.IceServer.builder(config.urls)
    config.username?.takeIf { it.isNotBlank() }?.let(builder::setUsername)
    config.credential?.takeIf { it.isNotBlank() }?.let(builder::setPassword)
    return builder.createIceServer()
}
