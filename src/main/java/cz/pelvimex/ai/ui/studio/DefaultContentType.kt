/*
 * Fallback content-type function that maps every Zaber to null.
 */
package cz.pelvimex.ai.ui.studio

internal object DefaultContentType : Function1<Zaber, Nothing?> {
    override fun invoke(it: Zaber): Nothing? {
        return null
    }
}
