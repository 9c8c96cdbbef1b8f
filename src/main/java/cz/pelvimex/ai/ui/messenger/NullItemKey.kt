/*
 * Key function that returns null for every item passed to it.
 */
package cz.pelvimex.ai.ui.messenger

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
