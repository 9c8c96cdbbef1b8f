/*
 * Adapts a content-type function over root pairs into one taking a list index, by looking the pair
 * up first.
 */
package cz.pelvimex.ai.ui.soubory

private class RootContentTypeLookup(private val contentType: Function1<*, Any?>, private val items: List<Pair<String, String>>) : Function1<Int, Any?> {
    @Suppress("UNCHECKED_CAST") override fun invoke(index: Int): Any? { return (contentType as Function1<Pair<String, String>, Any?>).invoke(items[index]) }
}
