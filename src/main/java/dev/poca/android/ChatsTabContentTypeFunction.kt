package dev.poca.android

class ChatsTabContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Maps a list index to its item's content type. Throws if index is out of range.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
