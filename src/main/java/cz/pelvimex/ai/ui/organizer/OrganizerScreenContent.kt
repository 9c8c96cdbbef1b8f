/*
 * Renders the organizer screen as a callable Compose content object: a full-screen spinner during
 * the first load, otherwise one scrolling list built from the view model's state. The dashboard
 * events pass through bezDuplicit once, and that single list feeds the calendar, the day header,
 * the selected-day section and the full event list. Error, action and highlight rows appear only
 * when their values are present.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroPanelText

class OrganizerScreenContent(
    internal val viewModel: OrganizerViewModel,
    internal val highlightDay: String?,
    internal val api: MobileApi
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The spinner replaces the list only while no dashboard exists yet; on a reload with an
        // existing dashboard, the previous list stays on screen.
        if (viewModel.isLoading && viewModel.dashboard == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = hiroAccent)
            }
        } else {
            // A null dashboard becomes an empty list here, which leads to the empty-state row once
            // loading has finished.
            val events = bezDuplicit(viewModel.dashboard?.events.orEmpty())
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Fixed string keys let Compose keep each row's state when optional rows above it
                // appear or disappear.
                viewModel.errorMessage?.let { message ->
                    item(key = "error") { OrganizerErrorItem(message)(this) }
                }

                viewModel.actionMessage?.let { message ->
                    item(key = "action") { OrganizerMessageItem(message)(this) }
                }

                // A blank highlightDay is treated like null, so no day row is added.
                highlightDay?.takeIf { it.isNotBlank() }?.let {
                    item(key = "highlight") { OrganizerDayItem(it)(this) }
                }

                item(key = "schuzka") { OrganizerSchuzkaItem(api = api)(this) }

                item(key = "kalendar") {
                    OrganizerMonthCalendarItem(viewModel = viewModel, events = events)
                }

                item(key = "header") {
                    OrganizerDayTitleItem(
                        events = events,
                        viewModel = viewModel
                    )
                }

                // Filtered from the same deduplicated events by the view model's vybranyDen.
                val dayEvents = udalostiDne(events, viewModel.vybranyDen)
                // The "den-" prefix keeps these keys distinct from the full list's keys below,
                // which can hold the same events; LazyColumn rejects duplicate keys.
                items(dayEvents.size, key = { "den-${dayEvents[it].id}" }) { index ->
                    OrganizerEventItem(items = dayEvents, viewModel = viewModel, index = index)
                }

                // With no events but loading still running, the else branch runs and adds zero
                // items, so neither the empty text nor any event row appears.
                if (events.isEmpty() && !viewModel.isLoading) {
                    item(key = "empty") {
                        Text(
                            text = "Zadne vedlejsi udalosti.",
                            color = hiroPanelText,
                            modifier = Modifier.padding(8.dp)
                        )
                    }
                } else {
                    items(events.size, key = { events[it].id }) { index ->
                        OrganizerHighlightedEventItem(
                            items = events,
                            highlightDay = highlightDay,
                            viewModel = viewModel,
                            index = index
                        )
                    }
                }
            }
        }
    }
}
