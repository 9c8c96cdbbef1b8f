/*
 * Turns a per-Zaber key function into a lookup by position in items.
 */
package cz.pelvimex.ai.ui.studio

public class ZaberKeyAt(private val key: Function1<Zaber, Any?>, private val items: List<Zaber>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Index must lie within items, or List.get throws.
        return key.invoke(items.get(index))
    }
}
