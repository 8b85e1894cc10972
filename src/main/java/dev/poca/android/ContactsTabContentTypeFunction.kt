package dev.poca.android

class ContactsTabContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Maps a list index to its item's content type. Throws if p1 is out of range.
   */
  public override fun invoke(p1: Int): Any? {
    return contentType(items[p1])
  }
}
