/*
 * Runs end-to-end call tests under Robolectric. The Backend rule (order 0) starts the server and
 * logs the main user in with RECORD_AUDIO granted before the Compose rule (order 1) launches
 * MainActivity. A Peer plays the other end; its CallManager phase is polled while the app's screen
 * is checked by its text. Outgoing, incoming, declined and microphone-denied calls are covered,
 * along with the call log.
 */
package dev.poca.android

import android.Manifest
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Order 0 makes the server, session and permission exist before the activity starts.
     */
    @get:Rule(order = 0)
    val backend = Backend(userName = "Анна", permissions = listOf(Manifest.permission.RECORD_AUDIO))

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so the peer logs in and connects only in tests that touch it.
     */
    private val boris by lazy { backend.peer("+79990000002", "Борис") }
    /**
     * Evaluating this also forces the peer's login, since the chat is created with the peer's
     * token and the main user's id.
     */
    private val chatId by lazy { runBlocking { backend.api.createChat(boris.session.token, backend.session.user.id) } }

    private fun openChat() {
        // Reading chatId first makes the chat exist on the server before the list is refreshed.
        chatId
        compose.onNodeWithContentDescription("Обновить").performClick()
        compose.waitForText("Борис")
        compose.onNodeWithText("Борис").performClick()
        compose.waitForText("Сообщений пока нет")
    }

    /**
     * Polls the peer's phase for up to 15 seconds, since peer events are handled on its own
     * thread.
     */
    private fun waitForPeer(phase: CallPhase) = compose.waitUntil(15_000) { boris.calls.state.value.phase == phase }

    @Test
    fun outgoingCallAcceptedByThePeerGetsActiveAndIsHungUp() {
        openChat()
        compose.onNodeWithContentDescription("Позвонить").performClick()
        compose.waitForText("Абоненту поступает вызов…")
        waitForPeer(CallPhase.Incoming)
        // Accepts on the peer's thread with the microphone permitted; the app should then report
        // the connection.
        boris.call { acceptIncoming(true) }
        compose.waitForText("Соединение установлено")
        waitForPeer(CallPhase.Active)
        compose.onNodeWithText("Выключить микрофон").performClick()
        compose.onNodeWithText("Включить микрофон").assertExists()
        compose.onNodeWithText("Завершить").performClick()
        compose.waitForText("Звонок завершён")
        waitForPeer(CallPhase.Ended)
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitForText("Сообщений пока нет")
    }

    @Test
    fun incomingCallsAreAcceptedOrDeclinedAndTheLogListsThem() {
        // Here the peer calls the main user, so the app shows the incoming screen.
        boris.call { startCall(chatId, backend.session.user.id, "Борис") }
        compose.waitForText("Входящий звонок")
        compose.onNodeWithText("Принять").performClick()
        compose.waitForText("Соединение установлено")
        // A hangup from the peer shows on the app as the peer's ending.
        boris.call { hangup() }
        compose.waitForText("Собеседник завершил звонок")
        compose.onNodeWithText("Закрыть").performClick()

        boris.call { startCall(chatId, backend.session.user.id, "Борис") }
        compose.waitForText("Отклонить")
        // Declining sends the refusal to the peer, whose call must also reach Ended.
        compose.onNodeWithText("Отклонить").performClick()
        compose.waitForText("Вызов отклонён")
        waitForPeer(CallPhase.Ended)
        compose.onNodeWithText("Закрыть").performClick()

        // The call log must list both calls; the declined one still shows after a manual refresh.
        compose.onNodeWithText("Звонки").performClick()
        compose.waitForText("Входящий · Отклонён")
        compose.onNodeWithText("Входящий · Завершён", substring = true).assertExists()
        compose.onNodeWithContentDescription("Обновить журнал звонков").performClick()
        compose.waitForText("Входящий · Отклонён")
    }

    @Test
    fun deniedMicrophoneEndsTheOutgoingCallBeforeItStarts() {
        // Overrides the grant from the rule, so the call button must ask at runtime.
        shadowOf(backend.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        compose.onNodeWithContentDescription("Видео").performClick()
        // Answers the runtime request with a denial, as the system dialog would.
        compose.activity.answerPermission(false)
        compose.waitForText("Для звонка нужен доступ к микрофону")
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitForText("Сообщений пока нет")
    }
}
