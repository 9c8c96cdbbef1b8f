/*
 * Maps a list index to the key function's result for that JSON item.
 */
package cz.pelvimex.ai.ui.soubory

import org.json.JSONObject

class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<JSONObject>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
