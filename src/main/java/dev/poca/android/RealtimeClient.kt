/*
 * Keeps one authenticated WebSocket open, turns incoming JSON text frames into RealtimeEvent
 * values for a Listener, and serializes outgoing chat, ack, typing and call-signalling frames.
 * connect() opens the socket. When the current socket closes or fails, the client reports onClosed
 * and schedules a reconnect on a single-thread scheduler with capped exponential backoff. A failed
 * send goes down the same path. close() sets closedByUser, which stops further reconnects, and
 * shuts the scheduler down, so a later connect() must build a new one. connect, close, openSocket
 * and scheduleReconnect run under the instance lock, which the reconnect task also takes.
 */
package dev.poca.android

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RealtimeClient(
    private val baseUrl: String,
    private val token: String,
    private val listener: Listener,
) {
    /**
     * Called from OkHttp's WebSocket threads, and also from whichever thread is sending when a
     * send fails, so an implementation cannot rely on a single calling thread.
     */
    interface Listener {
        fun onOpen()
        fun onEvent(event: RealtimeEvent)
        fun onClosed()
    }

    /**
     * OkHttp pings every 20 seconds, and a missing pong fails the socket. That failure arrives in
     * onFailure, which then schedules a reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private var reconnectExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var socket: WebSocket? = null
    /**
     * Volatile because sendJson reads it without the lock to decide whether a reconnect is already
     * pending.
     */
    @Volatile private var reconnectTask: ScheduledFuture<*>? = null
    /**
     * Counts reconnect attempts since the last successful open. It is capped at 5 and reset in
     * onOpen.
     */
    private var retryAttempt = 0
    /**
     * Volatile because sendJson and the socket callbacks read it outside the lock.
     */
    @Volatile private var closedByUser = false

    @Synchronized
    fun connect() {
        closedByUser = false
        // close() shut the executor down, so a connect after it needs a new one.
        if (reconnectExecutor.isShutdown) reconnectExecutor = Executors.newSingleThreadScheduledExecutor()
        openSocket()
    }

    @Synchronized
    private fun openSocket() {
        // Cancelling a pending reconnect keeps a manual connect and a scheduled one from opening
        // two sockets.
        reconnectTask?.cancel(false)
        // A socket that is replaced is released; its late callbacks are then ignored as stale.
        socket?.cancel()
        val request = buildRealtimeWebSocketRequest(baseUrl, token)
        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A successful open resets the backoff, so the next drop waits 1 s again.
                    retryAttempt = 0
                    listener.onOpen()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that are not JSON, or that have an unknown type, are dropped without
                    // notice.
                    parseEvent(text)?.let(listener::onEvent)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (isStale(webSocket)) return
                    // The reference is cleared only if it still points at this socket, so a newer
                    // socket stored in the meantime is kept.
                    if (socket === webSocket) socket = null
                    listener.onClosed()
                    // After close() this returns at once, so a user close ends without a new
                    // socket.
                    scheduleReconnect()
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?
                ) {
                    if (isStale(webSocket)) return
                    if (socket === webSocket) socket = null
                    // After close() a failure is expected, so no error event is raised, although
                    // the listener still gets onClosed.
                    if (!closedByUser) {
                        listener.onEvent(RealtimeEvent.Error("ws_failure", "Соединение переподключается"))
                    }
                    listener.onClosed()
                    scheduleReconnect()
                }
            }
        )
    }

    /**
     * A superseded socket ends without telling the listener, since a newer one is live. Under the
     * lock, so openSocket has stored the socket before its own callbacks ask.
     */
    @Synchronized
    private fun isStale(webSocket: WebSocket): Boolean = socket !== webSocket && !closedByUser

    @Synchronized
    private fun scheduleReconnect() {
        // A user close turns every later reconnect request into a no-op.
        if (closedByUser) return
        // Exponential backoff in seconds: 1, 2, 4, ... capped at 30
        val delay = (1 shl retryAttempt.coerceAtMost(5)).coerceAtMost(30).toLong()
        // Because the attempt count stops at 5, the waits run 1, 2, 4, 8 and 16 s. Every later
        // wait is 32 clipped to 30 s until onOpen resets the count.
        retryAttempt = (retryAttempt + 1).coerceAtMost(5)
        // Only one reconnect is pending at a time. cancel(false) leaves an already running one to
        // finish.
        reconnectTask?.cancel(false)
        reconnectTask = reconnectExecutor.schedule(
            Runnable {
                // close() may run between scheduling and firing, so the flag is checked again
                // here, under the lock close() takes.
                synchronized(this@RealtimeClient) { if (!closedByUser) openSocket() }
            },
            delay, TimeUnit.SECONDS,
        )
    }

    @Synchronized
    fun close() {
        // Set first, so callbacks for the socket closed below see a user close and do not
        // reconnect.
        closedByUser = true
        reconnectTask?.cancel(false)
        // Code 1000 is a normal closure. Its onClosed callback still reaches the listener, but it
        // schedules nothing.
        socket?.close(1000, null)
        socket = null
        // shutdownNow also discards queued tasks, so no reconnect can fire after this.
        reconnectExecutor.shutdownNow()
    }

    fun sendMessage(chatId: String, text: String): String? {
        // The generated id is returned so the caller can match it against Receipt events, which
        // carry client_msg_id. The method returns null when the frame was not queued.
        val clientMessageId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("type", "message")
            .put("chat_id", chatId)
            .put("client_msg_id", clientMessageId)
            .put("text", text)
        return if (sendJson(payload)) clientMessageId else null
    }

    fun ack(messageId: String) {
        // This bypasses sendJson, so a failed ack raises no error event and triggers no reconnect.
        socket?.send(
            JSONObject()
                .put("type", "ack")
                .put("message_id", messageId)
                .toString()
        )
    }

    fun typing(chatId: String) {
        // The result is ignored, but a failed send still starts the recovery path in sendJson.
        sendJson(JSONObject().put("type", "typing").put("chat_id", chatId))
    }

    fun sendCall(signal: CallSignal): Boolean {
        val payload = when (signal) {
            is CallSignal.Invite ->
                JSONObject()
                    .put("type", "call.invite")
                    .put("call_id", signal.callId)
                    .put("to_user_id", signal.toUserId)
                    .put("chat_id", signal.chatId)
            is CallSignal.Ringing ->
                JSONObject().put("type", "call.ringing").put("call_id", signal.callId)
            is CallSignal.Accept ->
                JSONObject().put("type", "call.accept").put("call_id", signal.callId)
            is CallSignal.Reject ->
                JSONObject().put("type", "call.reject").put("call_id", signal.callId)
            is CallSignal.Cancel ->
                JSONObject().put("type", "call.cancel").put("call_id", signal.callId)
            is CallSignal.Offer ->
                JSONObject()
                    .put("type", "call.offer")
                    .put("call_id", signal.callId)
                    .put("sdp", signal.sdp)
            is CallSignal.Answer ->
                JSONObject()
                    .put("type", "call.answer")
                    .put("call_id", signal.callId)
                    .put("sdp", signal.sdp)
            is CallSignal.IceCandidate ->
                JSONObject()
                    .put("type", "call.ice_candidate")
                    .put("call_id", signal.callId)
                    .put("candidate", signal.candidate)
                    .putOpt("sdp_mid", signal.sdpMid)
                    .putOpt("sdp_m_line_index", signal.sdpMLineIndex)
                    .putOpt("username_fragment", signal.usernameFragment)
            is CallSignal.Hangup ->
                JSONObject().put("type", "call.hangup").put("call_id", signal.callId)
            is CallSignal.Failed ->
                JSONObject()
                    .put("type", "call.failed")
                    .put("call_id", signal.callId)
                    .put("code", signal.code)
        }
        return sendJson(payload)
    }

    private fun sendJson(payload: JSONObject): Boolean {
        // OkHttp's send returns false once the socket is closing or its outgoing queue is full. A
        // null socket also counts as unsent.
        val sent = socket?.send(payload.toString()) == true
        // An unsent frame is handled like a dropped connection: error event, onClosed, then
        // reconnect, unless a reconnect is already pending.
        if (!sent && !closedByUser && reconnectTask?.isDone != false) {
            // This branch is reached when reconnectTask is null, done or cancelled. A task that is
            // still scheduled suppresses a second error and onClosed.
            listener.onEvent(RealtimeEvent.Error("ws_failure", "Соединение переподключается"))
            listener.onClosed()
            scheduleReconnect()
        }
        return sent
    }

    private fun parseEvent(text: String): RealtimeEvent? {
        // Text that does not parse as JSON yields null instead of throwing.
        val json = runCatching { JSONObject(text) }.getOrElse { return null }
        // optString returns an empty string for a missing type, which falls to the else branch.
        // Missing fields in known types likewise become empty strings.
        return when (json.optString("type")) {
            "message" -> RealtimeEvent.Message(
                messageId = json.optString("message_id"),
                chatId = json.optString("chat_id"),
                senderId = json.optString("sender_id"),
                text = json.optString("text"),
                createdAt = json.optString("created_at"),
            )
            "typing" -> RealtimeEvent.Typing(
                chatId = json.optString("chat_id"),
                userId = json.optString("user_id"),
            )
            "call.invite" -> RealtimeEvent.CallInvite(
                callId = json.optString("call_id"),
                chatId = json.optString("chat_id"),
                fromUserId = json.optString("from_user_id"),
                fromUserName = json.optString("from_user_name", "Собеседник"),
            )
            "call.offer" -> RealtimeEvent.CallOffer(
                callId = json.optString("call_id"),
                sdp = json.optString("sdp"),
            )
            "call.answer" -> RealtimeEvent.CallAnswer(
                callId = json.optString("call_id"),
                sdp = json.optString("sdp"),
            )
            "call.busy" -> RealtimeEvent.CallBusy(json.optString("call_id"))
            "call.ringing" -> RealtimeEvent.CallRinging(json.optString("call_id"))
            "call.accept" -> RealtimeEvent.CallAccepted(json.optString("call_id"))
            "call.reject" -> RealtimeEvent.CallRejected(json.optString("call_id"))
            "call.cancel" -> RealtimeEvent.CallCancelled(json.optString("call_id"))
            "call.answered_elsewhere" ->
                RealtimeEvent.CallAnsweredElsewhere(json.optString("call_id"))
            "call.ice_candidate" -> RealtimeEvent.CallIceCandidate(
                callId = json.optString("call_id"),
                candidate = json.optString("candidate"),
                sdpMid = json.optNullableString("sdp_mid"),
                sdpMLineIndex = json.optNullableInt("sdp_m_line_index"),
                usernameFragment = json.optNullableString("username_fragment"),
            )
            "call.hangup" -> RealtimeEvent.CallHangup(json.optString("call_id"))
            "call.failed" -> RealtimeEvent.CallFailed(
                callId = json.optString("call_id"),
                code = json.optString("code", "connection_failed"),
            )
            "error" -> RealtimeEvent.Error(
                code = json.optString("code", "error"),
                message = json.optString("error", "Ошибка WebSocket"),
            )
            "receipt" -> RealtimeEvent.Receipt(
                status = json.optString("status"),
                chatId = json.optString("chat_id"),
                messageId = json.optNullableString("message_id"),
                clientMsgId = json.optNullableString("client_msg_id"),
                createdAt = json.optNullableString("created_at"),
            )
            else -> null
        }
    }

    /**
     * An absent key, a JSON null, or a blank string such as "" or "  " all give null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * optInt returns 0 for a present value it cannot convert, so a non-numeric index becomes 0
     * rather than null.
     */
    private fun JSONObject.optNullableInt(name: String): Int? =
        if (!has(name) || isNull(name)) null else optInt(name)
}
