package cz.pelvimex.ai.ui.messenger

private class PdfItemsContentType(
            private val contentType: (Any?) -> Any?,
            private val items: List<Any?>
        ) : (Int) -> Any? {
            /**
             * Looks up the item at p1 and hands it to contentType; an out-of-range index throws.
             */
            override fun invoke(p1: Int): Any? = contentType(items[p1])
        }
