/*
 * Turns an index-based key request into a key lookup on that item.
 */
package dev.poca.android

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
