package dev.poca.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatsTabChatItem(
    private val items: List<Any?>,
    private val onOpenChat: (ChatSummary) -> Unit,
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
    // Bits 0b0110 track scope. If the caller left them unset, ask the composer and record changed
    // (0b0100) or unchanged (0b0010).
    if (bitmask and 0b0110 == 0) {
      bitmask = bitmask or if (composer.changed(scope)) 0b0100 else 0b0010
    }
    // The same check for index uses bits 0b00110000.
    if (bitmask and 0b00110000 == 0) {
      bitmask = bitmask or if (composer.changed(index)) 0b00100000 else 0b00010000
    }

    // The body is skipped only when the masked bits equal 0b10010010. For example, changed = 0 with
    // both inputs unchanged gives 0b00010010, which differs, so the body runs.
    if (composer.shouldExecute(bitmask and 0b10010011 != 0b10010010, bitmask and 0b00000001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, bitmask, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }

      // Throws if index is out of range or the item is not a ChatSummary.
      val chat = items[index] as ChatSummary
      composer.startReplaceGroup(-1228852933)
      sourceInformation(composer, "CN(chat)*1974@77430L20,1974@77399L52:MainActivity.kt#uc99yh")
      sourceInformationMarkerStart(composer, 1345833864, "CC(remember):MainActivity.kt#9igjgp")
      // `or` does not short-circuit, so both changed() calls run on every pass.
      val invalid = composer.changed(onOpenChat) or composer.changedInstance(chat)
      var remembered = composer.rememberedValue()
      // The lambda is rebuilt only when onOpenChat or chat changes, so otherwise ChatRow gets the
      // same instance.
      if (invalid || remembered === Composer.Empty) {
        val openChat: () -> Unit = { onOpenChat(chat) }
        remembered = openChat
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      composer.compose { ChatRow(chat, onClick) }
      composer.endReplaceGroup()

      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
