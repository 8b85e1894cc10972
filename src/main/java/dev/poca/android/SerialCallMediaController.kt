/*
 * Runs at most one call media session at a time by turning each public call and each engine
 * callback into a command on an unbounded channel, which a single coroutine handles in order. The
 * `active` field is only read and written from that coroutine, so the handlers do not need
 * locking. A Start command creates the session through the factory, and a caller also asks it for
 * an offer. Engine callbacks return as EngineEvent commands and are matched to the active record
 * by identity. Results and every diagnostics change are reported through the start request's
 * onEvent callback, and a command that throws fails and releases the session it concerns.
 */
package dev.poca.android

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class SerialCallMediaController(
    dispatcher: CoroutineDispatcher,
    private val sessionFactory: CallMediaSessionFactory,
    private val audioRoute: CallAudioRoute,
) : CallMediaController {
    /**
     * Unlimited capacity means enqueue's trySend is never refused for being full while the channel
     * is open, so callers never block.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Null before the first Start and after releaseActive, so commands that arrive then match
     * nothing and are dropped.
     */
    private var active: ActiveMedia? = null

    init {
        // Commands are handled one at a time, in the order they were sent.
        scope.launch {
            for (command in commands) {
                try {
                    handleCommand(command)
                } catch (e: RuntimeException) {
                    handleCommandFailure(command)
                } catch (e: LinkageError) {
                    handleCommandFailure(command)
                }
            }
        }
    }

    /**
     * These methods only queue the command and return at once. The work runs later on the
     * dispatcher, in the order the calls were made.
     */
    override fun start(request: CallMediaStart) = enqueue(Command.Start(request))
    override fun setRemoteOffer(key: MediaSessionKey, sdp: String) = enqueue(Command.RemoteDescription(key, sdp, true))
    override fun setRemoteAnswer(key: MediaSessionKey, sdp: String) = enqueue(Command.RemoteDescription(key, sdp, false))
    override fun addIceCandidate(key: MediaSessionKey, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) =
        enqueue(Command.Candidate(key, candidate, sdpMid, sdpMLineIndex))
    override fun setMuted(key: MediaSessionKey, muted: Boolean) = enqueue(Command.Muted(key, muted))
    override fun setSpeaker(key: MediaSessionKey, enabled: Boolean) = enqueue(Command.Speaker(key, enabled))
    override fun release(key: MediaSessionKey) = enqueue(Command.Release(key))

    private fun handleCommand(command: Command) {
        when (command) {
            is Command.Start -> handleStart(command.request)
            is Command.RemoteDescription -> withActive(command.key) {
                updatePhase(it, if (command.isOffer) MediaPhaseDiagnostic.SettingRemoteOffer else MediaPhaseDiagnostic.SettingRemoteAnswer)
                // A missing session is reported as a Failure event rather than silently skipped.
                val session = it.session ?: return@withActive emit(it, CallMediaEvent.Failure(command.key))
                session.setRemoteDescription(command.sdp, command.isOffer)
            }
            is Command.Candidate -> withActive(command.key) {
                val session = it.session ?: return@withActive emit(it, CallMediaEvent.Failure(command.key))
                // A false result from the session counts as a failure, and only accepted
                // candidates raise remoteCandidateCount.
                if (session.addIceCandidate(command.candidate, command.sdpMid, command.sdpMLineIndex)) {
                    updateDiagnostics(it) { current -> current.copy(remoteCandidateCount = current.remoteCandidateCount + 1) }
                } else {
                    emit(it, CallMediaEvent.Failure(command.key))
                }
            }
            is Command.Muted -> withActive(command.key) { it.session?.setMuted(command.muted) }
            is Command.Speaker -> if (active?.request?.key == command.key) audioRoute.setSpeaker(command.enabled)
            is Command.Release -> withActive(command.key) { releaseActive(it) }
            // Events from a session that is no longer active are dropped.
            is Command.EngineEvent -> if (active === command.media) handleEngineEvent(command.media, command.event)
        }
    }

    /**
     * `active` is set before the factory runs. If ensureInitialized, create or createOffer throws,
     * handleCommandFailure then finds this record and tears it down.
     */
    private fun handleStart(request: CallMediaStart) {
        // A new Start first releases any earlier session, which emits Released for that session's
        // key.
        active?.let(::releaseActive)
        val media = ActiveMedia(request).also { active = it }
        updatePhase(media, MediaPhaseDiagnostic.FactoryStart)
        sessionFactory.ensureInitialized()
        updatePhase(media, MediaPhaseDiagnostic.FactoryDone)
        audioRoute.start()
        media.session = sessionFactory.create(
            request.iceServers,
            request.transportPolicy,
            { updatePhase(media, it) },
            { commands.trySend(Command.EngineEvent(media, it)) },
        )
        // Ready is sent before createOffer, so listeners see Ready ahead of any LocalDescription
        // for this key.
        emit(media, CallMediaEvent.Ready(request.key))
        if (request.caller) {
            updatePhase(media, MediaPhaseDiagnostic.CreateOfferCalled)
            media.session?.createOffer()
        }
    }

    private fun handleCommandFailure(command: Command) {
        // Only a failure that concerns the current session tears it down.
        val media = when (command) {
            is Command.Start -> active?.takeIf { it.request == command.request }
            is Command.RemoteDescription -> active?.takeIf { it.request.key == command.key }
            is Command.Candidate -> active?.takeIf { it.request.key == command.key }
            is Command.Muted -> active?.takeIf { it.request.key == command.key }
            is Command.Speaker -> active?.takeIf { it.request.key == command.key }
            is Command.Release -> active?.takeIf { it.request.key == command.key }
            is Command.EngineEvent -> command.media.takeIf { it === active }
        } ?: return
        // A failing Release is not reported as a Failure; the teardown is simply run again.
        if (command is Command.Release) {
            releaseActive(media)
            return
        }
        updatePhase(media, MediaPhaseDiagnostic.Failed)
        emit(media, CallMediaEvent.Failure(media.request.key))
        releaseActive(media)
    }

    private fun handleEngineEvent(media: ActiveMedia, event: WebRtcEngineEvent) {
        // Events that arrive after the session is cleared are ignored.
        val session = media.session ?: return
        when (event) {
            is WebRtcEngineEvent.DescriptionCreated -> {
                updatePhase(media, if (event.isOffer) MediaPhaseDiagnostic.CreateOfferCallback else MediaPhaseDiagnostic.CreateAnswerCallback)
                updatePhase(media, MediaPhaseDiagnostic.SettingLocalDescription)
                // Setting the local description leads to a LocalDescriptionSet event, which is
                // what hands the SDP to the listener.
                session.setLocalDescription(event.description, event.isOffer)
            }
            is WebRtcEngineEvent.LocalDescriptionSet -> {
                updatePhase(media, MediaPhaseDiagnostic.LocalSdpSet)
                emit(media, CallMediaEvent.LocalDescription(media.request.key, event.sdp, event.isOffer))
            }
            is WebRtcEngineEvent.RemoteDescriptionSet -> {
                updatePhase(media, if (event.isOffer) MediaPhaseDiagnostic.RemoteOfferSet else MediaPhaseDiagnostic.RemoteAnswerSet)
                // If the session reports it is not ready after a remote description, a Failure is
                // emitted and no answer is created.
                if (!session.remoteDescriptionReady()) return emit(media, CallMediaEvent.Failure(media.request.key))
                if (event.isOffer) {
                    updatePhase(media, MediaPhaseDiagnostic.CreateAnswerCalled)
                    session.createAnswer()
                }
            }
            is WebRtcEngineEvent.IceCandidate -> {
                // This is read before the update. For example, at a count of 0 the phase becomes
                // FirstCandidate and the count 1; at a count of 1 the phase stays and the count
                // becomes 2.
                val first = media.diagnostics.localCandidateCount == 0
                updateDiagnostics(media) {
                    it.copy(mediaPhase = if (first) MediaPhaseDiagnostic.FirstCandidate else it.mediaPhase, localCandidateCount = it.localCandidateCount + 1)
                }
                emit(media, CallMediaEvent.IceCandidate(media.request.key, event.candidate, event.sdpMid, event.sdpMLineIndex, event.usernameFragment))
            }
            is WebRtcEngineEvent.IceConnectionChanged -> updateDiagnostics(media) { it.copy(iceConnection = event.state) }
            is WebRtcEngineEvent.IceGatheringChanged -> updateDiagnostics(media) {
                // Only the Gathering state moves the phase; other states leave it as it was.
                it.copy(iceGathering = event.state, mediaPhase = if (event.state == IceGatheringDiagnostic.Gathering) MediaPhaseDiagnostic.Gathering else it.mediaPhase)
            }
            is WebRtcEngineEvent.PeerConnectionChanged -> {
                updateDiagnostics(media) { it.copy(peerConnection = event.state) }
                when (event.state) {
                    PeerConnectionDiagnostic.Connected -> {
                        updatePhase(media, MediaPhaseDiagnostic.Connected)
                        emit(media, CallMediaEvent.ConnectionState(media.request.key, WebRtcConnectionState.Connected))
                        // The route is reported later as a RouteCollected event.
                        session.collectSelectedRoute()
                    }
                    PeerConnectionDiagnostic.Disconnected -> emit(media, CallMediaEvent.ConnectionState(media.request.key, WebRtcConnectionState.Disconnected))
                    PeerConnectionDiagnostic.Failed -> emit(media, CallMediaEvent.ConnectionState(media.request.key, WebRtcConnectionState.Failed))
                    else -> Unit
                }
            }
            is WebRtcEngineEvent.SelectedCandidatePairChanged -> session.collectSelectedRoute()
            is WebRtcEngineEvent.RouteCollected -> updateDiagnostics(media) { it.copy(route = event.route) }
            is WebRtcEngineEvent.Failure -> {
                updatePhase(media, MediaPhaseDiagnostic.Failed)
                emit(media, CallMediaEvent.Failure(media.request.key))
            }
        }
    }

    private fun releaseActive(media: ActiveMedia) {
        // `active` is cleared only if it still holds this record, so releasing a replaced session
        // leaves the current one in place.
        if (active === media) active = null
        updatePhase(media, MediaPhaseDiagnostic.TeardownStart)
        // Each step is wrapped, so a throwing session or audio route still lets teardown finish
        // and Released be emitted.
        runCatching { media.session?.release() }
        media.session = null
        runCatching { audioRoute.stop() }
        updateDiagnostics(media) { it.copy(mediaPhase = MediaPhaseDiagnostic.TeardownDone, iceConnection = IceConnectionDiagnostic.Closed, peerConnection = PeerConnectionDiagnostic.Closed) }
        emit(media, CallMediaEvent.Released(media.request.key))
    }

    private fun updatePhase(media: ActiveMedia, phase: MediaPhaseDiagnostic) = updateDiagnostics(media) { it.copy(mediaPhase = phase) }

    /**
     * Every change sends a full snapshot of the diagnostics, not just the field that changed.
     */
    private fun updateDiagnostics(media: ActiveMedia, update: (WebRtcDiagnostics) -> WebRtcDiagnostics) {
        media.diagnostics = update(media.diagnostics)
        emit(media, CallMediaEvent.Diagnostics(media.request.key, media.diagnostics))
    }

    private fun withActive(key: MediaSessionKey, action: (ActiveMedia) -> Unit) {
        // A command for any key other than the active one is dropped without an event.
        active?.takeIf { it.request.key == key }?.let(action)
    }

    private fun emit(media: ActiveMedia, event: CallMediaEvent) {
        // Listener exceptions are swallowed, so a faulty callback can't make handleCommandFailure
        // release the session.
        runCatching { media.request.onEvent(event) }
    }

    private fun enqueue(command: Command) {
        // The send result is ignored; only a closed channel would refuse it.
        commands.trySend(command)
    }

    /**
     * A plain class, so equality is by identity; EngineEvent matching depends on this.
     */
    private class ActiveMedia(val request: CallMediaStart) {
        var session: CallMediaSession? = null
        var diagnostics = WebRtcDiagnostics(mediaPhase = MediaPhaseDiagnostic.IceLoaded)
    }

    /**
     * Every variant except EngineEvent names its session by key; EngineEvent holds the record
     * itself.
     */
    private sealed interface Command {
        data class Start(val request: CallMediaStart) : Command
        data class RemoteDescription(val key: MediaSessionKey, val sdp: String, val isOffer: Boolean) : Command
        data class Candidate(val key: MediaSessionKey, val candidate: String, val sdpMid: String?, val sdpMLineIndex: Int?) : Command
        data class Muted(val key: MediaSessionKey, val muted: Boolean) : Command
        data class Speaker(val key: MediaSessionKey, val enabled: Boolean) : Command
        data class Release(val key: MediaSessionKey) : Command
        data class EngineEvent(val media: ActiveMedia, val event: WebRtcEngineEvent) : Command
    }
}
