// Small working replacement of the Poca messenger backend: a stand-in for tests and local runs,
// not the real server. All state lives in memory and is guarded by a single lock, because
// MockWebServer dispatches requests and WebSocket frames on several threads.
package dev.poca.server

import java.net.InetAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves phone-code login, devices, contacts, one-to-one chats and call signalling over
 * MockWebServer. Each HTTP request is routed by method and path and authenticated by mapping its
 * Bearer token to a Device. It is answered with JSON, or with an ApiError body. A GET /ws upgrade
 * registers one Conn for the device, and its text frames then drive two flows: messages, which
 * give the sender a sent receipt and later a delivered one, and calls, which move from ringing to
 * active or a final status while their signalling frames are relayed to the other party. Closing a
 * socket drops its Conn and hangs up the calls it carried. start must run before url is read.
 */
class PocaServer {
    private class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

    private class User(val id: String, val phone: String, val name: String)
    private class Code(val code: String, val expiresAt: Instant)
    private class Device(
        val id: String,
        val userId: String,
        val platform: String,
        val label: String,
        val token: String,
        val createdAt: String,
        var lastSeenAt: String,
    )
    private class Contact(val phone: String, val name: String)
    private class Chat(val id: String, val a: String, val b: String, var activity: Long) {
        fun has(userId: String) = userId == a || userId == b
        fun other(userId: String) = if (userId == a) b else a
    }
    private class Message(
        val id: String,
        val chatId: String,
        val senderId: String,
        val text: String,
        val createdAt: String,
        val clientMsgId: String?,
        var deliveredAt: String? = null,
    )
    private class Call(
        val id: String,
        val callerId: String,
        val calleeId: String,
        val chatId: String,
        val callerConn: Conn,
        val createdAt: Instant = Instant.now(),
    ) {
        var status = RINGING
        var answeredAt: Instant? = null
        var endedAt: Instant? = null
        var calleeConn: Conn? = null
        val open get() = status == RINGING || status == ACTIVE
    }
    private class Conn(val userId: String, val deviceId: String, val ws: WebSocket)

    private val lock = Any()
    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val usersByDigits = HashMap<String, User>()
    private val codes = HashMap<String, Code>()
    private val devices = LinkedHashMap<String, Device>()
    private val devicesByToken = HashMap<String, Device>()
    private val books = HashMap<String, LinkedHashMap<String, Contact>>()
    private val chats = LinkedHashMap<String, Chat>()
    private val chatsByPair = HashMap<String, Chat>()
    private val messages = HashMap<String, MutableList<Message>>()
    private val messagesById = HashMap<String, Message>()
    private val calls = LinkedHashMap<String, Call>()
    private val conns = ArrayList<Conn>()
    private var activitySeq = 0L
    @Volatile private var server: MockWebServer? = null

    val url: String
        get() = "http://127.0.0.1:" + (server ?: error("PocaServer is not started")).port

