/*
 * Turns a per-item key function into an index-based lookup.
 */
package cz.pelvimex.ai.ui.poznamky

private fun keyAtIndex(items: List<Any?>, key: (Any?) -> Any): (Int) -> Any =
    { index: Int -> key(items[index]) }
