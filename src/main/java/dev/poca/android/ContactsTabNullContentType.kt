package dev.poca.android

/**
 * Every item gets the same null content type, so all rows count as one type.
 */
object ContactsTabNullContentType : Function1<Any?, Void?> {
  public override fun invoke(p1: Any?): Void? {
    return null
  }
}
