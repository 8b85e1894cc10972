/*
 * Checks one complete exchange between two registered peers. It covers contact sync matching by
 * phone, chat creation that both sides resolve to one id, and the sent and then delivered receipts
 * for a single message, checked again through the history and the chat list.
 */
package dev.poca.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own ApiClient and RealtimeClient against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class ServerEndToEndTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun twoUsersFindEachOtherChatAndGetDeliveryReceipts() = runBlocking {
        val anna = backend.peer("+79990000001", "Анна")
        val boris = backend.peer("+79990000002", "Борис")
        val api = backend.api
        // Three entries: Борис's number formatted with spaces and dashes, a blank phone, and a
        // number with no name; the expected pair is synced to skipped.
        val book = listOf("+7 999 000-00-02" to "Боря", " " to "Никто", "+79990000009" to null)
        assertEquals(2 to 1, api.syncContacts(anna.session.token, book))
        val contacts = api.contacts(anna.session.token)
        // The blank phone is dropped, the unnamed contact takes its phone as its name and has no
        // user id, and the formatted number still matches Борис.
        assertEquals(listOf("Боря" to boris.session.user.id, "+79990000009" to null), contacts.map { it.name to it.userId })

        val chatId = api.createChat(anna.session.token, contacts.first().userId!!)
        // Creating the chat from either side must yield the same id.
        assertEquals(chatId, api.createChat(boris.session.token, anna.session.user.id))
        val clientMsgId = anna.client.sendMessage(chatId, "Привет")
        val sent = anna.next<RealtimeEvent.Receipt>()
        // Анна's first receipt is "sent" and carries the server message id together with her own
        // client id.
        assertEquals("sent" to clientMsgId, sent.status to sent.clientMsgId)
        val received = boris.next<RealtimeEvent.Message>()
        assertEquals(sent.messageId to "Привет", received.messageId to received.text)
        boris.client.ack(received.messageId)
        assertEquals("delivered", anna.next<RealtimeEvent.Receipt>().status)

        assertEquals(MessageStatus.Delivered, api.messages(anna.session.token, chatId, anna.session.user.id).single().status)
        assertEquals("Привет", api.chats(boris.session.token).single().lastMessage?.text)
    }
}
