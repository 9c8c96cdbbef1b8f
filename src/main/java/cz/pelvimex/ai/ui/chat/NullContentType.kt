/*
 * Content-type function that returns null for every item, whatever it is.
 */
package cz.pelvimex.ai.ui.chat

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
