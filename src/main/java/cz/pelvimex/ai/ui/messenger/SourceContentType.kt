/*
 * Adapts a per-source content-type function to list indexes by looking up items[index] first.
 */
package cz.pelvimex.ai.ui.messenger

import cz.pelvimex.ai.data.api.CommsSource

private class SourceContentType(
    private val contentType: (CommsSource) -> Any?,
    private val items: List<CommsSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
