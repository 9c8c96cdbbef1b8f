package cz.pelvimex.ai.ui.poznamky

/**
 * Gives null for every item, so all items share one content type.
 */
class ItemNullContentTypeSecond : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = ItemNullContentTypeSecond()
    }
}
