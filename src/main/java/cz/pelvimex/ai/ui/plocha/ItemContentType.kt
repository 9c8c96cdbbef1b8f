/*
 * Turns a list index into the content type of that item.
 */
package cz.pelvimex.ai.ui.plocha

class ItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
