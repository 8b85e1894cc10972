/*
 * Gives every lazy list item the same content type, null, whatever the item.
 */
package dev.poca.android

object ChatsTabNullContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
