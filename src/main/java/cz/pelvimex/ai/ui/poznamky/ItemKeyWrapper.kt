package cz.pelvimex.ai.ui.poznamky

/**
 * Turns a per-item key function into a per-index one over items.
 */
class ItemKeyWrapper(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items.get(index))
}
