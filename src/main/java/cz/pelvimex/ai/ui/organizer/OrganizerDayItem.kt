/*
 * Lazy-list item that shows which day is selected: one accent-coloured label in labelMedium style,
 * made of a fixed Czech prefix followed by the stored day string.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroAccent

internal class OrganizerDayItem(
    private val day: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Text("Vybraný den: $day", color = hiroAccent, style = MaterialTheme.typography.labelMedium)
    }
}
