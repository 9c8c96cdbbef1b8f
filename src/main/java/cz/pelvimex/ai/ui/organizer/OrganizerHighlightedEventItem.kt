/*
 * Renders one event card, highlighted only when highlightDay is set and the event's startAt text
 * begins with it; clicking opens the edit editor.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.OrganizerEvent

// Event card highlighted when it starts on the given day prefix.
@Composable
internal fun LazyItemScope.OrganizerHighlightedEventItem(
    items: List<OrganizerEvent>,
    highlightDay: String?,
    viewModel: OrganizerViewModel,
    index: Int,
) {
    val ev = items[index]
    // Plain text prefix test, so a null startAt or a null highlightDay leaves the card
    // unhighlighted.
    val zvyrazneno = highlightDay != null && ev.startAt?.startsWith(highlightDay) == true
    OrganizerEventCard(
        event = ev,
        highlighted = zvyrazneno,
        onClick = { viewModel.openEditEditor(ev) },
    )
}
