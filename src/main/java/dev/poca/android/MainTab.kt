/*
 * Defines the bottom navigation tabs, each with its label and icon; MainScreen draws them in the
 * declaration order given here.
 */
package dev.poca.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MainTab(
    val title: String,
    val icon: ImageVector,
) {
    Contacts("Контакты", Icons.Filled.Person),
    Calls("Звонки", Icons.Filled.Call),
    Chats("Чаты", Icons.Filled.Forum),
    Settings("Настройки", Icons.Filled.Settings),
}
