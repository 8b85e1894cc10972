/*
 * Drives the login flow of MainActivity through Compose UI actions on Robolectric: phone entry,
 * the one-time code, an optional name, then the contacts permission step. Every test expects the
 * phone step at launch. Each test reads its results back through the Backend rule's store and api.
 * enterPhone and enterCodeShown take the code from the hint the app shows on screen rather than
 * from the backend, so the tests rely on that hint being visible.
 */
package dev.poca.android

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Order 0 makes the Backend rule the outer one, so it is set up before the order 1 compose
     * rule launches the activity, and it is torn down after the activity.
     */
    @get:Rule(order = 0)
    val backend = Backend(phoneBook = listOf("Борис" to "+7 (999) 000-00-02"), permissions = listOf(Manifest.permission.READ_CONTACTS))

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Returns the code that the app displays; waitForText blocks until the code step's hint
     * appears after the request.
     */
    private fun enterPhone(): String {
        compose.onNodeWithText("Номер телефона").performTextInput("9990000001")
        // Replacement rather than input discards any text already in the server field, so the app
        // talks to the rule's server.
        compose.onNodeWithText("Адрес сервера").performTextReplacement(backend.server.url)
        compose.onNodeWithText("Получить код").performClick()
        compose.waitForText("Код для входа", substring = true)
        return enterCodeShown()
    }

    @Test
    fun noSessionShowsPhoneStepWhichRefusesAShortNumber() {
        compose.onNodeWithText("Ваш телефон").assertExists()
        compose.onNodeWithText("Номер телефона").performTextInput("999")
        // Three digits show as "+7 (999", so the field formats while typing; the number is too
        // short, so the click only raises the error below.
        compose.onNodeWithText("+7 (999").assertExists()
        compose.onNodeWithText("Получить код").performClick()
        compose.onNodeWithText("Введите номер телефона полностью").assertExists()
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // After "Закрыть" the partial number is expected to be gone, and no session is stored
        // because verification was never reached.
        compose.onNodeWithText("+7 (999").assertDoesNotExist()
        assertNull(backend.store.loadSession())
    }

    @Test
    fun wrongCodeIsRefusedThenVerifiedLoginSyncsThePhoneBook() {
        val code = enterPhone()
        // Appending a digit gives a code that cannot match, so the refusal message appears while
        // the step stays open.
        compose.onNodeWithText("Код").performTextInput(code + "1")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Неверный или просроченный код")
        compose.onNodeWithText("Код").performTextReplacement(code)
        compose.onNodeWithText("Имя (необязательно)").performTextInput("Анна")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Доступ к контактам")
        // The session must already be saved when the contacts step appears, before the user
        // answers it.
        val session = backend.store.loadSession()!!
        assertEquals("Анна", session.user.name)
        compose.onNodeWithText("Разрешить").performClick()
        compose.waitForText("Настройки")
        val book = runBlocking { backend.api.contacts(session.token) }
        // The formatted number from the rule's phone book comes back as a plus and digits only.
        assertEquals(listOf("Борис" to "+79990000002"), book.map { it.name to it.phone })
    }

    @Test
    fun resendGivesANewCodeAndSkipOpensTheMainScreen() {
        val first = enterPhone()
        compose.onNodeWithText("Отправить код заново").performClick()
        // Polls for up to 15 seconds until the hint shows a new code; runCatching turns a missing
        // node during recomposition into "not yet".
        compose.waitUntil(15_000) { runCatching { enterCodeShown() != first }.getOrDefault(false) }
        compose.onNodeWithText("Код").performTextInput(enterCodeShown())
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Пропустить")
        compose.onNodeWithText("Пропустить").performClick()
        compose.waitForText("Диалогов пока нет")
    }

    /**
     * Takes the first text of the node that contains the hint and keeps what follows ": "; without
     * that delimiter, substringAfter returns the whole text.
     */
    private fun enterCodeShown() = compose.onNodeWithText("Код для входа", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.substringAfter(": ")
}
