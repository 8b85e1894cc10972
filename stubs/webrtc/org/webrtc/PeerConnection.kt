// Stand-in for the native WebRTC engine (org.webrtc): a peer connection with no network or media.
// It builds its own SDP text and one local candidate, and walks ICE and the connection to connected
// once both descriptions are set and a remote candidate is added; callbacks come off the caller's thread.
package org.webrtc

import java.util.UUID
import java.util.concurrent.ExecutorService

class PeerConnection internal constructor(
    private val configuration: RTCConfiguration,
    private val observer: Observer,
    private val signalingThread: ExecutorService,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer {
                require(urls.isNotEmpty()) { "urls must not be empty" }
                return IceServer(urls, username, password)
            }
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var iceTransportsType: IceTransportsType = IceTransportsType.ALL
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
    }

    private val ufrag = UUID.randomUUID().toString().take(8)
    private val sessionId = System.nanoTime()
    private val candidateType = if (configuration.iceTransportsType == IceTransportsType.RELAY) "relay" else "host"
    private val senders = mutableListOf<RtpSender>()
    private var signaling = SignalingState.STABLE
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var localCandidate: IceCandidate? = null
    private var remoteCandidate: IceCandidate? = null
    private var connection = PeerConnectionState.NEW
    private var disposed = false

    /**
     * Unlike the real engine, adding a track here never calls onRenegotiationNeeded; the next
     * offer must be created by the caller.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? = synchronized(this) {
        if (signaling == SignalingState.CLOSED || track.isDisposed()) return null
        RtpSender(track, streamIds).also { senders += it }
    }

    /**
     * The constraints argument is ignored, whereas the real engine reads offer options from it.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (signaling != SignalingState.STABLE) return@post observer.onCreateFailure("createOffer in state $signaling")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, buildSdp("actpass")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) return@post observer.onCreateFailure("createAnswer in state $signaling")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, buildSdp("active")))
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) = post {
        val next = nextState(description.type, local = true)
            ?: return@post observer.onSetFailure("Local ${description.type} in state $signaling")
        if (!description.description.contains("a=ice-ufrag:$ufrag")) return@post observer.onSetFailure("Not a description of this connection")
        localDescription = description
        changeSignaling(next)
        observer.onSetSuccess()
        if (localCandidate == null) gatherCandidate()
        maybeConnect()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) = post {
        val next = nextState(description.type, local = false)
            ?: return@post observer.onSetFailure("Remote ${description.type} in state $signaling")
        val text = description.description
        // Only three substrings are checked here, where the real engine parses the whole SDP and
        // does not require an audio section.
        if (!text.startsWith("v=0") || !text.contains("a=ice-ufrag:") || !text.contains("m=audio")) {
            return@post observer.onSetFailure("Malformed SDP")
        }
        remoteDescription = description
        changeSignaling(next)
        observer.onSetSuccess()
        maybeConnect()
    }

    /** Accepted only after the remote description, like the real engine. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(this) {
        if (signaling == SignalingState.CLOSED || remoteDescription == null) return false
        if (!candidate.sdp.removePrefix("a=").startsWith("candidate:")) return false
        // Only the first remote candidate is kept; later ones return true but are never used,
        // unlike the real engine, which checks every candidate.
        if (remoteCandidate == null) remoteCandidate = candidate
        post { maybeConnect() }
        true
    }

    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val now = System.currentTimeMillis() * 1000.0
        val stats = mutableListOf<RTCStats>()
        val local = localCandidate
        val remote = remoteCandidate
        if (connection == PeerConnectionState.CONNECTED && local != null && remote != null) {
            stats += RTCStats(now, "transport", "T01", mapOf("selectedCandidatePairId" to "CP01"))
            stats += RTCStats(now, "candidate-pair", "CP01", mapOf(
                "localCandidateId" to "L01", "remoteCandidateId" to "R01", "state" to "succeeded", "nominated" to true,
            ))
            stats += RTCStats(now, "local-candidate", "L01", mapOf("candidateType" to candidateType, "protocol" to "udp"))
            stats += RTCStats(now, "remote-candidate", "R01", mapOf("candidateType" to field(remote.sdp, "typ"), "protocol" to "udp"))
        } else {
            stats += RTCStats(now, "transport", "T01", mapOf("dtlsState" to "new"))
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats.associateBy(RTCStats::id)))
    }

    fun close() {
        val wasOpen = synchronized(this) {
            (signaling != SignalingState.CLOSED).also { signaling = SignalingState.CLOSED }
        }
        if (!wasOpen) return
        connection = PeerConnectionState.CLOSED
        observer.onSignalingChange(SignalingState.CLOSED)
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() {
        close()
        disposed = true
    }

    private fun post(block: () -> Unit) {
        if (disposed) return
        signalingThread.execute { synchronized(this) { if (!disposed) block() } }
    }

    private fun nextState(type: SessionDescription.Type, local: Boolean): SignalingState? = when {
        type == SessionDescription.Type.OFFER && signaling == SignalingState.STABLE ->
            if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        type == SessionDescription.Type.ANSWER && signaling == (if (local) SignalingState.HAVE_REMOTE_OFFER else SignalingState.HAVE_LOCAL_OFFER) ->
            SignalingState.STABLE
        else -> null
    }

    private fun changeSignaling(next: SignalingState) {
        signaling = next
        observer.onSignalingChange(next)
    }

    private fun gatherCandidate() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val port = 40000 + (sessionId % 20000).toInt()
        // One loopback candidate with a port taken from sessionId, e.g. 123456 % 20000 = 3456
        // gives port 43456; the real engine gathers candidates from the device's network
        // interfaces.
        val candidate = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ $candidateType generation 0 ufrag $ufrag")
        localCandidate = candidate
        observer.onIceCandidate(candidate)
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    /**
     * No connectivity checks run: once both candidates exist and signaling is stable, the state
     * goes straight to CONNECTED, so FAILED, DISCONNECTED and COMPLETED never arise, unlike the
     * real engine.
     */
    private fun maybeConnect() {
        val local = localCandidate ?: return
        val remote = remoteCandidate ?: return
        if (signaling != SignalingState.STABLE || remoteDescription == null || connection != PeerConnectionState.NEW) return
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        connection = PeerConnectionState.CONNECTING
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        observer.onIceConnectionReceivingChange(true)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        connection = PeerConnectionState.CONNECTED
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
        observer.onSelectedCandidatePairChanged(CandidatePairChangeEvent(local, remote, "nominated"))
    }

    private fun buildSdp(setup: String): String = buildString {
        val direction = if (senders.isEmpty()) "recvonly" else "sendrecv"
        append("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n")
        append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n")
        // A fresh ice-pwd is made on each call while the ufrag stays fixed; the real engine keeps
        // both until an ICE restart.
        append("a=ice-ufrag:$ufrag\r\na=ice-pwd:${UUID.randomUUID().toString().replace("-", "")}\r\n")
        append("a=setup:$setup\r\na=mid:0\r\na=$direction\r\na=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n")
        senders.forEach { append("a=msid:${it.streamIds.firstOrNull() ?: "-"} ${it.track.id()}\r\n") }
    }

    private fun field(candidate: String, name: String): String =
        candidate.split(' ').zipWithNext().firstOrNull { it.first == name }?.second ?: "unknown"
}
