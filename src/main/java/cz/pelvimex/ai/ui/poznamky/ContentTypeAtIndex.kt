/*
 * Turns a per-item content-type function into an index-based lookup.
 */
package cz.pelvimex.ai.ui.poznamky

private fun contentTypeAtIndex(items: List<Any?>, contentType: (Any?) -> Any?): (Int) -> Any? =
    { contentType(items[it]) }
