/*
 * Content-type function that returns null for any item it gets.
 */
package cz.pelvimex.ai.ui.messenger

private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
