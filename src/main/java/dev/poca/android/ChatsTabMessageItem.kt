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
  public override fun invoke(
      p1: LazyItemScope,
      p2: Int,
      p3: Composer,
      p4: Int,
  ): Unit {
    sourceInformation(p3, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // 参数变化标志位，用于判断能否跳过本项的重组
    var bitmask = p4
    if (bitmask and 0b0110 == 0) {
      bitmask = bitmask or if (p3.changed(p1)) 0b0100 else 0b0010
    }
    if (bitmask and 0b00110000 == 0) {
      bitmask = bitmask or if (p3.changed(p2)) 0b00100000 else 0b00010000
    }

    // The skip rule matches the chat rows: the body is skipped only when the masked bits equal
    // 0b10010010.
    if (p3.shouldExecute(bitmask and 0b10010011 != 0b10010010, bitmask and 0b00000001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, bitmask, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }

      // Throws if p2 is out of range or the item is not a ChatMessage.
      val message = items[p2] as ChatMessage
      p3.startReplaceGroup(-988368511)
      sourceInformation(p3, "CN(message)*2009@78510L74:MainActivity.kt#uc99yh")
      // Nothing is remembered here. The second argument is a plain equality check against
      // currentUserId.
      p3.compose { MessageBubble(message, message.senderId == currentUserId) }
      p3.endReplaceGroup()

      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p3.skipToGroupEnd()
    }
  }
}
