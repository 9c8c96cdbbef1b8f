package cz.pelvimex.ai.ui.messenger

private class PdfItemsKey(
            private val key: (Any?) -> Any?,
            private val items: List<Any?>
        ) : (Int) -> Any? {
            /**
             * Turns a per-item key function into an index-based one; p1 must index items.
             */
            override fun invoke(p1: Int): Any? = key(items[p1])
        }
