/*
 * Holds fixed composable lambdas that take no parameters, so screens can pass the same instance
 * into slots such as icons, labels, dialog parts and list items instead of building a new lambda
 * on each recomposition. Each value's type matches the receiver its slot expects. Plain lambdas
 * fill icon, title and label slots, RowScope lambdas fill button content, and LazyItemScope
 * lambdas are lazy list item bodies. The values are created once, on first access to the object,
 * and hold no state, so their order of use does not matter.
 */
package dev.poca.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Static composable contents shared by the screens in MainActivity.kt.
internal object ComposableSingletons {
    /**
     * Country picker row. The name text takes weight(1f), which is only available inside RowScope,
     * so it absorbs all spare width and pushes the dialling code and chevron to the right edge.
     */
    val countryRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 12dp spacer after this text keeps the leading symbol apart from the country name
            // at any font scale.
            Text("\uD83C\uDDF7\uD83C\uDDFA", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(12.dp))
            Text(
                "Россия",
                modifier = Modifier.weight(1f),
                color = LoginTextPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Text("+7", color = LoginTextSecondary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(6.dp))
            // The chevron has a null contentDescription, so accessibility services skip it as
            // decorative, and the row is read as its texts alone.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = LoginTextSecondary
            )
        }
    }

    /**
     * Uses the same Close icon as clearSearchIcon, but with its own spoken description and tint,
     * so the two are kept separate.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = LoginTextSecondary)
    }

    /**
     * fillMaxWidth together with TextAlign.Center centres the label across the whole parent width,
     * and the 14dp vertical padding enlarges the tappable height.
     */
    val resendCodeText: @Composable () -> Unit = {
        Text(
            "Отправить код заново",
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
            color = LoginBlue,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this value can
     * be passed straight to them. The same holds for every RowScope value below.
     */
    val supportButtonText: @Composable RowScope.() -> Unit = {
        Text("Обратиться в службу поддержки", color = LoginBlue)
    }

    val skipButtonText: @Composable RowScope.() -> Unit = {
        Text("Пропустить", color = LoginTextSecondary)
    }

    val allowButtonText: @Composable RowScope.() -> Unit = {
        Text("Разрешить")
    }

    /**
     * Has the same icon as refreshCallLogIcon and refreshDevicesIcon. They differ in spoken
     * description or receiver type, so they are not interchangeable.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
    }

    val logoutIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Выйти")
    }

    val webClientDialogTitle: @Composable () -> Unit = {
        Text("Подключить web-клиент?")
    }

    val webClientDialogText: @Composable () -> Unit = {
        Text("После подтверждения браузер получит доступ к вашим чатам и контактам.")
    }

    val connectButtonText: @Composable RowScope.() -> Unit = {
        Text("Подключить")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The LazyItemScope receiver matches the content lambda of LazyListScope.item. The 4dp top and
     * 12dp bottom spacers pad the ends of a list without padding every row.
     */
    val listTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Очистить", tint = ContactTextSecondary)
    }

    val cancelSearchText: @Composable RowScope.() -> Unit = {
        Text("Отменить", color = LoginBlue)
    }

    val sortButtonText: @Composable RowScope.() -> Unit = {
        Text("Сортировать", color = LoginBlue)
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = "Поиск", tint = ContactTextPrimary)
    }

    val addContactIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.PersonAdd, contentDescription = "Добавить контакт", tint = LoginBlue)
    }

    val nameLabel: @Composable () -> Unit = {
        Text("Имя")
    }

    val phoneLabel: @Composable () -> Unit = {
        Text("Телефон")
    }

    val addAndSyncButtonText: @Composable RowScope.() -> Unit = {
        Text("Добавить и синхронизировать")
    }

    /**
     * The 2dp spacer sits above the section title inside the same item, so both scroll together as
     * one list entry.
     */
    val chatsHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        SectionTitle("Чат")
    }

    /**
     * Both EmptyState and ContactEmptyState are used as the empty message for a list, each on
     * different screens.
     */
    val noChatsState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("Диалогов пока нет")
    }

    /**
     * The spacer and separator are emitted in one item, so the 14dp gap always travels with the
     * separator.
     */
    val chatDateHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
        ChatDateSeparator("Среда, 1 нояб.")
    }

    val noMessagesState: @Composable LazyItemScope.() -> Unit = {
        ContactEmptyState("Сообщений пока нет")
    }

    /**
     * Composer icons are tinted with the secondary contact colour, while sendIcon uses LoginBlue
     * so the send action stands out.
     */
    val attachIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.AttachFile, contentDescription = "Вложение", tint = ContactTextSecondary)
    }

    val voiceMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Mic, contentDescription = "Голосовое сообщение", tint = ContactTextSecondary)
    }

    val sendIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = LoginBlue)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = ContactTextPrimary)
    }

    val videoCallIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Videocam, contentDescription = "Видео", tint = LoginBlue)
    }

    val audioCallIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Call, contentDescription = "Позвонить", tint = LoginBlue)
    }

    val refreshCallLogIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Обновить журнал звонков")
    }

    val noCallsState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("Звонков пока нет")
    }

    val incomingCallTitle: @Composable () -> Unit = {
        Text("Входящий звонок")
    }

    val acceptCallText: @Composable RowScope.() -> Unit = {
        Text("Принять")
    }

    val declineCallText: @Composable RowScope.() -> Unit = {
        Text("Отклонить")
    }

    val cancelCallText: @Composable RowScope.() -> Unit = {
        Text("Отменить")
    }

    /**
     * The icon has a null contentDescription because the text next to it already names the action.
     * The 8dp spacer separates them inside the button's row.
     */
    val endCallContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.CallEnd, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Завершить")
    }

    val closeCallText: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    val settingsHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        SectionTitle("Настройки")
    }

    val linkDeviceText: @Composable RowScope.() -> Unit = {
        Text("Подключить устройство")
    }

    /**
     * Unlike refreshIcon, this one has a RowScope receiver, so it fills a button's content slot
     * rather than an icon parameter.
     */
    val refreshDevicesIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
    }

    val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text("Выйти")
    }

    /**
     * Button label for the unlink action. Like the other RowScope labels, it takes the text colour
     * supplied by the enclosing button.
     */
    val unlinkButtonText: @Composable RowScope.() -> Unit = {
        Text("Отключить")
    }
}
