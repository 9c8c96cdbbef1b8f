package cz.pelvimex.ai.ui.poznamky

/**
 * Maps an index to the content type of items[index]; a bad index throws.
 */
class ItemContentTypeWrapperSecond(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
