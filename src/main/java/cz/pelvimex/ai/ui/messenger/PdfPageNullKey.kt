/*
 * A function object that maps every item, including null, to null.
 */
package cz.pelvimex.ai.ui.messenger

private object PdfPageNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
