/*
 * Tests CallManager's phase rules and SerialCallMediaController on kotlinx-coroutines-test virtual
 * time. A fake CallMediaController writes each media call to log as a string and keeps the last
 * CallMediaStart, whose onEvent lets a test replay the media layer's events. The send lambda
 * records outgoing CallSignals and returns the online flag as its result. The assertions on log,
 * sent and the phase text therefore check both what CallManager sends and the order in which it
 * drives media.
 */
package dev.poca.android

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class CallRulesTest {
    private val sent = mutableListOf<CallSignal>()
    /**
     * Returned by the send lambda; setting it false makes every signal send fail.
     */
    private var online = true
    private val log = mutableListOf<String>()
    /**
     * The last start request; its key and onEvent feed media events back into the manager.
     */
    private var start: CallMediaStart? = null

    private val media = object : CallMediaController {
        override fun start(request: CallMediaStart) {
            start = request
            log += "start caller=${request.caller}"
        }
        override fun setRemoteOffer(key: MediaSessionKey, sdp: String) { log += "offer $sdp" }
        override fun setRemoteAnswer(key: MediaSessionKey, sdp: String) { log += "answer $sdp" }
        override fun addIceCandidate(key: MediaSessionKey, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) { log += "candidate $candidate" }
        override fun setMuted(key: MediaSessionKey, muted: Boolean) { log += "muted $muted" }
        override fun setSpeaker(key: MediaSessionKey, enabled: Boolean) { log += "speaker $enabled" }
        override fun release(key: MediaSessionKey) { log += "release" }
    }

    /**
     * backgroundScope cancels whatever the manager launches when the test ends; the fixed
     * callIdFactory makes every outgoing call "call-1".
     */
    private fun TestScope.manager() = CallManager(
        backgroundScope, { IceConfig.stunFallback("stun:stun.poca.invalid") }, IceTransportPolicy.All,
        { sent += it; online }, media, callIdFactory = { "call-1" },
    )

    /**
     * Prefers errorText over statusText, so a failure shows its error.
     */
    private fun CallManager.phaseAndText() = state.value.phase to (state.value.errorText ?: state.value.statusText)

    @Test
    fun phaseGuardsAndThePeersEndings() = runTest {
        val calls = manager()
        // A blank name falls back to a default peer name, and a second startCall is refused while
        // a call exists.
        assertTrue(calls.startCall("chat", "bob", " "))
        assertEquals("Собеседник", calls.state.value.peerName)
        assertFalse(calls.startCall("chat", "bob", "Bob"))
        calls.hangup()
        calls.onEvent(RealtimeEvent.CallInvite("call-2", "chat", "carol", "Carol"))
        calls.onEvent(RealtimeEvent.CallBusy("call-other"))
        // Neither an invite for another call nor a busy signal with an unknown id replaces call-1.
        assertEquals(CallPhase.Outgoing to "call-1", calls.state.value.phase to calls.state.value.callId)
        // Busy for the current id ends the call with the busy text.
        calls.onEvent(RealtimeEvent.CallBusy("call-1"))
        assertEquals(CallPhase.Ended to "Собеседник занят", calls.phaseAndText())

        calls.onEvent(RealtimeEvent.CallInvite("call-3", "chat", "carol", "Carol"))
        // Once the earlier call has ended, a new invite is taken and answered with Ringing.
        assertEquals(CallSignal.Ringing("call-3"), sent.last())
        calls.onEvent(RealtimeEvent.CallFailed("call-3", "microphone_denied"))
        assertEquals(CallPhase.Failed to "Собеседник не разрешил доступ к микрофону", calls.phaseAndText())
        calls.onEvent(RealtimeEvent.CallInvite("call-4", "chat", "carol", "Carol"))
        // Accepting without the microphone does not start media; it sends Failed with
        // microphone_denied to the caller.
        calls.acceptIncoming(hasMicrophonePermission = false)
        assertEquals(CallSignal.Failed("call-4", "microphone_denied"), sent.last())
        // Clearing the result returns the manager to Idle, which allows the local
        // microphone-denied failure to be set next.
        calls.dismissResult()
        assertEquals(CallPhase.Idle, calls.state.value.phase)
        calls.microphoneDeniedBeforeOutgoing()
        assertEquals(CallPhase.Failed to "Для звонка нужен доступ к микрофону", calls.phaseAndText())
    }

    @Test
    fun remoteSdpAndCandidatesWaitForReadyAndStaleSessionEventsAreIgnored() = runTest {
        val calls = manager()
        calls.onEvent(RealtimeEvent.CallInvite("call-9", "chat", "bob", "Bob"))
        calls.acceptIncoming(hasMicrophonePermission = true)
        // Media start is launched on the test dispatcher, so runCurrent is needed before start is
        // set.
        runCurrent()
        val session = start!!
        calls.onEvent(RealtimeEvent.CallOffer("call-9", "v=0 offer"))
        calls.onEvent(RealtimeEvent.CallIceCandidate("call-9", "candidate:1", null, null, null))
        // The offer and candidate that came before Ready are held back; only start has reached
        // media.
        assertEquals(listOf("start caller=false"), log)
        // Ready flushes the held offer, then the candidate in arrival order, then sets the speaker
        // off.
        session.onEvent(CallMediaEvent.Ready(session.key))
        runCurrent()
        assertEquals(listOf("start caller=false", "offer v=0 offer", "candidate candidate:1", "speaker false"), log)

        // The Connected media state moves the call to Active.
        session.onEvent(CallMediaEvent.ConnectionState(session.key, WebRtcConnectionState.Connected))
        runCurrent()
        assertEquals(CallPhase.Active, calls.state.value.phase)
        calls.hangup()
        // The call was hung up first, so a later media Failed leaves it Ended instead of Failed.
        session.onEvent(CallMediaEvent.ConnectionState(session.key, WebRtcConnectionState.Failed))
        runCurrent()
        assertEquals(CallPhase.Ended to "Звонок завершён", calls.phaseAndText())
        // Ringing is filtered out because the invite sent one; the rest are exactly accept then
        // hangup.
        assertEquals(listOf(CallSignal.Accept("call-9"), CallSignal.Hangup("call-9")), sent.filter { it !is CallSignal.Ringing })
    }

    @Test
    fun connectingTimesOutAndLostSignalingFailsTheCall() = runTest {
        val calls = manager()
        calls.startCall("chat", "bob", "Bob")
        calls.onEvent(RealtimeEvent.CallAccepted("call-1"))
        runCurrent()
        assertTrue(start!!.caller)
        // Virtual time just past 30 seconds after the accept fails the unconnected call and sends
        // ice_timeout.
        advanceTimeBy(30_001)
        assertEquals(CallPhase.Failed to "Не удалось установить соединение", calls.phaseAndText())
        assertEquals(CallSignal.Failed("call-1", "ice_timeout"), sent.last())

        online = false
        // With sending failing, startCall returns false and the call fails locally at once.
        assertFalse(calls.startCall("chat", "bob", "Bob"))
        assertEquals(CallPhase.Failed to "Нет соединения с сервером", calls.phaseAndText())
        online = true
        calls.startCall("chat", "bob", "Bob")
        // Losing signaling during a call fails it with its own text.
        calls.onSignalingLost()
        assertEquals(CallPhase.Failed to "Соединение с сервером потеряно", calls.phaseAndText())
    }

    @Test
    fun aMediaStartThatThrowsReportsFailureThenReleasesAndStopsAudio() = runTest {
        val events = mutableListOf<CallMediaEvent>()
        val audio = object : CallAudioRoute {
            override fun start() { log += "audio start" }
            override fun setSpeaker(enabled: Boolean) = Unit
            override fun stop() { log += "audio stop" }
        }
        val factory = object : CallMediaSessionFactory {
            override fun ensureInitialized() = Unit
            override fun create(
                iceServers: List<IceServerConfig>,
                transportPolicy: IceTransportPolicy,
                onPhase: (MediaPhaseDiagnostic) -> Unit,
                listener: (WebRtcEngineEvent) -> Unit,
            ): CallMediaSession = error("no engine")
        }
        // A StandardTestDispatcher on the test scheduler, so advanceUntilIdle runs all the
        // controller's queued work.
        val controller = SerialCallMediaController(StandardTestDispatcher(testScheduler), factory, audio)
        val key = MediaSessionKey(1, "call-1", 1)
        controller.start(CallMediaStart(key, listOf(IceServerConfig(listOf("stun:stun.poca.invalid"))), IceTransportPolicy.All, true) { events += it })
        advanceUntilIdle()
        // Diagnostics events are filtered out since they can interleave; Failure must come before
        // Released.
        assertEquals(listOf("Failure", "Released"), events.filter { it !is CallMediaEvent.Diagnostics }.map { it::class.simpleName })
        assertEquals(listOf("audio start", "audio stop"), log)
        assertEquals(MediaPhaseDiagnostic.TeardownDone, (events.last { it is CallMediaEvent.Diagnostics } as CallMediaEvent.Diagnostics).diagnostics.mediaPhase)
    }
}
