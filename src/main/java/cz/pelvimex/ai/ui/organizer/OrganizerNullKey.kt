/*
 * Key function that ignores its argument and always returns null.
 */
package cz.pelvimex.ai.ui.organizer

internal object OrganizerNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
