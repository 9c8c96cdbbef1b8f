/*
 * Fallback key function that returns null for every Zaber.
 */
package cz.pelvimex.ai.ui.studio

internal object DefaultItemKey : Function1<Zaber, Nothing?> {
    override fun invoke(it: Zaber): Nothing? {
        return null
    }
}
