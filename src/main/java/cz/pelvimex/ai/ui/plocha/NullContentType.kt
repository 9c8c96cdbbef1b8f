package cz.pelvimex.ai.ui.plocha

// výchozí typ obsahu položky seznamu: vždy null
object NullContentType : (Any?) -> Any? {
    /**
     * All items share one content type, so their layouts may be reused for one another.
     */
    override fun invoke(item: Any?): Any? = null
}
