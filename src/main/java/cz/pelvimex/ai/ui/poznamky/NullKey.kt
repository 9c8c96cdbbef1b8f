/*
 * Key function that ignores its item and always returns null.
 */
package cz.pelvimex.ai.ui.poznamky

private fun nullKey(item: Any?): Nothing? = null
