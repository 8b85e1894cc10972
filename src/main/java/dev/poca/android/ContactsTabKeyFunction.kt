package dev.poca.android

class ContactsTabKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
  /**
   * Lazy list keys must be unique. Throws if p1 is out of range.
   */
  public override fun invoke(p1: Int): Any {
    return key(items[p1])
  }
}
