/*
 * Tests the network and helper layers on the plain JVM with an okhttp MockWebServer: ApiClient
 * error mapping and message parsing, RealtimeClient framing and reconnects, IceServerProvider
 * caching, SafeIceRouteMapper, RemoteIceCandidateBuffer and RuPhoneTransformation. MockWebServer
 * serves queued responses first in, first out, so each test enqueues them in the order its calls
 * will make requests. JUnit builds a new instance per test, so each test has its own server, which
 * is shut down afterwards.
 */
package dev.poca.android

import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientRulesTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun api() = ApiClient(server.url("/").toString())

    /**
     * Puts all callbacks on one queue, with strings for open and closed, so their order can be
     * checked.
     */
    private fun recorder(events: LinkedBlockingQueue<Any>) = object : RealtimeClient.Listener {
        override fun onOpen() { events.add("open") }
        override fun onEvent(event: RealtimeEvent) { events.add(event) }
        override fun onClosed() { events.add("closed") }
    }

    /**
     * Expects the block to throw an ApiException; if it succeeds, the cast of null throws instead.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test
    fun apiErrorsCarryTheServersCodeOrTheStatus() {
        // These four responses are consumed in order by the four calls below.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"code":"bad_code","error":"Неверный код"}"""))
        server.enqueue(MockResponse().setResponseCode(502))
        server.enqueue(MockResponse().setBody("""{"ice_servers":[{"urls":["turn:a"]}],"expires_at":"soon"}"""))
        server.enqueue(MockResponse().setBody("""{"ice_servers":[{"urls":[" "]}],"expires_at":"2030-01-01T00:00:00Z"}"""))
        val wrongCode = failure { api().verifyCode("+79990000001", "1", null) }
        assertEquals(Triple(400, "bad_code", "Неверный код"), Triple(wrongCode.httpStatus, wrongCode.apiCode, wrongCode.message))
        // A null name is left out of the JSON body rather than sent as null.
        assertFalse(JSONObject(server.takeRequest().body.readUtf8()).has("name"))
        val gateway = failure { api().me("token") }
        // With no body, the code and message come from the status: 502 gives http_502 and HTTP
        // 502.
        assertEquals(Triple(502, "http_502", "HTTP 502"), Triple(gateway.httpStatus, gateway.apiCode, gateway.message))
        // An unparseable expires_at gives one error; a list whose only URL is blank gives another.
        assertEquals("Сервер вернул неверные настройки соединения", failure { api().iceServers("token") }.message)
        assertEquals("Сервер не вернул настройки соединения", failure { api().iceServers("token") }.message)
    }

    @Test
    fun messagesComeOldestFirstWithStatusFromSenderAndDelivery() = runBlocking {
        // The server lists newest first; the client reverses the list to oldest first.
        server.enqueue(MockResponse().setBody("""{"messages":[
            {"id":"3","sender_id":"me","text":"c","delivered_at":null},
            {"id":"","client_msg_id":"local-2","sender_id":"me","text":"b","delivered_at":"2030-01-01T00:00:00Z"},
            {"id":"1","sender_id":"bob","text":"a"}]}"""))
        val messages = api().messages("token", "chat", "me")
        assertEquals(listOf("a", "b", "c"), messages.map { it.text })
        // The other sender's message is Received, the own message with delivered_at is Delivered,
        // and the own message with a null delivered_at is Sent.
        assertEquals(listOf(MessageStatus.Received, MessageStatus.Delivered, MessageStatus.Sent), messages.map { it.status })
        // An empty id becomes a null messageId, and client_msg_id becomes the localId.
        assertEquals("local-2" to null, messages[1].localId to messages[1].messageId)
    }

    @Test
    fun realtimeFramesBecomeEventsAndUnsentFramesReportTheFailure() {
        val events = LinkedBlockingQueue<Any>()
        val received = LinkedBlockingQueue<String>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The malformed frame and the unknown type produce no events; only the receipt,
                // candidate and error below arrive.
                webSocket.send("not json")
                webSocket.send("""{"type":"unknown"}""")
                webSocket.send("""{"type":"receipt","status":"sent","chat_id":"c","message_id":"m","client_msg_id":"x"}""")
                webSocket.send("""{"type":"call.ice_candidate","call_id":"k","candidate":"candidate:1","sdp_mid":null}""")
                webSocket.send("""{"type":"error"}""")
            }
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        val client = RealtimeClient(server.url("/").toString(), "token", recorder(events))
        // Sending before connect returns null and reports a ws_failure error followed by closed.
        assertNull(client.sendMessage("c", "offline"))
        assertEquals(listOf(RealtimeEvent.Error("ws_failure", "Соединение переподключается"), "closed"), listOf(events.take(), events.take()))
        // While that reconnect is pending, further unsent frames report nothing more.
        client.typing("c")
        client.connect()
        assertEquals("open", events.poll(10, TimeUnit.SECONDS))
        // Fields are taken in the constructor's order, and a missing one becomes null.
        assertEquals(RealtimeEvent.Receipt("sent", "c", "m", "x", null), events.poll(10, TimeUnit.SECONDS))
        assertEquals(RealtimeEvent.CallIceCandidate("k", "candidate:1", null, null, null), events.poll(10, TimeUnit.SECONDS))
        assertEquals(RealtimeEvent.Error("error", "Ошибка WebSocket"), events.poll(10, TimeUnit.SECONDS))
        // Null fields are dropped from the frame, while a zero sdp_m_line_index is kept.
        assertTrue(client.sendCall(CallSignal.IceCandidate("k", "candidate:2", null, 0, null)))
        assertEquals("""{"type":"call.ice_candidate","call_id":"k","candidate":"candidate:2","sdp_m_line_index":0}""", received.poll(10, TimeUnit.SECONDS))
        // The first recorded request is the upgrade, which carries the bearer token.
        assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"))
        client.close()
    }

    @Test
    fun realtimeReleasesAReplacedSocketQuietlyAndReconnectsAfterCloseAndConnect() {
        val events = LinkedBlockingQueue<Any>()
        val serverEnds = LinkedBlockingQueue<String>()
        repeat(3) {
            // A 503 goes before the third upgrade, so the reconnect after close and connect is
            // refused once.
            if (it == 2) server.enqueue(MockResponse().setResponseCode(503))
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { serverEnds.add("ended") }
            }))
        }
        val client = RealtimeClient(server.url("/").toString(), "token", recorder(events))
        client.connect()
        assertEquals("open", events.poll(10, TimeUnit.SECONDS))
        // A second connect opens a new socket; the server sees the old one end, but the client
        // reports no closed for it.
        client.connect()
        assertEquals("open", events.poll(10, TimeUnit.SECONDS))
        assertEquals("ended", serverEnds.poll(10, TimeUnit.SECONDS))
        assertNull(events.poll(2, TimeUnit.SECONDS))
        client.close()
        // An explicit close does report closed.
        assertEquals("closed", events.poll(10, TimeUnit.SECONDS))
        client.connect()
        // The server refuses this connection once; the client retries after closing and connecting.
        assertEquals(listOf(RealtimeEvent.Error("ws_failure", "Соединение переподключается"), "closed", "open"), List(3) { events.poll(10, TimeUnit.SECONDS) })
        client.close()
    }

    @Test
    fun iceConfigIsCachedUntilShortlyBeforeExpiryAndAnExpiredFetchKeepsTheCache() = runBlocking {
        var now = 1_000L
        // Successive fetches return these expiries.
        val fetched = ArrayDeque(listOf(2_000L, 3_000L, 1_000L))
        var fetches = 0
        val provider = IceServerProvider(
            fetch = { fetches++; IceConfig(listOf(IceServerConfig(listOf("turn:a"))), fetched.removeFirst()) },
            nowEpochSeconds = { now },
        )
        assertEquals(2_000L, provider.get().expiresAtEpochSeconds)
        now = 1_939
        // Cached while at least 61 seconds remain: at 1939 there are 61 seconds left, so no fetch.
        assertEquals(2_000L, provider.get().expiresAtEpochSeconds)
        now = 1_940
        // At 1940 only 60 seconds remain, so it fetches again and gets 3000.
        assertEquals(3_000L, provider.get().expiresAtEpochSeconds)
        now = 2_945
        // At 2945 it refetches, gets an expiry of 1000 that has already passed, and throws while
        // keeping the cached 3000.
        val expired = runCatching { provider.get() }.exceptionOrNull()
        assertEquals("ICE configuration is expired", expired?.message)
        now = 2_900
        // At 2900 the cached 3000 still has 100 seconds left, so it is served without a fourth
        // fetch.
        assertEquals(3_000L to 3, provider.get().expiresAtEpochSeconds to fetches)
        provider.clear()
        // Parsing ignores case, and an unknown name falls back to All.
        assertEquals(IceTransportPolicy.Relay to IceTransportPolicy.All, IceTransportPolicy.from("RELAY") to IceTransportPolicy.from("relays"))
    }

    @Test
    fun selectedIceRouteIsReadFromTheStats() {
        fun stats(id: String, type: String, vararg members: Pair<String, Any?>) = RtcStatsSnapshot(id, type, mapOf(*members))
        // Follows transport to the selected pair to the local candidate; candidateType ignores
        // case, and relayProtocol tls wins over protocol udp.
        val relay = listOf(
            stats("T", "transport", "selectedCandidatePairId" to "P"),
            stats("P", "candidate-pair", "localCandidateId" to "L"),
            stats("L", "local-candidate", "candidateType" to "RELAY", "protocol" to "udp", "relayProtocol" to "tls"),
        )
        assertEquals(SafeIceRoute(CandidateTypeDiagnostic.Relay, CandidateTransportDiagnostic.Tls), SafeIceRouteMapper.from(relay))
        // With no transport, a pair marked selected is used; a null protocol maps to Unknown.
        val flagged = listOf(
            stats("P", "candidate-pair", "selected" to "TRUE", "localCandidateId" to "L"),
            stats("L", "local-candidate", "candidateType" to "srflx", "protocol" to null),
        )
        assertEquals(SafeIceRoute(CandidateTypeDiagnostic.ServerReflexive, CandidateTransportDiagnostic.Unknown), SafeIceRouteMapper.from(flagged))
        // A pair whose localCandidateId points at a remote candidate yields no route.
        val notLocal = listOf(stats("P", "candidate-pair", "nominated" to 1, "state" to "succeeded", "localCandidateId" to "R"), stats("R", "remote-candidate"))
        assertNull(SafeIceRouteMapper.from(notLocal))
    }

    @Test
    fun candidateBufferHoldsUntilReadyAndDropsTheRestAfterARejection() {
        val buffer = RemoteIceCandidateBuffer<Int>()
        val applied = mutableListOf<Int>()
        // Before ready, submit holds the value without calling the apply function and returns
        // true.
        assertTrue(buffer.submit(1) { false })
        listOf(2, 3).forEach { buffer.submit(it) { true } }
        // markReady applies 1, stops when 2 is rejected, drops 3 and returns false.
        assertFalse(buffer.markReady { applied += it; it != 2 })
        assertEquals(listOf(1, 2) to 0, applied to buffer.size())
        // After a rejection, new candidates are refused; clear returns the buffer to holding.
        assertFalse(buffer.submit(4) { false })
        buffer.clear()
        assertTrue(buffer.submit(5) { false })
        assertEquals(1, buffer.size())
    }

    @Test
    fun phoneDigitsAreFormattedWithCursorOffsetsBothWays() {
        // Letters are dropped and only ten digits follow the +7 prefix: 8999123456789 shows as 899
        // 912 34 56.
        val shown = RuPhoneTransformation().filter(AnnotatedString("8a999123456789"))
        assertEquals("+7 (899) 912-34-56", shown.text.text)
        // Original offset 0 maps to 4, just past the prefix, and the mapping inverts back in the
        // next line.
        assertEquals(listOf(4, 9, 13, 18), listOf(0, 3, 6, 10).map(shown.offsetMapping::originalToTransformed))
        assertEquals(listOf(0, 3, 6, 10), listOf(0, 9, 13, 18).map(shown.offsetMapping::transformedToOriginal))
        // Input with no digits gives empty text rather than a bare prefix.
        assertEquals("", RuPhoneTransformation().filter(AnnotatedString("+-")).text.text)
    }
}
