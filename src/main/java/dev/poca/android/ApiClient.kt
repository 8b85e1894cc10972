/*
 * Talks to a JSON HTTP backend for phone-code sign-in, linked devices, contacts, chats, messages,
 * call history and ICE server settings. Each public suspend method builds a path and an optional
 * JSONObject body, then sends it through the private request helper on Dispatchers.IO. The
 * returned JSONObject is mapped into app model types by the private JSONObject extension
 * functions. The client keeps no session state beyond the normalized base URL: callers pass the
 * token from verifyCode into every authenticated call. Any non-2xx status surfaces as
 * ApiException.
 */
package dev.poca.android

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class ApiClient(baseUrl: String) {
    private val baseUrl = baseUrl.trim().trimEnd('/')

    suspend fun health(): Boolean {
        val body = request("/health", "GET")
        // A missing status reads as an empty string, so this returns false instead of throwing;
        // transport failures and non-2xx statuses still throw from request.
        return body.optString("status") == "ok"
    }

    suspend fun requestCode(phone: String): CodeRequestResult {
        val body = request(
            path = "/auth/request-code",
            method = "POST",
            body = JSONObject().put("phone", phone),
        )
        return CodeRequestResult(
            phone = body.optString("phone"),
            devCode = body.optNullableString("dev_code"),
            expiresAt = body.optNullableString("expires_at"),
        )
    }

    suspend fun verifyCode(phone: String, code: String, name: String?): Session {
        // org.json drops a key whose put value is null, so a null name is left out of the body
        // rather than sent as null.
        val body = request(
            path = "/auth/verify-code",
            method = "POST",
            body = JSONObject()
                .put("phone", phone)
                .put("code", code)
                .put("name", name),
        )
        // Unlike the opt calls elsewhere, getString and getJSONObject throw JSONException, so a
        // 2xx response without a token or user object fails here instead of yielding an empty
        // session.
        return Session(
            token = body.getString("token"),
            user = body.getJSONObject("user").toUser(),
        )
    }

    suspend fun me(token: String): User {
        val body = request("/me", "GET", token = token)
        return body.toUser()
    }

    suspend fun linkDevice(token: String, qrPayload: String): DeviceItem {
        val body = request(
            path = "/devices/link",
            method = "POST",
            token = token,
            body = JSONObject().put("qr_payload", qrPayload),
        )
        return body.getJSONObject("device").toDeviceItem()
    }

    suspend fun devices(token: String): List<DeviceItem> {
        val body = request("/devices", "GET", token = token)
        // A missing devices array is treated as an empty list.
        val devices = body.optJSONArray("devices") ?: JSONArray()

        return buildList {
            for (index in 0 until devices.length()) {
                add(devices.getJSONObject(index).toDeviceItem())
            }
        }
    }

    suspend fun revokeDevice(token: String, deviceId: String) {
        // The response body is ignored; returning normally means the server answered 2xx.
        request("/devices/$deviceId", "DELETE", token = token)
    }

    suspend fun syncContacts(
        token: String,
        contacts: List<Pair<String, String?>>,
    ): Pair<Int, Int> {
        val array = JSONArray()
        // As in verifyCode, a null name removes the key from that contact's object.
        contacts.forEach { (phone, name) ->
            array.put(JSONObject().put("phone", phone).put("name", name))
        }
        val body = request(
            path = "/contacts/sync",
            method = "POST",
            token = token,
            body = JSONObject().put("contacts", array),
        )
        // optInt yields 0 for a missing count, so the pair is (synced, skipped), with zeros
        // standing in for absent fields.
        return body.optInt("synced") to body.optInt("skipped")
    }

    suspend fun contacts(token: String): List<ContactItem> {
        val body = request("/contacts", "GET", token = token)
        val contacts = body.optJSONArray("contacts") ?: JSONArray()
        val result = buildList {
            for (index in 0 until contacts.length()) {
                val item = contacts.getJSONObject(index)
                add(
                    ContactItem(
                        phone = item.optString("phone"),
                        name = item.optString("name"),
                        isRegistered = item.optBoolean("is_registered"),
                        userId = item.optNullableString("user_id"),
                    ),
                )
            }
        }
        // Descending on the boolean puts registered contacts first, then names sort
        // case-insensitively: unregistered Bob, registered anna and registered Carl come out as
        // anna, Carl, Bob.
        return result.sortedWith(compareByDescending<ContactItem> { it.isRegistered }.thenBy { it.name.lowercase() })
    }

    suspend fun createChat(token: String, userId: String): String {
        val body = request(
            path = "/chats",
            method = "POST",
            token = token,
            body = JSONObject().put("user_id", userId),
        )
        return body.getString("chat_id")
    }

    suspend fun chats(token: String): List<ChatSummary> {
        val body = request("/chats", "GET", token = token)
        val chats = body.optJSONArray("chats") ?: JSONArray()
        return buildList {
            for (index in 0 until chats.length()) {
                val item = chats.getJSONObject(index)
                // getJSONObject throws when other_user is missing, which fails the whole list
                // rather than skipping one chat.
                val otherUser = item.getJSONObject("other_user")
                val lastMessage = item.optJSONObject("last_message")
                add(
                    ChatSummary(
                        chatId = item.optString("chat_id"),
                        otherUser = User(
                            id = otherUser.optString("id"),
                            phone = "",
                            name = otherUser.optString("name", "Без имени"),
                        ),
                        lastMessage = lastMessage?.toChatMessage(currentUserId = ""),
                    ),
                )
            }
        }
    }

    suspend fun messages(token: String, chatId: String, currentUserId: String): List<ChatMessage> {
        // Only the first page of up to 50 messages is requested; there is no paging parameter.
        val body = request("/chats/$chatId/messages?limit=50", "GET", token = token)
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val result = buildList {
            for (index in 0 until messages.length()) {
                add(messages.getJSONObject(index).toChatMessage(currentUserId))
            }
        }
        // asReversed returns a reversed view of the received order, e.g. [m3, m2, m1] becomes [m1,
        // m2, m3].
        return result.asReversed()
    }

    suspend fun calls(token: String): List<CallHistoryItem> {
        val body = request("/calls?limit=50", "GET", token = token)
        val calls = body.optJSONArray("calls") ?: JSONArray()
        return buildList {
            for (index in 0 until calls.length()) {
                val item = calls.getJSONObject(index)
                val otherUser = item.getJSONObject("other_user")
                add(
                    CallHistoryItem(
                        callId = item.optString("call_id"),
                        status = item.optString("status"),
                        direction = item.optString("direction"),
                        otherUser = User(
                            id = otherUser.optString("id"),
                            phone = "",
                            name = otherUser.optString("name", "Собеседник"),
                        ),
                        createdAt = item.optString("created_at"),
                        answeredAt = item.optNullableString("answered_at"),
                        endedAt = item.optNullableString("ended_at"),
                        durationSeconds = if (item.has("duration_seconds") && !item.isNull("duration_seconds")) {
                            // The has and isNull checks keep an absent or null duration as null,
                            // since optInt alone would report 0 and make it look like a
                            // zero-length call.
                            item.optInt("duration_seconds")
                        } else {
                            null
                        },
                    ),
                )
            }
        }
    }

    suspend fun iceServers(token: String): IceConfig {
        val body = request("/calls/ice-servers", "GET", token = token)
        val servers = body.optJSONArray("ice_servers") ?: JSONArray()
        val iceServers = buildList {
            for (index in 0 until servers.length()) {
                val item = servers.getJSONObject(index)
                val urlsArray = item.optJSONArray("urls") ?: JSONArray()
                val urls = buildList {
                    for (urlIndex in 0 until urlsArray.length()) {
                        // optString turns a non-string element into its text form, and blank
                        // entries are dropped.
                        val value = urlsArray.optString(urlIndex)
                        if (value.isNotBlank()) add(value)
                    }
                }
                // Servers without any usable URL are skipped.
                if (urls.isEmpty()) continue
                add(
                    IceServerConfig(
                        urls = urls,
                        username = item.optNullableString("username"),
                        credential = item.optNullableString("credential"),
                    ),
                )
            }
        }
        val expiresAt = runCatching {
            // expires_at must be an ISO-8601 instant such as one ending in Z; it is stored as
            // epoch seconds, and any parse or lookup failure is rethrown as ApiException.
            Instant.parse(body.getString("expires_at")).epochSecond
        }.getOrElse {
            // Status 0 marks a client-side validation error rather than an HTTP status.
            throw ApiException(0, "bad_ice_config", "Сервер вернул неверные настройки соединения")
        }
        // This check runs after the expiry parse, so a response with both faults reports the bad
        // expiry.
        if (iceServers.isEmpty()) {
            throw ApiException(0, "bad_ice_config", "Сервер не вернул настройки соединения")
        }
        return IceConfig(iceServers, expiresAt)
    }

    private suspend fun request(
        path: String,
        method: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds, giving 10 seconds to connect and 10 seconds
            // between reads.
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // doOutput must be set before outputStream is used, and it is enabled only when
                // there is a body to write.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (body != null) {
                // use closes the writer, which flushes the full body before responseCode is read.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }

            // Reading responseCode completes the exchange and blocks on the IO dispatcher until
            // the status arrives or a timeout throws.
            val code = connection.responseCode
            // errorStream can be null for some error responses, which is why the read below uses
            // safe calls and falls back to an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty body becomes an empty object, while non-JSON text throws JSONException
            // instead of ApiException.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)

            if (code !in 200..299) {
                // Server fields take precedence; a 404 with an empty body becomes
                // ApiException(404, "http_404", "HTTP 404").
                val errorCode = json.optString("code", "http_$code")
                val message = json.optString("error", "HTTP $code")
                throw ApiException(code, errorCode, message)
            }

            json
        } finally {
            // The connection is released on success and on every thrown exception.
            connection.disconnect()
        }
    }

    private fun JSONObject.toUser(): User = User(
        id = optString("id"),
        phone = optString("phone"),
        name = optString("name"),
    )

    private fun JSONObject.toChatMessage(currentUserId: String): ChatMessage {
        val senderId = optString("sender_id")
        val deliveredAt = optNullableString("delivered_at")
        val status = when {
            // Any message from someone else is Received; your own messages are Delivered once
            // delivered_at is set, and Sent otherwise.
            senderId != currentUserId -> MessageStatus.Received
            deliveredAt != null -> MessageStatus.Delivered
            else -> MessageStatus.Sent
        }

        // The two-argument optString falls back only when "id" is missing or null. An empty id
        // then falls back to client_msg_id, or else to "remote-" plus this object's hash code.
        // messageId stays null whenever the server gave no id.
        val messageId = optString("id", optString("message_id"))
        return ChatMessage(
            localId = messageId.ifBlank { optString("client_msg_id", "remote-${hashCode()}") },
            chatId = optString("chat_id"),
            senderId = senderId,
            text = optString("text"),
            createdAt = optString("created_at"),
            status = status,
            messageId = messageId.ifBlank { null },
            deliveredAt = deliveredAt,
        )
    }

    /**
     * Missing fields become empty strings, and current becomes false.
     */
    private fun JSONObject.toDeviceItem(): DeviceItem = DeviceItem(
        id = optString("id"),
        platform = optString("platform"),
        label = optString("label"),
        createdAt = optString("created_at"),
        lastSeenAt = optString("last_seen_at"),
        current = optBoolean("current"),
    )

    /**
     * The null check runs before reading, because optString turns non-string values into text.
     * Blank values are also treated as absent, so {"dev_code": ""} yields null.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name).takeIf { it.isNotBlank() }
    }
}
