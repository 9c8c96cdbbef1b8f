/*
 * Content-type function that ignores its item and always returns null.
 */
package cz.pelvimex.ai.ui.soubory

object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
