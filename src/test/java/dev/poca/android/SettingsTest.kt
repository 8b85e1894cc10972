/*
 * Exercises the settings screen of a signed-in user. One test links a web client by pasting QR
 * data, sees it listed and unlinks it. The other test logs out. The click helper scrolls the
 * scrollable container to the labelled node before clicking it, so entries further down the screen
 * can be reached.
 */
package dev.poca.android

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val backend = Backend(userName = "Анна")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) {
        // Requires exactly one node with a scroll-to-node action; onNode fails when there are none
        // or several.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun webClientIsLinkedListedAndUnlinked() {
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Это устройство")
        compose.onNodeWithText("+79990000001").assertExists()
        click("Подключить устройство")
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Вставьте данные QR-кода").assertExists()
        // The QR data is pasted into the manual entry field that "Далее" opens, instead of being
        // scanned.
        compose.onNodeWithText("Данные QR-кода").performTextInput("poca-web:pairing-1")
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Подключить web-клиент?").assertExists()
        compose.onNodeWithText("Подключить").performClick()
        // The linked client appears as "Web (web)".
        compose.waitForText("Web (web)")

        click("Отключить")
        // Polls for up to 15 seconds until the row is gone, then confirms on the server that only
        // the android device remains.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Web (web)").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("android"), runBlocking { backend.api.devices(backend.session.token) }.map { it.platform })
    }

    @Test
    fun logoutClearsTheSessionAndShowsThePhoneStep() {
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Это устройство")
        click("Выйти")
        compose.waitForText("Ваш телефон")
        // Logging out must clear the stored session as well as switch the screen.
        assertNull(backend.store.loadSession())
    }
}
