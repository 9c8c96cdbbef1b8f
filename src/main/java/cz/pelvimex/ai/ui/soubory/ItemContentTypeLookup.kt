/*
 * Turns an item-based content-type function into an index-based one by reading items at that
 * index.
 */
package cz.pelvimex.ai.ui.soubory

import org.json.JSONObject

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<JSONObject>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
