/*
 * Renders the heading above the day's events, choosing between a count of the selected day's
 * events and a fallback count of every event passed in.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.OrganizerEvent
import cz.pelvimex.ai.ui.theme.hiroAccent

// Heading summarising how many events fall on the selected day.
@Composable
internal fun LazyItemScope.OrganizerDayTitleItem(
    events: List<OrganizerEvent>,
    viewModel: OrganizerViewModel,
) {
    val doDne = udalostiDne(events, viewModel.vybranyDen)
    // When udalostiDne returns nothing for vybranyDen, the text reports events.size instead, so no
    // matches among 4 events gives the fallback ending in (4).
    Text(
        text = if (doDne.isEmpty()) {
            "Vybraný den nemá nic — dole jsou nadcházející (${events.size})"
        } else {
            "Vybraný den: ${doDne.size} událost(i)"
        },
        style = MaterialTheme.typography.titleSmall,
        color = hiroAccent,
    )
}
