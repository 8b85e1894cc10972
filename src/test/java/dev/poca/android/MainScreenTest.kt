/*
 * Starts MainActivity with the Backend rule's saved session for a user named Анна and checks the
 * main screen. It covers switching between the three tabs, and ending the session when another
 * login revokes this device. It also covers a live chat with a second user, who is driven through
 * the rule's peer client. Server-side actions go through backend.api and the peer client, and
 * Compose waits observe their effects in the UI.
 */
package dev.poca.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Order 0 sets up the backend before the order 1 compose rule launches the activity.
     */
    @get:Rule(order = 0)
    val backend = Backend(userName = "Анна")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun savedSessionOpensTheTabsAndARevokedTokenEndsIt() {
        compose.waitForText("В сети")
        compose.waitForText("Диалогов пока нет")
        compose.onNodeWithText("Контакты").performClick()
        compose.onNodeWithText("Сортировать").assertExists()
        compose.onNodeWithText("Звонки").performClick()
        compose.onNodeWithText("Журнал звонков").assertExists()
        compose.onNodeWithText("Чаты").performClick()
        compose.onNodeWithText("Диалогов пока нет").assertExists()

        // Logs in again with the same number as a second device; the first device that is not the
        // caller's own is taken to be the app's.
        val otherDevice = backend.login("+79990000001", null)
        runBlocking {
            val appDevice = backend.api.devices(otherDevice.token).first { !it.current }
            backend.api.revokeDevice(otherDevice.token, appDevice.id)
        }
        // Recreating the activity makes the app load again with the revoked token; it must fall
        // back to the phone step and clear the stored session.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Ваш телефон")
        assertNull(backend.store.loadSession())
    }

    @Test
    fun peersChatOpensAndMessagesGoBothWaysWithReceiptsAndTyping() {
        val boris = backend.peer("+79990000002", "Борис")
        // Борис opens the chat toward Анна's user id, so his first message reaches her chats list
        // without her doing anything.
        val chatId = runBlocking { backend.api.createChat(boris.session.token, backend.session.user.id) }
        boris.client.sendMessage(chatId, "Привет от Бориса")
        compose.waitForText("Привет от Бориса")
        compose.onNodeWithText("Борис").performClick()
        compose.waitForText("Сообщение")
        compose.waitForText("Привет от Бориса")

        compose.onNodeWithText("Сообщение").performTextInput("Привет, Борис")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitForText("Отправлено", substring = true)
        // Борис takes his next realtime message event; acknowledging its id is what turns the
        // app's status to "Доставлено".
        val sent = boris.next<RealtimeEvent.Message>()
        boris.client.ack(sent.messageId)
        compose.waitForText("Доставлено", substring = true)

        boris.client.typing(chatId)
        compose.waitForText("печатает…")
        boris.client.sendMessage(chatId, "Как дела?")
        compose.waitForText("Как дела?")
        compose.onNodeWithContentDescription("Назад").performClick()
        // Back on the list, the chat shows the latest text and the empty-list placeholder is gone.
        compose.waitForText("Как дела?")
        compose.onNodeWithText("Диалогов пока нет").assertDoesNotExist()
    }
}
