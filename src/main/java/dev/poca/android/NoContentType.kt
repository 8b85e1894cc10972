/*
 * Content-type function that ignores its item and always returns null.
 */
package dev.poca.android

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
