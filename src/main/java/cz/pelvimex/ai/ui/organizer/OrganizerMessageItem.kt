/*
 * Lazy-list item that shows a status message as given, in small body typography tinted with
 * hiroAccent. The LazyItemScope argument is not used, so the item adds no layout of its own.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroAccent

internal class OrganizerMessageItem(
    private val msg: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Text(
            msg,
            color = hiroAccent,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
