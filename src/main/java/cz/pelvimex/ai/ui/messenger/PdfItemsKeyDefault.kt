package cz.pelvimex.ai.ui.messenger

/**
 * Key function that maps every item to null, whatever it receives.
 */
private object PdfItemsKeyDefault : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = null
        }
