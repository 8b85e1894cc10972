package dev.poca.android

class ContactsTabKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
  /**
   * Lazy list keys must be unique. Throws if index is out of range.
   */
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