    fun start(port: Int = 0): PocaServer {
        check(server == null) { "PocaServer is already started" }
        val mock = MockWebServer()
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer records every request in an unbounded queue; drain it so a long
                // local run does not grow without limit.
                while (mock.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return try {
                    synchronized(lock) { route(request) }
                } catch (e: ApiError) {
                    json(e.status, errorBody(e))
                } catch (e: Exception) {
                    json(500, JSONObject().put("code", "internal").put("error", "Внутренняя ошибка сервера"))
                }
            }
        }
        mock.start(InetAddress.getByName("127.0.0.1"), port)
        server = mock
        return this
    }

    fun shutdown() {
        val mock = server ?: return
        server = null
        val open = synchronized(lock) { conns.toList().also { conns.clear() } }
        open.forEach { it.ws.close(1001, null) }
        // Closes the remaining sockets, which ends every open WebSocket.
        mock.shutdown()
    }

    // ---- HTTP ----

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: throw notFound()
        val path = url.encodedPath.trimEnd('/')
        val seg = path.split('/').drop(1)
        val get = req.method == "GET"
        val post = req.method == "POST"
        return when {
            get && path == "/health" -> ok(JSONObject().put("status", "ok"))
            post && path == "/auth/request-code" -> ok(requestCode(body(req)))
            post && path == "/auth/verify-code" -> ok(verifyCode(body(req)))
            get && path == "/ws" -> upgrade(req, auth(req))
            get && path == "/me" -> ok(userJson(users.getValue(auth(req).userId)))
            get && path == "/devices" -> ok(listDevices(auth(req)))
            post && path == "/devices/link" -> ok(linkDevice(auth(req), body(req)))
            req.method == "DELETE" && seg.size == 2 && seg[0] == "devices" -> ok(revokeDevice(auth(req), seg[1]))
            post && path == "/contacts/sync" -> ok(syncContacts(auth(req), body(req)))
            get && path == "/contacts" -> ok(listContacts(auth(req)))
            post && path == "/chats" -> ok(createChat(auth(req), body(req)))
            get && path == "/chats" -> ok(listChats(auth(req)))
            get && seg.size == 3 && seg[0] == "chats" && seg[2] == "messages" ->
                ok(listMessages(auth(req), seg[1], limit(url.queryParameter("limit"))))
            get && path == "/calls" -> ok(listCalls(auth(req), limit(url.queryParameter("limit"))))
            get && path == "/calls/ice-servers" -> ok(iceServers(auth(req)))
            else -> throw notFound()
        }
    }

    private fun requestCode(body: JSONObject): JSONObject {
        val phone = body.str("phone").trim()
        val digits = phoneDigits(phone)
        val code = Code(String.format("%06d", random.nextInt(1_000_000)), Instant.now().plus(CODE_TTL))
        codes[digits] = code
        return JSONObject().put("phone", phone).put("dev_code", code.code).put("expires_at", code.expiresAt.toString())
    }

    private fun verifyCode(body: JSONObject): JSONObject {
        val phone = body.str("phone").trim()
        val digits = phoneDigits(phone)
        val given = body.str("code").trim()
        val code = codes[digits]
        if (code == null || code.code != given || Instant.now().isAfter(code.expiresAt)) {
            throw badRequest("Неверный или просроченный код")
        }
        codes.remove(digits)
        val user = usersByDigits[digits] ?: User(newId(), phone, body.str("name").trim().ifBlank { phone }).also {
            users[it.id] = it
            usersByDigits[digits] = it
        }
        val device = addDevice(user.id, "android", "Android")
        return JSONObject().put("token", device.token).put("user", userJson(user))
    }

    private fun listDevices(me: Device): JSONObject {
        val list = devices.values.filter { it.userId == me.userId }.map { deviceJson(it, it === me) }
        return JSONObject().put("devices", JSONArray(list))
    }

    private fun linkDevice(me: Device, body: JSONObject): JSONObject {
        if (body.str("qr_payload").isBlank()) throw badRequest("QR-код не указан")
        return JSONObject().put("device", deviceJson(addDevice(me.userId, "web", "Web"), false))
    }

    private fun revokeDevice(me: Device, id: String): JSONObject {
        val device = devices[id]?.takeIf { it.userId == me.userId } ?: throw notFound("Устройство не найдено")
        devices.remove(id)
        devicesByToken.remove(device.token)
        // Server-side WebSockets cannot cancel(); a close frame is the way to end them.
        conns.filter { it.deviceId == id }.forEach {
            dropConn(it)
            it.ws.close(4001, "Устройство отключено")
        }
        return JSONObject().put("status", "ok")
    }

    private fun syncContacts(me: Device, body: JSONObject): JSONObject {
        val items = body.optJSONArray("contacts") ?: throw badRequest("Список контактов не указан")
        val book = books.getOrPut(me.userId) { LinkedHashMap() }
        var synced = 0
        var skipped = 0
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i)
            val phone = item?.str("phone")?.trim().orEmpty()
            val digits = phone.filter(Char::isDigit)
            if (item == null || digits.isEmpty()) {
                skipped++
                continue
            }
            book[digits] = Contact(phone, item.str("name").trim().ifBlank { phone })
            synced++
        }
        return JSONObject().put("synced", synced).put("skipped", skipped)
    }

    private fun listContacts(me: Device): JSONObject {
        val list = books[me.userId].orEmpty().map { (digits, contact) ->
            val user = usersByDigits[digits]
            JSONObject()
                .put("phone", contact.phone)
                .put("name", contact.name)
                .put("is_registered", user != null)
                .put("user_id", user?.id ?: JSONObject.NULL)
        }
        return JSONObject().put("contacts", JSONArray(list))
    }

    private fun createChat(me: Device, body: JSONObject): JSONObject {
        val otherId = body.str("user_id").trim()
        if (otherId.isEmpty()) throw badRequest("Пользователь не указан")
        if (otherId == me.userId) throw badRequest("Нельзя создать чат с самим собой")
        if (otherId !in users) throw notFound("Пользователь не найден")
        return JSONObject().put("chat_id", pairChat(me.userId, otherId).id)
    }

    private fun listChats(me: Device): JSONObject {
        val list = chats.values.filter { it.has(me.userId) }.sortedByDescending { it.activity }.map { chat ->
            val other = users.getValue(chat.other(me.userId))
            JSONObject()
                .put("chat_id", chat.id)
                .put("other_user", JSONObject().put("id", other.id).put("name", other.name))
                .put("last_message", messages[chat.id]?.lastOrNull()?.let(::messageJson) ?: JSONObject.NULL)
        }
        return JSONObject().put("chats", JSONArray(list))
    }

    private fun listMessages(me: Device, chatId: String, limit: Int): JSONObject {
        val chat = chats[chatId]?.takeIf { it.has(me.userId) } ?: throw notFound("Чат не найден")
        val list = messages[chat.id].orEmpty().asReversed().take(limit).map(::messageJson)
        return JSONObject().put("messages", JSONArray(list))
    }

    private fun listCalls(me: Device, limit: Int): JSONObject {
        val list = calls.values.filter { it.callerId == me.userId || it.calleeId == me.userId }
            .reversed().take(limit).map { call ->
                val outgoing = call.callerId == me.userId
                val other = users.getValue(if (outgoing) call.calleeId else call.callerId)
                val answered = call.answeredAt
                val ended = call.endedAt
                JSONObject()
                    .put("call_id", call.id)
                    .put("status", call.status)
                    .put("direction", if (outgoing) "outgoing" else "incoming")
                    .put("other_user", JSONObject().put("id", other.id).put("name", other.name))
                    .put("created_at", call.createdAt.toString())
                    .put("answered_at", answered?.toString() ?: JSONObject.NULL)
                    .put("ended_at", ended?.toString() ?: JSONObject.NULL)
                    .put(
                        "duration_seconds",
                        if (answered != null && ended != null) Duration.between(answered, ended).seconds else JSONObject.NULL,
                    )
            }
        return JSONObject().put("calls", JSONArray(list))
    }

    private fun iceServers(me: Device): JSONObject {
        val expiresAt = Instant.now().plus(ICE_TTL)
        val turn = JSONObject()
            .put("urls", JSONArray().put("turn:turn.poca.invalid:3478?transport=udp"))
            .put("username", "${expiresAt.epochSecond}:${me.userId}")
            .put("credential", randomToken())
        return JSONObject()
            .put(
                "ice_servers",
                JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:stun.poca.invalid:3478"))).put(turn),
            )
            .put("expires_at", expiresAt.toString())
    }

    // ---- WebSocket ----

    private fun upgrade(req: RecordedRequest, me: Device): MockResponse {
        val wantsUpgrade = req.getHeader("Upgrade").equals("websocket", ignoreCase = true) &&
            req.getHeader("Connection").orEmpty().contains("upgrade", ignoreCase = true)
        if (!wantsUpgrade) throw badRequest("Ожидается WebSocket")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            @Volatile private var conn: Conn? = null

            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    if (devices[me.id] == null) {
                        webSocket.close(4001, "Устройство отключено")
                    } else {
                        conn = Conn(me.userId, me.id, webSocket).also { conns += it }
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                conn?.let { onFrame(it, text) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                conn?.let { onFrame(it, "") }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                conn?.let { synchronized(lock) { dropConn(it) } }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                conn?.let { synchronized(lock) { dropConn(it) } }
            }
        })
    }

    private fun onFrame(conn: Conn, text: String): Unit = synchronized(lock) {
        if (conn !in conns) return
        try {
            val frame = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw badRequest("Некорректный JSON")
            }
            devices[conn.deviceId]?.lastSeenAt = Instant.now().toString()
            when (val type = frame.str("type")) {
                "message" -> wsMessage(conn, frame)
                "ack" -> wsAck(conn, frame)
                "typing" -> {
                    val chat = memberChat(conn, frame.need("chat_id"))
                    sendTo(chat.other(conn.userId), event("typing").put("chat_id", chat.id).put("user_id", conn.userId))
                }
                "call.invite" -> callInvite(conn, frame)
                in RELAYED -> callSignal(conn, type, frame)
                else -> throw badRequest("Неизвестный тип сообщения")
            }
        } catch (e: ApiError) {
            conn.ws.send(errorBody(e).put("type", "error").toString())
        }
        Unit
    }

    private fun wsMessage(conn: Conn, frame: JSONObject) {
        val chat = memberChat(conn, frame.need("chat_id"))
        val text = frame.str("text")
        if (text.isBlank()) throw badRequest("Пустое сообщение")
        val clientMsgId = frame.str("client_msg_id").ifBlank { null }
        val list = messages.getOrPut(chat.id) { ArrayList() }
        // A resent frame with the same client_msg_id gets the original receipt instead of a copy.
        val existing = clientMsgId?.let { id -> list.find { it.clientMsgId == id && it.senderId == conn.userId } }
        val message = existing ?: Message(newId(), chat.id, conn.userId, text, Instant.now().toString(), clientMsgId)
        conn.ws.send(
            event("receipt").put("status", "sent").put("chat_id", chat.id).put("message_id", message.id)
                .put("client_msg_id", clientMsgId ?: JSONObject.NULL).put("created_at", message.createdAt).toString(),
        )
        if (existing != null) return
        list += message
        messagesById[message.id] = message
        chat.activity = ++activitySeq
        sendTo(
            chat.other(conn.userId),
            event("message").put("message_id", message.id).put("chat_id", chat.id).put("sender_id", message.senderId)
                .put("text", message.text).put("created_at", message.createdAt),
        )
    }

    private fun wsAck(conn: Conn, frame: JSONObject) {
        val message = messagesById[frame.need("message_id")] ?: throw notFound("Сообщение не найдено")
        val chat = chats.getValue(message.chatId)
        if (!chat.has(conn.userId) || message.senderId == conn.userId) throw forbidden("Нельзя подтвердить это сообщение")
        if (message.deliveredAt == null) message.deliveredAt = Instant.now().toString()
        sendTo(
            message.senderId,
            event("receipt").put("status", "delivered").put("chat_id", chat.id).put("message_id", message.id)
                .put("client_msg_id", message.clientMsgId ?: JSONObject.NULL).put("delivered_at", message.deliveredAt),
        )
    }

    private fun callInvite(conn: Conn, frame: JSONObject) {
        val callId = frame.need("call_id")
        val calleeId = frame.need("to_user_id")
        if (callId in calls) throw ApiError(409, "conflict", "Звонок с таким идентификатором уже есть")
        if (calleeId == conn.userId) throw badRequest("Нельзя позвонить самому себе")
        if (calleeId !in users) throw notFound("Пользователь не найден")
        val chatId = frame.str("chat_id").ifBlank { pairChat(conn.userId, calleeId).id }
        val chat = chats[chatId]?.takeIf { it.has(conn.userId) && it.has(calleeId) } ?: throw notFound("Чат не найден")
        val call = Call(callId, conn.userId, calleeId, chat.id, conn)
        val calleeBusy = calls.values.any { it.open && (it.callerId == calleeId || it.calleeId == calleeId) }
        calls[callId] = call
        when {
            calleeBusy -> {
                finish(call, BUSY)
                conn.ws.send(event("call.busy").put("call_id", callId).toString())
            }
            connsOf(calleeId).isEmpty() -> {
                finish(call, FAILED)
                conn.ws.send(event("call.failed").put("call_id", callId).put("code", "callee_offline").toString())
            }
            else -> sendTo(
                calleeId,
                event("call.invite").put("call_id", callId).put("chat_id", chat.id).put("from_user_id", conn.userId)
                    .put("from_user_name", users.getValue(conn.userId).name),
            )
        }
    }

    private fun callSignal(conn: Conn, type: String, frame: JSONObject) {
        val call = calls[frame.need("call_id")] ?: throw notFound("Звонок не найден")
        val fromCaller = conn.userId == call.callerId
        if (!fromCaller && conn.userId != call.calleeId) throw forbidden("Вы не участник этого звонка")
        when (type) {
            "call.offer", "call.answer" -> frame.need("sdp")
            "call.ice_candidate" -> frame.need("candidate")
        }
        when (type) {
            "call.accept" -> {
                if (fromCaller || call.status != RINGING) throw ApiError(409, "conflict", "Звонок нельзя принять")
                call.status = ACTIVE
                call.answeredAt = Instant.now()
                call.calleeConn = conn
                connsOf(call.calleeId).filter { it !== conn }.forEach {
                    it.ws.send(event("call.answered_elsewhere").put("call_id", call.id).toString())
                }
            }
            "call.reject" -> if (call.status == RINGING) finish(call, REJECTED)
            "call.cancel" -> if (call.status == RINGING) finish(call, CANCELLED)
            "call.failed" -> if (call.open) finish(call, FAILED)
            "call.hangup" -> if (call.open) {
                finish(call, if (call.status == ACTIVE) ENDED else if (fromCaller) CANCELLED else REJECTED)
            }
        }
        otherParty(call, fromCaller).forEach { it.ws.send(frame.toString()) }
    }

    /** Connections of the other party: once accepted, only the accepting connection of the callee. */
    private fun otherParty(call: Call, fromCaller: Boolean): List<Conn> = when {
        !fromCaller -> connsOf(call.callerId)
        call.calleeConn != null -> listOfNotNull(call.calleeConn?.takeIf { it in conns })
        else -> connsOf(call.calleeId)
    }

    /** Forgets a closed connection and ends the calls it was carrying. */
    private fun dropConn(conn: Conn) {
        if (!conns.remove(conn)) return
        for (call in calls.values.filter { it.open }) {
            val fromCaller = when {
                call.callerConn === conn -> true
                call.calleeConn === conn -> false
                call.status == RINGING && call.calleeId == conn.userId && connsOf(call.calleeId).isEmpty() -> false
                else -> continue
            }
            finish(call, if (call.status == ACTIVE) ENDED else if (fromCaller) CANCELLED else FAILED)
            val hangup = event("call.hangup").put("call_id", call.id).toString()
            otherParty(call, fromCaller).forEach { it.ws.send(hangup) }
        }
    }

    private fun finish(call: Call, status: String) {
        call.status = status
        call.endedAt = Instant.now()
    }

    // ---- helpers ----

    private fun auth(req: RecordedRequest): Device {
        val header = req.getHeader("Authorization").orEmpty()
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        val device = devicesByToken[token] ?: throw ApiError(401, "unauthorized", "Требуется авторизация")
        device.lastSeenAt = Instant.now().toString()
        return device
    }

    private fun addDevice(userId: String, platform: String, label: String): Device {
        val now = Instant.now().toString()
        val device = Device(newId(), userId, platform, label, UUID.randomUUID().toString(), now, now)
        devices[device.id] = device
        devicesByToken[device.token] = device
        return device
    }

    private fun pairChat(a: String, b: String): Chat {
        val key = listOf(a, b).sorted().joinToString(":")
        return chatsByPair.getOrPut(key) { Chat(newId(), a, b, ++activitySeq).also { chats[it.id] = it } }
    }

    private fun memberChat(conn: Conn, chatId: String): Chat =
        chats[chatId]?.takeIf { it.has(conn.userId) } ?: throw notFound("Чат не найден")

    private fun connsOf(userId: String) = conns.filter { it.userId == userId }

    private fun sendTo(userId: String, payload: JSONObject) {
        val text = payload.toString()
        connsOf(userId).forEach { it.ws.send(text) }
    }

    private fun phoneDigits(phone: String): String {
        if (phone.isBlank()) throw badRequest("Телефон не указан")
        return phone.filter(Char::isDigit).ifEmpty { throw badRequest("Некорректный номер телефона") }
    }

    private fun limit(value: String?): Int {
        if (value == null) return DEFAULT_LIMIT
        return value.toIntOrNull()?.takeIf { it > 0 } ?: throw badRequest("Некорректный параметр limit")
    }

    private fun body(req: RecordedRequest): JSONObject {
        val text = req.body.readUtf8()
        if (text.isBlank()) return JSONObject()
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw badRequest("Некорректный JSON")
        }
    }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("phone", user.phone).put("name", user.name)

    private fun deviceJson(device: Device, current: Boolean) = JSONObject()
        .put("id", device.id)
        .put("platform", device.platform)
        .put("label", device.label)
        .put("created_at", device.createdAt)
        .put("last_seen_at", device.lastSeenAt)
        .put("current", current)

    private fun messageJson(message: Message) = JSONObject()
        .put("id", message.id)
        .put("chat_id", message.chatId)
        .put("sender_id", message.senderId)
        .put("text", message.text)
        .put("created_at", message.createdAt)
        .put("delivered_at", message.deliveredAt ?: JSONObject.NULL)
        .put("client_msg_id", message.clientMsgId ?: JSONObject.NULL)

    private fun event(type: String) = JSONObject().put("type", type)

    private fun errorBody(e: ApiError) = JSONObject().put("code", e.code).put("error", e.message)

    private fun ok(body: JSONObject) = json(200, body)

    private fun json(status: Int, body: JSONObject) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private fun newId() = UUID.randomUUID().toString()

    private fun randomToken() = ByteArray(18).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    /** Absent and JSON null read as "" (org.json's optString would give "null" for JSON null). */
    private fun JSONObject.str(name: String): String = if (isNull(name)) "" else optString(name)

    private fun JSONObject.need(name: String): String =
        str(name).trim().ifEmpty { throw badRequest("Не указано поле $name") }

    private fun badRequest(message: String) = ApiError(400, "bad_request", message)

    private fun forbidden(message: String) = ApiError(403, "forbidden", message)

    private fun notFound(message: String = "Не найдено") = ApiError(404, "not_found", message)

    private companion object {
        const val RINGING = "ringing"
        const val ACTIVE = "active"
        const val ENDED = "ended"
        const val REJECTED = "rejected"
        const val CANCELLED = "cancelled"
        const val BUSY = "busy"
        const val FAILED = "failed"
        const val DEFAULT_LIMIT = 50
        val CODE_TTL: Duration = Duration.ofMinutes(5)
        val ICE_TTL: Duration = Duration.ofMinutes(10)
        val RELAYED = setOf(
            "call.ringing", "call.accept", "call.reject", "call.cancel", "call.offer",
            "call.answer", "call.ice_candidate", "call.hangup", "call.failed",
        )
    }
}
