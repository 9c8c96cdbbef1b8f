/*
 * Turns a per-Zaber content-type function into a lookup by position in items.
 */
package cz.pelvimex.ai.ui.studio

public class ZaberContentTypeAt(private val contentType: Function1<Zaber, Any?>, private val items: List<Zaber>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
