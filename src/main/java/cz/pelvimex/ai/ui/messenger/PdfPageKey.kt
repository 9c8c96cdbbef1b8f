package cz.pelvimex.ai.ui.messenger

private class PdfPageKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Turns a per-item key function into an index-based one; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
