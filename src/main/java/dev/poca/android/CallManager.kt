/*
 * Runs at most one voice call at a time through a phase state machine and publishes UI state and
 * diagnostics as StateFlows. Public methods react to user actions and to realtime signaling
 * events, and they send CallSignal messages through sendSignal. Once a call is accepted, a media
 * session is started under a fresh MediaSessionKey. Media events come back through an unbounded
 * channel and are handled one at a time by the coroutine launched in init, which lets events from
 * older sessions be dropped by comparing keys. Remote offers, answers and candidates that arrive
 * before the session reports Ready are buffered and replayed. finishEnded, finishFailed and close
 * detach the session first, then publish the new state, then release the detached key.
 */
package dev.poca.android

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * sendSignal returns false when a signal could not be sent; most callers then fail the call
 * locally. ownerId defaults to a process-wide counter, so keys made by different managers differ
 * even for the same call id and generation.
 */
class CallManager(
    private val scope: CoroutineScope,
    private val loadIceConfig: suspend () -> IceConfig,
    private val transportPolicy: IceTransportPolicy,
    private val sendSignal: (CallSignal) -> Boolean,
    private val mediaController: CallMediaController,
    private val callIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val ownerId: Long = nextOwnerId(),
) {

    // Takes the media controller from ProcessCallMediaController.get for the application context
    // rather than the passed context.
    constructor(
        context: Context,
        scope: CoroutineScope,
        loadIceConfig: suspend () -> IceConfig,
        transportPolicy: IceTransportPolicy,
        sendSignal: (CallSignal) -> Boolean,
    ) : this(
        scope,
        loadIceConfig,
        transportPolicy,
        sendSignal,
        ProcessCallMediaController.get(context.applicationContext),
    )

    private companion object {
        // Shared by every instance in the process; incrementAndGet makes the first owner id 1.
        val ownerIds = AtomicLong()
        // Measured from the start of startMedia, so the time spent loading the ICE config counts
        // against it.
        const val CONNECT_TIMEOUT_MS = 30_000L
        // Grace period after a Disconnected media state in an Active call, before the call is
        // failed.
        const val DISCONNECT_GRACE_MS = 8_000L

        fun nextOwnerId(): Long = ownerIds.incrementAndGet()
    }

    // The one source of truth for the phase; every guard in this class reads its current value.
    private val mutableState = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = mutableState

    private val mutableDiagnostics = MutableStateFlow(SafeCallDiagnostics())
    val diagnostics: StateFlow<SafeCallDiagnostics> = mutableDiagnostics

    // Unbounded, so trySend from the media callback does not fail for lack of space while the
    // channel is open.
    private val mediaEvents = Channel<CallMediaEvent>(Channel.UNLIMITED)
    private val mediaEventJob: Job
    // Non-null while the ICE config for the current session is loading; it is cleared when loading
    // finishes or in detachMedia.
    private var mediaStart: Job? = null
    private var connectTimeout: Job? = null
    private var disconnectTimeout: Job? = null
    private var durationTicker: Job? = null
    // Identifies the current media session, and null means none. mediaReady turns true only after
    // that session reports Ready.
    private var activeMediaKey: MediaSessionKey? = null
    private var mediaReady = false
    // Key of the most recently detached session, kept so that its Released event can mark teardown
    // as done.
    private var lastDetachedKey: MediaSessionKey? = null
    // Incremented for each session, so two sessions for the same call id still get different keys.
    private var nextMediaGeneration = 0L
    // Single slots: a second offer or answer that arrives before Ready overwrites the first.
    private var pendingRemoteOffer: String? = null
    private var pendingRemoteAnswer: String? = null
    private val pendingRemoteCandidates = ArrayDeque<RealtimeEvent.CallIceCandidate>()

    private var closed = false

    // The loop ends when close() closes the channel or cancels this job.
    init {
        mediaEventJob = scope.launch {
            for (event in mediaEvents) {
                handleMediaEvent(event)
            }
        }
    }

    fun startCall(
        chatId: String,
        peerId: String,
        peerName: String,
    ): Boolean {
        if (closed || !CallStatePolicy.canStart(mutableState.value.phase)) return false
        // The leftover session is detached before the state is replaced, and released only after
        // the new state is published.
        val detached = detachMedia()
        // Keeps only the WebSocket status from the previous diagnostics.
        resetMediaDiagnostics()
        val callId = callIdFactory()
        mutableState.value = CallUiState(
            phase = CallPhase.Outgoing,
            callId = callId,
            chatId = chatId,
            peerId = peerId,
            peerName = peerName.ifBlank { "Собеседник" },
            statusText = "Вызов…",
        )
        releaseDetached(detached)
        val invite = CallSignal.Invite(
            callId = callId,
            toUserId = peerId,
            chatId = chatId,
        )
        // If the invite cannot be sent, the call moves straight to Failed, keeps its callId, and
        // false is returned.
        if (!sendSignal(invite)) {
            finishFailed("Нет соединения с сервером")
            return false
        }
        return true
    }

    fun microphoneDeniedBeforeOutgoing() {
        // Allowed only from Idle; no signal is sent because no call exists yet.
        if (closed || mutableState.value.phase != CallPhase.Idle) return
        mutableState.value = CallUiState(
            phase = CallPhase.Failed,
            errorText = "Для звонка нужен доступ к микрофону",
        )
    }

    fun acceptIncoming(hasMicrophonePermission: Boolean) {
        if (closed) return
        val current = mutableState.value
        if (current.phase != CallPhase.Incoming || current.callId == null) return
        // The peer is told the reason code before the local state fails.
        if (!hasMicrophonePermission) {
            sendSignal(CallSignal.Failed(current.callId, "microphone_denied"))
            finishFailed("Для звонка нужен доступ к микрофону")
            return
        }
        val callId = current.callId
        mutableState.value = current.copy(
            phase = CallPhase.Connecting,
            statusText = "Подключение…",
        )
        // The callee answers without offering. The caller starts its media as offerer when it
        // receives CallAccepted.
        if (!sendSignal(CallSignal.Accept(callId))) {
            finishFailed("Нет соединения с сервером")
            return
        }
        startMedia(callId, localIsOfferer = false)
    }

    fun rejectIncoming() {
        if (closed) return
        val current = mutableState.value
        if (current.phase != CallPhase.Incoming || current.callId == null) return
        // The result of sendSignal is ignored here and in cancelOutgoing and hangup; the local
        // call ends either way.
        sendSignal(CallSignal.Reject(current.callId))
        finishEnded("Вызов отклонён")
    }

    fun cancelOutgoing() {
        if (closed) return
        val current = mutableState.value
        if (current.phase != CallPhase.Outgoing || current.callId == null) return
        sendSignal(CallSignal.Cancel(current.callId))
        finishEnded("Вызов отменён")
    }

    fun hangup() {
        if (closed) return
        val current = mutableState.value
        if (current.callId == null || !CallStatePolicy.canHangup(current.phase)) return
        sendSignal(CallSignal.Hangup(current.callId))
        finishEnded("Звонок завершён")
    }

    fun dismissResult() {
        // Only a finished call can be dismissed; this resets to the default state.
        if (closed || mutableState.value.phase !in setOf(CallPhase.Ended, CallPhase.Failed)) return
        mutableState.value = CallUiState()
    }

    fun setMuted(muted: Boolean) {
        if (closed) return
        val current = mutableState.value
        if (!CallStatePolicy.canControlAudio(current.phase)) return
        mutableState.value = current.copy(isMuted = muted)
        activeMediaKey?.let { key -> mediaController.setMuted(key, muted) }
    }

    fun setSpeaker(enabled: Boolean) {
        if (closed) return
        val current = mutableState.value
        if (current.phase !in setOf(CallPhase.Connecting, CallPhase.Active)) return
        mutableState.value = current.copy(speakerOn = enabled)
        // Unlike mute, speaker changes are forwarded only after Ready; before that, the Ready
        // handler applies the stored value.
        activeMediaKey?.takeIf { mediaReady }?.let { key ->
            mediaController.setSpeaker(key, enabled)
        }
    }

    fun onSignalingLost() {
        if (closed) return
        mutableDiagnostics.value = mutableDiagnostics.value.copy(webSocket = WebSocketDiagnostic.Disconnected)
        // CallStatePolicy decides by phase whether losing signaling fails the call now; otherwise
        // media may continue.
        if (CallStatePolicy.failImmediatelyOnSignalingLoss(mutableState.value.phase)) {
            finishFailed("Соединение с сервером потеряно")
        }
    }

    fun onSignalingConnected() {
        if (closed) return
        mutableDiagnostics.value = mutableDiagnostics.value.copy(webSocket = WebSocketDiagnostic.Connected)
    }

    fun onEvent(event: RealtimeEvent) {
        if (closed) return
        // Every branch except invites goes through currentCall, so events for another or blank
        // call id are ignored.
        when (event) {
            is RealtimeEvent.CallInvite -> onInvite(event)
            is RealtimeEvent.CallRinging -> currentCall(event.callId)
                ?.takeIf { it.phase == CallPhase.Outgoing }
                ?.let { mutableState.value = it.copy(statusText = "Абоненту поступает вызов…") }
            is RealtimeEvent.CallAccepted -> currentCall(event.callId)
                ?.takeIf { it.phase == CallPhase.Outgoing }
                ?.let {
                    mutableState.value = it.copy(
                        phase = CallPhase.Connecting,
                        statusText = "Подключение…",
                    )
                    startMedia(event.callId, localIsOfferer = true)
                }
            is RealtimeEvent.CallRejected -> currentCall(event.callId)
                ?.let { finishEnded("Вызов отклонён") }
            is RealtimeEvent.CallCancelled -> currentCall(event.callId)
                ?.let { finishEnded("Вызов отменён") }
            is RealtimeEvent.CallBusy -> currentCall(event.callId)
                ?.let { finishEnded("Собеседник занят") }
            is RealtimeEvent.CallOffer -> currentCall(event.callId)
                ?.takeIf { it.phase == CallPhase.Connecting }
                ?.let {
                    // Offers are used only while Connecting. Without a ready session the SDP is
                    // buffered until drainPendingMedia.
                    val key = activeMediaKey
                    if (key != null && mediaReady) {
                        mediaController.setRemoteOffer(key, event.sdp)
                    } else {
                        pendingRemoteOffer = event.sdp
                    }
                }
            is RealtimeEvent.CallAnswer -> currentCall(event.callId)
                ?.takeIf { it.phase == CallPhase.Connecting }
                ?.let {
                    val key = activeMediaKey
                    if (key != null && mediaReady) {
                        mediaController.setRemoteAnswer(key, event.sdp)
                    } else {
                        pendingRemoteAnswer = event.sdp
                    }
                }
            is RealtimeEvent.CallIceCandidate -> currentCall(event.callId)
                ?.takeIf { it.phase in setOf(CallPhase.Connecting, CallPhase.Active) }
                ?.let {
                    val key = activeMediaKey
                    if (key != null && mediaReady) {
                        mediaController.addIceCandidate(
                            key = key,
                            candidate = event.candidate,
                            sdpMid = event.sdpMid,
                            sdpMLineIndex = event.sdpMLineIndex,
                        )
                    } else {
                        // Candidates keep their arrival order and are replayed first-in,
                        // first-out.
                        pendingRemoteCandidates.addLast(event)
                    }
                }
            is RealtimeEvent.CallHangup -> currentCall(event.callId)
                ?.let { finishEnded("Собеседник завершил звонок") }
            is RealtimeEvent.CallFailed -> currentCall(event.callId)
                ?.let { finishFailed(failureMessage(event.code)) }
            is RealtimeEvent.CallAnsweredElsewhere -> currentCall(event.callId)
                ?.let { finishEnded("Звонок принят на другом устройстве") }
            else -> Unit
        }
    }

    fun close() {
        if (closed) return
        // Set first, so calls made during the teardown below return immediately.
        closed = true
        val detached = detachMedia()
        mutableState.value = CallUiState()
        mutableDiagnostics.value = mutableDiagnostics.value.copy(
            webSocket = WebSocketDiagnostic.Disconnected,
        )
        releaseDetached(detached)
        // The channel is closed and the consumer cancelled, so events still queued are not
        // handled.
        mediaEvents.close()
        mediaEventJob.cancel()
    }

    private fun onInvite(event: RealtimeEvent.CallInvite) {
        // Invites with a blank callId, or in a phase the policy rejects, are dropped silently.
        if (event.callId.isBlank() || !CallStatePolicy.canReceiveInvite(mutableState.value.phase)) return
        val detached = detachMedia()
        resetMediaDiagnostics()
        mutableState.value = CallUiState(
            phase = CallPhase.Incoming,
            callId = event.callId,
            chatId = event.chatId,
            peerId = event.fromUserId,
            peerName = event.fromUserName.ifBlank { "Собеседник" },
            statusText = "Входящий звонок",
        )
        releaseDetached(detached)
        // Ringing tells the caller that the invite arrived; if it cannot be sent, the incoming
        // call fails at once.
        if (!sendSignal(CallSignal.Ringing(event.callId))) {
            finishFailed("Нет соединения с сервером")
        }
    }

    private fun startMedia(callId: String, localIsOfferer: Boolean) {
        // Proceeds only for the current call, and only when no session is active or loading.
        if (currentCall(callId) == null || activeMediaKey != null || mediaStart != null) return
        val key = MediaSessionKey(
            ownerId = ownerId,
            callId = callId,
            generation = ++nextMediaGeneration,
        )
        // The key is set before loading, so timeouts and events can check that they still belong
        // to this session.
        activeMediaKey = key
        mediaReady = false
        lastDetachedKey = null
        mutableDiagnostics.value = mutableDiagnostics.value.copy(
            mediaPhase = MediaPhaseDiagnostic.IceLoading,
        )
        startConnectTimeout(key)
        // Started lazily so mediaStart is assigned before the coroutine can compare against it.
        lateinit var start: Job
        start = scope.launch(start = CoroutineStart.LAZY) {
            // Cancellation from detachMedia is rethrown so the job stops. Any other exception
            // becomes null and fails the call.
            val ice = try {
                loadIceConfig()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
            if (ice == null) {
                // Acts only if this session is still active; otherwise it has already been
                // detached or replaced.
                if (activeMediaKey == key) {
                    // mediaStart is cleared only if it still points at this job, not at a newer
                    // one.
                    if (mediaStart == start) mediaStart = null
                    sendSignal(CallSignal.Failed(callId, "connection_failed"))
                    finishFailed("Не удалось получить настройки соединения")
                }
                return@launch
            }
            // The key may have changed while loadIceConfig was suspended.
            if (activeMediaKey != key) return@launch
            if (mediaStart == start) mediaStart = null
            mutableDiagnostics.value = mutableDiagnostics.value.copy(
                mediaPhase = MediaPhaseDiagnostic.IceLoaded,
            )
            mediaController.start(
                CallMediaStart(
                    key = key,
                    iceServers = ice.servers,
                    transportPolicy = transportPolicy,
                    caller = localIsOfferer,
                    onEvent = { event -> mediaEvents.trySend(event) },
                )
            )
        }.also { mediaStart = it }
        start.start()
    }

    private fun handleMediaEvent(event: CallMediaEvent) {
        // Released is checked before the key filter because its session is no longer active by
        // design.
        if (event is CallMediaEvent.Released) {
            // For example, if session generation 1 is detached and then generation 2 starts,
            // lastDetachedKey is null and activeMediaKey is set, so the late Released for
            // generation 1 leaves the diagnostics alone.
            if (event.key == lastDetachedKey && activeMediaKey == null) {
                lastDetachedKey = null
                mutableDiagnostics.value = mutableDiagnostics.value.copy(
                    mediaPhase = MediaPhaseDiagnostic.TeardownDone,
                    iceConnection = IceConnectionDiagnostic.Closed,
                    peerConnection = PeerConnectionDiagnostic.Closed,
                )
            }
            return
        }
        // Events from sessions that are no longer active are ignored.
        if (event.key != activeMediaKey) return
        when (event) {
            is CallMediaEvent.Ready -> {
                // Buffered remote data is replayed first. Then the stored speaker state is always
                // applied, and mute only when it is on.
                mediaReady = true
                drainPendingMedia(event.key)
                val current = mutableState.value
                mediaController.setSpeaker(event.key, current.speakerOn)
                if (current.isMuted) mediaController.setMuted(event.key, true)
            }
            is CallMediaEvent.LocalDescription -> {
                // isOffer chooses whether the SDP goes out as an Offer or an Answer.
                val sent = if (event.isOffer) {
                    CallSignal.Offer(event.key.callId, event.sdp)
                } else {
                    CallSignal.Answer(event.key.callId, event.sdp)
                }
                if (!sendSignal(sent)) {
                    finishFailed("Нет соединения с сервером")
                }
            }
            is CallMediaEvent.IceCandidate -> {
                val sent = CallSignal.IceCandidate(
                    callId = event.key.callId,
                    candidate = event.candidate,
                    sdpMid = event.sdpMid,
                    sdpMLineIndex = event.sdpMLineIndex,
                    usernameFragment = event.usernameFragment,
                )
                if (!sendSignal(sent)) {
                    finishFailed("Нет соединения с сервером")
                }
            }
            is CallMediaEvent.ConnectionState -> when (event.state) {
                // Connected also ends a reconnection that was in progress.
                WebRtcConnectionState.Connected -> becomeActive(event.key)
                // Disconnected only starts the grace timer; recovery is handled in becomeActive.
                WebRtcConnectionState.Disconnected -> startDisconnectTimeout(event.key)
                WebRtcConnectionState.Failed -> {
                    sendSignal(CallSignal.Failed(event.key.callId, "ice_failed"))
                    finishFailed("Не удалось установить соединение")
                }
            }
            is CallMediaEvent.Diagnostics -> applyDiagnostics(event.diagnostics)
            is CallMediaEvent.Failure -> {
                sendSignal(CallSignal.Failed(event.key.callId, "webrtc_failed"))
                finishFailed("Ошибка соединения")
            }
            is CallMediaEvent.Released -> Unit
        }
    }

    // Replays the offer, then the answer, then the candidates in arrival order, since a WebRTC
    // peer needs a remote description before it can add remote ICE candidates.
    private fun drainPendingMedia(key: MediaSessionKey) {
        pendingRemoteOffer?.also {
            pendingRemoteOffer = null
            mediaController.setRemoteOffer(key, it)
        }
        pendingRemoteAnswer?.also {
            pendingRemoteAnswer = null
            mediaController.setRemoteAnswer(key, it)
        }
        while (pendingRemoteCandidates.isNotEmpty()) {
            val candidate = pendingRemoteCandidates.removeFirst()
            mediaController.addIceCandidate(
                key = key,
                candidate = candidate.candidate,
                sdpMid = candidate.sdpMid,
                sdpMLineIndex = candidate.sdpMLineIndex,
            )
        }
    }

    // Copies the media fields and leaves the WebSocket status as it was.
    private fun applyDiagnostics(value: WebRtcDiagnostics) {
        mutableDiagnostics.value = mutableDiagnostics.value.copy(
            mediaPhase = value.mediaPhase,
            iceGathering = value.iceGathering,
            iceConnection = value.iceConnection,
            peerConnection = value.peerConnection,
            route = value.route,
            localCandidateCount = value.localCandidateCount,
            remoteCandidateCount = value.remoteCandidateCount,
        )
    }

    private fun startConnectTimeout(key: MediaSessionKey) {
        // At most one connect timer runs; starting a new one cancels the old one.
        connectTimeout?.cancel()
        connectTimeout = scope.launch {
            delay(CONNECT_TIMEOUT_MS)
            // Fires only if the same session is still active and the call never left Connecting.
            // Becoming Active cancels it earlier in becomeActive.
            if (activeMediaKey == key && mutableState.value.phase == CallPhase.Connecting) {
                sendSignal(CallSignal.Failed(key.callId, "ice_timeout"))
                finishFailed("Не удалось установить соединение")
            }
        }
    }

    private fun startDisconnectTimeout(key: MediaSessionKey) {
        // Only one grace timer at a time, and only in Active; a Disconnected during Connecting is
        // left to the connect timeout.
        if (disconnectTimeout != null || mutableState.value.phase != CallPhase.Active) return
        val current = mutableState.value
        mutableState.value = current.copy(statusText = "Восстановление соединения…")
        disconnectTimeout = scope.launch {
            delay(DISCONNECT_GRACE_MS)
            // Reaching Connected again within the grace period cancels this job in becomeActive.
            if (activeMediaKey == key) {
                disconnectTimeout = null
                sendSignal(CallSignal.Failed(key.callId, "ice_failed"))
                finishFailed("Соединение потеряно")
            }
        }
    }

    // Clears both timers. For an Active call (a recovery after Disconnected) it only restores the
    // status text. A Connecting call moves to Active with its duration reset and a new ticker.
    private fun becomeActive(key: MediaSessionKey) {
        if (activeMediaKey != key) return
        val current = currentCall(key.callId) ?: return
        connectTimeout?.cancel()
        connectTimeout = null
        disconnectTimeout?.cancel()
        disconnectTimeout = null
        if (current.phase == CallPhase.Active) {
            mutableState.value = current.copy(statusText = "Соединение установлено")
            return
        }
        if (current.phase != CallPhase.Connecting) return
        mutableState.value = current.copy(
            phase = CallPhase.Active,
            statusText = "Соединение установлено",
            durationSeconds = 0,
        )
        durationTicker?.cancel()
        // The counter is local to the ticker, so each start counts from zero; after three ticks
        // durationSeconds is 3. The loop stops when the session changes or the phase leaves
        // Active.
        durationTicker = scope.launch {
            var duration = 0L
            while (true) {
                delay(1_000)
                if (activeMediaKey != key || mutableState.value.phase != CallPhase.Active) return@launch
                duration += 1
                mutableState.value = mutableState.value.copy(durationSeconds = duration)
            }
        }
    }

    // Returns the state only when the id is non-blank and equals the current callId.
    private fun currentCall(callId: String): CallUiState? =
        mutableState.value.takeIf { callId.isNotBlank() && it.callId == callId }

    // Keeps callId and peer details for the result screen and turns mute and speaker off.
    private fun finishEnded(message: String) {
        val detached = detachMedia()
        val current = mutableState.value
        mutableState.value = current.copy(
            phase = CallPhase.Ended,
            statusText = message,
            isMuted = false,
            speakerOn = false,
        )
        releaseDetached(detached)
    }

    // statusText is the same for every failure; the specific reason goes in errorText.
    private fun finishFailed(message: String) {
        val detached = detachMedia()
        val current = mutableState.value
        mutableState.value = current.copy(
            phase = CallPhase.Failed,
            statusText = "Ошибка звонка",
            errorText = message,
            isMuted = false,
            speakerOn = false,
        )
        releaseDetached(detached)
    }

    // Clears all session state and timers and returns the previous key, so the caller can release
    // it after publishing the new state. TeardownStart is recorded only if a session existed.
    private fun detachMedia(): MediaSessionKey? {
        val key = activeMediaKey
        activeMediaKey = null
        mediaReady = false
        mediaStart?.cancel()
        mediaStart = null
        connectTimeout?.cancel()
        connectTimeout = null
        disconnectTimeout?.cancel()
        disconnectTimeout = null
        durationTicker?.cancel()
        durationTicker = null
        pendingRemoteOffer = null
        pendingRemoteAnswer = null
        pendingRemoteCandidates.clear()
        if (key != null) {
            lastDetachedKey = key
            mutableDiagnostics.value = mutableDiagnostics.value.copy(
                mediaPhase = MediaPhaseDiagnostic.TeardownStart,
            )
        }
        return key
    }

    private fun releaseDetached(key: MediaSessionKey?) {
        // Does nothing when no session was detached.
        key?.let(mediaController::release)
    }

    private fun resetMediaDiagnostics() {
        // Clearing lastDetachedKey stops a late Released from an older session from overwriting
        // the fresh diagnostics.
        lastDetachedKey = null
        mutableDiagnostics.value = SafeCallDiagnostics(
            webSocket = mutableDiagnostics.value.webSocket,
        )
    }

    // Maps the peer's failure codes to messages. The three connection codes share one message, and
    // unknown codes get a generic fallback.
    private fun failureMessage(code: String): String = when (code) {
        "no_answer" -> "Нет ответа"
        "microphone_denied" -> "Собеседник не разрешил доступ к микрофону"
        "connection_failed", "ice_failed", "ice_timeout" -> "Не удалось установить соединение"
        "signaling_lost" -> "Соединение с сервером потеряно"
        else -> "Не удалось продолжить звонок"
    }
}
