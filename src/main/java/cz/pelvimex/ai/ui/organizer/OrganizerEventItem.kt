/*
 * Renders the event at index in items as a highlighted card whose click opens the view model's
 * edit editor for that event.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.OrganizerEvent

// Event of the selected day, always shown highlighted.
@Composable
internal fun LazyItemScope.OrganizerEventItem(
    items: List<OrganizerEvent>,
    viewModel: OrganizerViewModel,
    index: Int,
) {
    // index must fall within items, otherwise the list lookup throws.
    val ev = items[index]
    OrganizerEventCard(
        event = ev,
        highlighted = true,
        onClick = { viewModel.openEditEditor(ev) },
    )
}
