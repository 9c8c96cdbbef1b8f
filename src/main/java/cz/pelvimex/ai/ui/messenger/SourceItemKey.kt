/*
 * Adapts a per-source key function to list indexes, returning the key of items[index].
 */
package cz.pelvimex.ai.ui.messenger

import cz.pelvimex.ai.data.api.CommsSource

private class SourceItemKey(
    private val key: (CommsSource) -> Any,
    private val items: List<CommsSource>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
