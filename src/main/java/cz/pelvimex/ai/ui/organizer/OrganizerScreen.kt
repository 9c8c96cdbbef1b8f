/*
 * Shows the Organizer screen: a view model built from the MobileApi loads a dashboard, and the
 * screen renders it as a pull-to-refresh list. The list holds messages, an optional highlighted
 * day, a meeting item, a month calendar, the selected day's events and cards for upcoming days.
 * All state lives in OrganizerViewModel. The composables read its fields (isLoading, dashboard,
 * days, vybranyDen, mesic, editorDraft, isSaving) and send user actions back through its methods.
 * Opening the editor sets editorDraft, which brings up the dialog. Each field edit goes through
 * updateDraft, and save, delete or dismiss hand the draft back to the view model.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.OrganizerEvent
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroBackground
import cz.pelvimex.ai.ui.theme.HiroError
import cz.pelvimex.ai.ui.theme.HiroOnBackground
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.HiroSuccess
import cz.pelvimex.ai.ui.theme.HiroSurface

/**
 * Entry composable. highlightDay is compared as a plain string with each day's day field, so it
 * only highlights a card when both strings are equal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrganizerScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    highlightDay: String? = null,
    modifier: Modifier = Modifier,
) {
    // viewModel() reuses the instance already stored in the current ViewModelStoreOwner, so the
    // factory, with its api and onUnauthorized, is only used when no instance exists yet.
    val viewModel: OrganizerViewModel = viewModel(
        factory = OrganizerViewModel.factory(api, onUnauthorized),
    )
    // Keyed on Unit, so this runs once each time the screen enters composition, including returns
    // to a surviving view model, which then reloads.
    LaunchedEffect(Unit) { viewModel.load() }
    // A day from a link or a server command is selected in the month calendar as well, and its
    // month is shown, not only labelled.
    LaunchedEffect(highlightDay) {
        // A null or unusable highlightDay leaves the current selection alone; a date such as the
        // 12th of a month selects that day and sets mesic to the 1st of the same month.
        kdy(highlightDay)?.toLocalDate()?.let { den ->
            viewModel.vybranyDen = den
            viewModel.mesic = den.withDayOfMonth(1)
        }
    }

    // The pull indicator is only shown for reloads; the first load shows its own message.
    PullToRefreshBox(
        isRefreshing = viewModel.isLoading && viewModel.dashboard != null,
        onRefresh = { viewModel.load() },
        modifier = modifier.fillMaxSize(),
    ) {
        // The Scaffold sits inside the refresh box, so pulling anywhere on the screen, top bar
        // included, can start a reload.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Organizer") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            // Back is handled entirely by the caller's onBack.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = viewModel::openCreateEditor,
                            enabled = !viewModel.isSaving,
                        ) {
                            // This text button is disabled while a save is in progress, so a new
                            // draft cannot replace one that is still being saved from here.
                            Text(
                                "+ Událost",
                                color = HiroAccent,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = HiroBackground,
                        titleContentColor = HiroOnBackground,
                        navigationIconContentColor = HiroOnBackground,
                        actionIconContentColor = HiroOnBackground,
                    ),
                )
            },
            floatingActionButton = {
                FloatingActionButton(
                    onClick = viewModel::openCreateEditor,
                    containerColor = HiroAccent,
                ) {
                    // Same action as the top-bar button, but without the isSaving check.
                    Icon(Icons.Filled.Add, contentDescription = "Nová událost")
                }
            },
            containerColor = HiroBackground,
        ) { innerPadding ->
            if (viewModel.isLoading && viewModel.dashboard == null) {
                // Only shown while nothing has loaded yet. A failed first load ends with isLoading
                // false and no dashboard, so the list below is shown with its error message
                // instead.
                LoadingMessage(
                    text = "Načítám Organizer…",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                )
            } else {
                // One deduplicated list feeds the calendar, its heading and the selected day's
                // events.
                val events = bezDuplicit(viewModel.dashboard?.events.orEmpty())
                // Item order is fixed: error, action message, highlight, meeting, calendar, day
                // heading, day events, section card, empty note, day cards, then a trailing
                // spacer.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Load errors are an unkeyed item placed before everything else, so they stay
                    // at the top of the list.
                    viewModel.errorMessage?.let { message ->
                        item { ErrorMessage(message) }
                    }

                    // Validation and save/delete results of the editor.
                    viewModel.actionMessage?.let { message ->
                        item(key = "action") { OrganizerMessageItem(message)(this) }
                    }

                    // A blank highlightDay is treated like null and adds no item.
                    highlightDay?.takeIf { it.isNotBlank() }?.let {
                        // OrganizerDayItem returns a function, which is invoked with this item
                        // scope.
                        item(key = "highlight") { OrganizerDayItem(it)(this) }
                    }

                    // This item gets the api itself rather than the view model, so it does not
                    // share the screen's loading or error state.
                    item(key = "schuzka") { OrganizerSchuzkaItem(api)(this) }

                    // The calendar and the heading below get the same events value, so they agree
                    // on which events exist.
                    item(key = "kalendar") { OrganizerMonthCalendarItem(viewModel = viewModel, events = events) }

                    item(key = "header") { OrganizerDayTitleItem(events = events, viewModel = viewModel) }

                    // The "den-" prefix keeps these keys apart from the day cards' date keys.
                    val dayEvents = udalostiDne(events, viewModel.vybranyDen)
                    // The keys come from event ids, so the day's events need distinct ids. Count
                    // and key lambda both index into the same dayEvents list.
                    items(dayEvents.size, key = { "den-${dayEvents[it].id}" }) { index ->
                        OrganizerEventItem(items = dayEvents, viewModel = viewModel, index = index)
                    }

                    item {
                        // The subtitle appears only when hasLightRag is true; otherwise
                        // SectionCard leaves its second line out.
                        SectionCard(
                            title = "Nadcházející dny",
                            subtitle = if (viewModel.hasLightRag) "LightRAG je připojený" else null,
                        )
                    }

                    // The empty note needs all three conditions. During a load nothing is shown,
                    // and after a failure only the error is shown, so "no upcoming days" is never
                    // claimed without data.
                    if (viewModel.days.isEmpty() && viewModel.errorMessage == null && !viewModel.isLoading) {
                        item {
                            Text(
                                text = "V kalendáři nejsou žádné nadcházející dny.",
                                color = HiroOnSurfaceMuted,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }
                    }

                    // Cards are keyed by day.day, the same string compared with highlightDay, so
                    // each day string must appear once in days.
                    itemsIndexed(
                        items = viewModel.days,
                        key = { _, day -> day.day },
                    ) { _, day ->
                        val isFreeDay = day.eventCount == 0
                        // When label is null, the raw day string is used as the heading.
                        DayCard(
                            label = day.label ?: day.day,
                            borderColor = if (isFreeDay) HiroSuccess else HiroAccent,
                            highlighted = highlightDay == day.day,
                        ) {
                            Text(
                                text = if (isFreeDay) "Volný den" else "${day.eventCount} událostí",
                                color = if (isFreeDay) HiroSuccess else HiroOnSurfaceMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Every event in a highlighted day gets the tinted card. Tapping an
                            // event without an id does nothing, and one with an id opens the
                            // editor on the whole event.
                            day.events.forEach { event ->
                                OrganizerEventCard(
                                    event = event,
                                    highlighted = highlightDay == day.day,
                                    onClick = {
                                        event.id?.let { viewModel.openEditEditor(event) }
                                    },
                                )
                            }
                        }
                    }

                    // A zero-height item at the end; the 12 dp spacing before it adds a gap after
                    // the last day card.
                    item {
                        Box(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }

    // The dialog sits outside the refresh box and appears whenever editorDraft is non-null, so
    // closing it depends on the view model clearing the draft.
    viewModel.editorDraft?.let { draft ->
        OrganizerEventEditorDialog(
            draft = draft,
            isSaving = viewModel.isSaving,
            isEdit = !draft.eventId.isNullOrBlank(),
            onDismiss = viewModel::dismissEditor,
            onSave = viewModel::saveEditor,
            onDelete = draft.eventId?.takeIf { it.isNotBlank() }?.let { viewModel::deleteEditorEvent },
            onTitleChange = { v -> viewModel.updateDraft { it.copy(title = v) } },
            onStartsAtChange = { v -> viewModel.updateDraft { it.copy(startsAt = v) } },
            onEndsAtChange = { v -> viewModel.updateDraft { it.copy(endsAt = v) } },
            onStatusChange = { v -> viewModel.updateDraft { it.copy(status = v) } },
            onLocationChange = { v -> viewModel.updateDraft { it.copy(location = v) } },
            onNotesChange = { v -> viewModel.updateDraft { it.copy(notes = v) } },
        )
    }
}

/**
 * Stateless editor dialog: it shows the draft's text fields and reports every change and button
 * press through the callbacks. A null onDelete hides the delete button.
 */
