/*
 * Renders the source at a given list index with SourceCard, reading it from the list it holds.
 */
package cz.pelvimex.ai.ui.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.CommsSource

private class SourceItemContent(
    private val items: List<CommsSource>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        SourceCard(source = items[index])
    }
}
