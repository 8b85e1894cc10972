/*
 * Composes one contact row of a lazy list and the divider beneath it. After filling in the change
 * bits for scope and index, it either skips the row or casts the item at index to ContactItem. It
 * then remembers a click callback keyed on the contact and onOpenChat and draws a ContactRow.
 * Last, it adds an inset HorizontalDivider unless the contact is the last one in sectionContacts.
 */
package dev.poca.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * sectionContacts must not be empty, because last() throws on an empty list.
 */
class ContactsTabContactItem(
    private val items: List<Any?>,
    private val onOpenChat: (ContactItem) -> Unit,
    private val sectionContacts: List<ContactItem>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
      scope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Parameter change bits, used to decide whether this item's recomposition can be skipped.
    var bitmask = changed
    if (bitmask and 0b0110 == 0) {
      bitmask = bitmask or if (composer.changed(scope)) 0b0100 else 0b0010
    }
    if (bitmask and 0b00110000 == 0) {
      bitmask = bitmask or if (composer.changed(index)) 0b00100000 else 0b00010000
    }

    if (composer.shouldExecute(bitmask and 0b10010011 != 0b10010010, bitmask and 0b00000001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, bitmask, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }

      // Throws if index is out of range or the item is not a ContactItem.
      val contact = items[index] as ContactItem
      composer.startReplaceGroup(-1603972284)
      sourceInformation(composer, "CN(contact)*1593@63258L49,1591@63142L200:MainActivity.kt#uc99yh")
      sourceInformationMarkerStart(composer, 502451499, "CC(remember):MainActivity.kt#9igjgp")
      // The callback is rebuilt when the contact instance or onOpenChat changes, or on first
      // composition when nothing is stored yet.
      val invalid = composer.changedInstance(contact) or composer.changed(onOpenChat)
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        // Only a registered contact can open a chat.
        val openChat: () -> Unit = { if (contact.isRegistered) onOpenChat(contact) }
        remembered = openChat
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onBodyClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)

      composer.compose { ContactRow(contact, onBodyClick) }
      // No divider is drawn below the last contact of a section.
      if (contact !== sectionContacts.last()) {
        // The check compares by identity, so an equal but separate copy of the last contact still
        // gets a divider.
        composer.startReplaceGroup(-1603709932)
        sourceInformation(composer, "1596@63453L204")
        composer.compose { HorizontalDivider(Modifier.padding(start = 78.dp), color = ContactDivider) }
        composer.endReplaceGroup()
      } else {
        // An empty group keeps the group structure matched across both branches.
        composer.startReplaceGroup(-1603444696)
        composer.endReplaceGroup()
      }
      composer.endReplaceGroup()

      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the previous row and divider as they were.
      composer.skipToGroupEnd()
    }
  }
}
