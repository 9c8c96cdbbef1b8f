package cz.pelvimex.ai.ui.soubory

/**
 * Gives null for every item, whatever it is.
 */
private object NullKey : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
