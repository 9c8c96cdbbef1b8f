/*
 * Turns a per-item content-type function into an index-based lookup.
 */
package cz.pelvimex.ai.ui.messenger

class ItemContentType(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
