package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.OrganizerEvent

// Month calendar row of the organizer list; month and selected day live in the view model.
@Composable
internal fun LazyItemScope.OrganizerMonthCalendarItem(
    viewModel: OrganizerViewModel,
    events: List<OrganizerEvent>,
) {
    // The calendar keeps no state of its own: month changes and day picks are written straight
    // back to the view model.
    MesicniKalendar(
        mesic = viewModel.mesic,
        udalosti = events,
        vybrany = viewModel.vybranyDen,
        onMesic = { viewModel.mesic = it },
        onDen = { viewModel.vybranyDen = it },
    )
}
