/*
 * Composes one message row of a lazy list from an index into items. It first fills in the change
 * bits for scope and index, then either skips the row or casts the item to ChatMessage and draws a
 * MessageBubble inside a replace group. The bubble is flagged as the user's own when senderId
 * equals currentUserId.
 */
package dev.poca.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatsTabMessageItem(
    private val items: List<Any?>,
    private val currentUserId: String?,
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

    // The row is skipped only when the masked bits equal 0b10010010: changed = 0b10000000 with
    // scope and index both unchanged gives exactly that, so the body is skipped.
    if (composer.shouldExecute(bitmask and 0b10010011 != 0b10010010, bitmask and 0b00000001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, bitmask, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }

      // Throws if index is out of range or the item is not a ChatMessage.
      val message = items[index] as ChatMessage
      composer.startReplaceGroup(-988368511)
      sourceInformation(composer, "CN(message)*2009@78510L74:MainActivity.kt#uc99yh")
      composer.compose { MessageBubble(message, message.senderId == currentUserId) }
      composer.endReplaceGroup()

      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the previously composed row as it was.
      composer.skipToGroupEnd()
    }
  }
}
