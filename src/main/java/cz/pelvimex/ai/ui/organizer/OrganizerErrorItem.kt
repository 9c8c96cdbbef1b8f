/*
 * Lazy-list item that shows the stored error text as plain text in the hiroError color; the item
 * scope argument is not used.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroError

internal class OrganizerErrorItem(
    private val err: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Text(err, color = hiroError)
    }
}
