package cz.pelvimex.ai.ui.messenger

// Default content type for list items: none.
object NoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Any? = null
}