@Composable
private fun OrganizerEventEditorDialog(
    draft: OrganizerEventDraft,
    isSaving: Boolean,
    isEdit: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onDelete: (() -> Unit)?,
    onTitleChange: (String) -> Unit,
    onStartsAtChange: (String) -> Unit,
    onEndsAtChange: (String) -> Unit,
    onStatusChange: (String) -> Unit,
    onLocationChange: (String) -> Unit,
    onNotesChange: (String) -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss even while saving. Only the save and delete
    // buttons are disabled by isSaving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onSave, enabled = !isSaving) {
                Text(
                    when {
                        // The label switches while a save is running, matching the disabled
                        // button.
                        isSaving -> "Ukládám…"
                        else -> "Uložit"
                    },
                )
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Delete is offered only when the caller passed a callback, which the screen does
                // only for drafts with a non-blank eventId.
                if (onDelete != null) {
                    TextButton(
                        onClick = onDelete,
                        enabled = !isSaving,
                        colors = ButtonDefaults.textButtonColors(contentColor = HiroError),
                    ) {
                        Text("Smazat")
                    }
                }
                // Cancel has no isSaving check.
                TextButton(onClick = onDismiss) {
                    Text("Zrušit")
                }
            }
        },
        title = { Text(if (isEdit) "Upravit událost" else "Nová událost") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Title is the only single-line field besides status. Location and notes may wrap.
                OutlinedTextField(
                    value = draft.title,
                    onValueChange = onTitleChange,
                    label = { Text("Název") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The start is edited as raw text; the placeholder shows the expected ISO-8601
                // form with a UTC offset. This field does no parsing or checking.
                OutlinedTextField(
                    value = draft.startsAt,
                    onValueChange = onStartsAtChange,
                    label = { Text("Začátek (ISO)") },
                    placeholder = { Text("2026-07-12T10:00:00Z") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The end field may stay empty, as its label says.
                OutlinedTextField(
                    value = draft.endsAt,
                    onValueChange = onEndsAtChange,
                    label = { Text("Konec (ISO, volitelné)") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Status is free text here, not a fixed choice.
                OutlinedTextField(
                    value = draft.status,
                    onValueChange = onStatusChange,
                    label = { Text("Stav") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = draft.location,
                    onValueChange = onLocationChange,
                    label = { Text("Místo") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Notes have no line limit.
                OutlinedTextField(
                    value = draft.notes,
                    onValueChange = onNotesChange,
                    label = { Text("Poznámky") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/**
 * Clickable event card, also used by the upcoming-day cards above. When highlighted, its
 * background is the accent colour at 12% opacity instead of the surface colour.
 */
@Composable
internal fun OrganizerEventCard(
    event: OrganizerEvent,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (highlighted) {
                HiroAccent.copy(alpha = 0.12f)
            } else {
                HiroSurface
            },
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Long titles are cut to two lines with an ellipsis.
            Text(
                text = event.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The time line appears only when startAt is set; citelnyCas gets both ends, and endAt
            // may be null.
            if (event.startAt != null) {
                Text(
                    text = citelnyCas(event.startAt, event.endAt),
                    style = MaterialTheme.typography.bodySmall,
                    color = HiroOnSurfaceMuted,
                )
            }
            // Location is hidden when null or blank, while calendarName and status below are
            // hidden only when null.
            event.location?.takeIf { it.isNotBlank() }?.let { loc ->
                Text(
                    text = loc,
                    style = MaterialTheme.typography.labelSmall,
                    color = HiroOnSurfaceMuted,
                )
            }
            // The calendar name uses the accent colour, so it stands out from the muted lines.
            event.calendarName?.let { cal ->
                Text(
                    text = cal,
                    style = MaterialTheme.typography.labelSmall,
                    color = HiroAccent,
                )
            }
            // Status is shown as it arrives, with no mapping.
            event.status?.let { status ->
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelSmall,
                    color = HiroOnSurfaceMuted,
                )
            }
        }
    }
}

/** Full-screen message of the first load, before any dashboard exists. */
@Composable
private fun LoadingMessage(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The spinner and text are centred in whatever area the modifier gives, here the whole padded
    // Scaffold body.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(color = HiroAccent)
            Text(text, color = HiroOnSurfaceMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Full-width error text, so long messages wrap across the list width.
 */
@Composable
private fun ErrorMessage(message: String) {
    Text(
        text = message,
        color = HiroError,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Section heading card; the subtitle line is left out when null. */
@Composable
private fun SectionCard(
    title: String,
    subtitle: String?,
) {
    // Plain surface card with no border, unlike DayCard.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = HiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title is always shown.
            Text(title, color = HiroOnBackground, style = MaterialTheme.typography.titleMedium)
            subtitle?.let {
                Text(it, color = HiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One upcoming day: its label above [content], framed in [borderColor]. A highlighted day (from a
 * link) gets a thicker frame.
 */
@Composable
private fun DayCard(
    label: String,
    borderColor: Color,
    highlighted: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The frame is 2 dp when highlighted and 1 dp otherwise, in the colour the caller picks.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = HiroSurface),
        border = BorderStroke(if (highlighted) 2.dp else 1.dp, borderColor),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(label, color = HiroOnBackground, style = MaterialTheme.typography.titleSmall)
            // The content runs inside this Column, so the count line and each event card are
            // spaced 8 dp apart under the label.
            content()
        }
    }
}
