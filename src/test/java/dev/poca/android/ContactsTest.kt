/*
 * Runs UI tests of the contacts screen under Robolectric. The Backend rule logs the main user in
 * with READ_CONTACTS granted and a two-entry phone book before MainActivity starts. The first test
 * covers sorting, search, adding a contact, and finding which contacts have accounts once a peer
 * registers. The second covers a denial, a second request and the fall back to the app's system
 * settings.
 */
package dev.poca.android

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule(order = 0)
    val backend = Backend(
        userName = "Анна",
        phoneBook = listOf("Борис" to "+7 999 000-00-02", "Вера" to "8 999 000-00-03"),
        permissions = listOf(Manifest.permission.READ_CONTACTS),
    )

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The top edge in root coordinates, so comparing two names checks their on-screen order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun phoneBookIsSyncedSearchedSortedExtendedAndOpensAChat() {
        compose.onNodeWithText("Контакты").performClick()
        compose.waitForText("Пригласить в Poca")
        // The default order sorts by name in ascending order.
        assertTrue(top("Борис") < top("Вера"))
        compose.onNodeWithText("Сортировать").performClick()
        compose.onNodeWithText("По имени (Я-А)").performClick()
        assertTrue(top("Вера") < top("Борис"))

        compose.onNodeWithContentDescription("Поиск").performClick()
        // Search matches part of a name, and in the next search part of the phone number.
        compose.onNodeWithText("Поиск").performTextInput("вер")
        compose.onNodeWithText("Борис").assertDoesNotExist()
        compose.onNodeWithContentDescription("Очистить").performClick()
        compose.onNodeWithText("Поиск").performTextInput("00-00-02")
        compose.onNodeWithText("Вера").assertDoesNotExist()
        compose.onNodeWithText("Отменить").performClick()
        compose.onNodeWithText("Вера").assertExists()

        compose.onNodeWithContentDescription("Добавить контакт").performClick()
        compose.onNodeWithText("Добавить и синхронизировать").performClick()
        // Submitting with no number shows a prompt instead of adding anything.
        compose.onNodeWithText("Введите номер телефона").assertExists()
        compose.onNodeWithText("Имя").performTextInput("Дмитрий")
        compose.onNodeWithText("Телефон").performTextInput("+7 999 000-00-05")
        compose.onNodeWithText("Добавить и синхронизировать").performClick()
        compose.waitForText("Дмитрий")

        // The peer logs in with the first entry's number in another format; after a refresh that
        // contact must show as having an account.
        backend.peer("+79990000002", "Борис")
        compose.onNodeWithContentDescription("Обновить").performClick()
        compose.waitForText("Контакты в Poca")
        // Scrolls first, since the grouped list can push this entry off screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Вера"))
        compose.onNodeWithText("Вера").performClick()
        // Tapping a contact without an account does not open a chat.
        compose.onNodeWithText("Сообщений пока нет").assertDoesNotExist()
        compose.onNodeWithText("Борис").performClick()
        compose.waitForText("Сообщений пока нет")
        compose.onNodeWithContentDescription("Позвонить").assertExists()
    }

    @Test
    fun contactsAccessIsAskedAgainAfterADenialThenSentToSettings() {
        shadowOf(backend.app).denyPermissions(Manifest.permission.READ_CONTACTS)
        compose.onNodeWithText("Контакты").performClick()
        compose.onNodeWithText("Разрешить").performClick()
        // With a rationale to show, the denial leads to an option to ask again.
        shadowOf(backend.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        compose.activity.answerPermission(false)
        compose.onNodeWithText("Запросить снова").performClick()
        // With no rationale after the second denial, the screen offers the settings page instead.
        shadowOf(backend.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false)
        compose.activity.answerPermission(false)
        compose.onNodeWithText("Открыть настройки").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }
}
