/*
 * Renders a wellness dashboard from WellnessViewModel state: exercises with done-today switches
 * and medication reminders with a taken button, all inside pull-to-refresh. WellnessScreen gets
 * the view model, starts a load on entry, on pull and from the refresh icon. It then picks what to
 * draw from isLoading, dashboard, errorMessage and actionMessage. ExerciseRow and MedicationRow
 * hold no state of their own: they display one item and pass each tap back through a callback to
 * toggleExercise or markMedicationTaken.
 */
package cz.pelvimex.ai.ui.wellness

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.R
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.WellnessExercise
import cz.pelvimex.ai.data.api.WellnessMedicationReminder
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import cz.pelvimex.ai.ui.theme.hiroSurface

// TopAppBar and PullToRefreshBox are experimental Material 3 APIs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WellnessScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory is used only when no WellnessViewModel exists yet for the current
    // ViewModelStoreOwner, so later recompositions reuse that instance even if api or
    // onUnauthorized change.
    val vm = viewModel<WellnessViewModel>(factory = WellnessViewModel.factory(api, onUnauthorized))
    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition,
    // so returning to the screen reloads into the surviving view model.
    LaunchedEffect(Unit) { vm.load() }

    // The indicator shows only while loading when a dashboard already exists, so it never overlaps
    // the full-screen spinner: first load (dashboard null) shows the spinner, later loads show
    // this indicator.
    PullToRefreshBox(
        isRefreshing = vm.isLoading && vm.dashboard != null,
        onRefresh = { vm.load() },
        modifier = modifier.fillMaxSize(),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(onClick = { vm.load() }) {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = hiroBackground,
                    ),
                )
            },
            containerColor = hiroBackground,
        ) { padding ->
            // Full-screen spinner only on the first load; later reloads use the pull-to-refresh indicator.
            if (vm.isLoading && vm.dashboard == null) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = hiroAccent)
                }
            } else {
                // Read once so every item below is built from the same dashboard. When loading
                // ends with dashboard still null (such as a failed first load), the list still
                // renders the message rows, the exercise header and the empty placeholder.
                val dashboard = vm.dashboard
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // LazyColumn requires every key to be unique across the whole list, so these
                    // fixed string keys share one key space with the exercise and reminder ids
                    // used below.
                    vm.errorMessage?.let { msg ->
                        item(key = "err") {
                            Text(msg, color = hiroError)
                        }
                    }
                    vm.actionMessage?.let { msg ->
                        item(key = "ok") {
                            Text(msg, color = hiroSuccess)
                        }
                    }
                    dashboard?.summary?.let { summary ->
                        item(key = "summary") {
                            Text(
                                summary,
                                color = hiroOnSurfaceMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    item(key = "ex-header") {
                        Text(
                            text = stringResource(R.string.wellness_exercises),
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    // A missing dashboard is treated like an empty list, so the empty-state text
                    // appears instead of rows.
                    val exercises = dashboard?.exercises ?: emptyList()
                    if (exercises.isEmpty()) {
                        item(key = "ex-empty") {
                            Text(
                                text = stringResource(R.string.wellness_no_exercises),
                                color = hiroOnSurfaceMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // Keying by id keeps each row's identity when the list changes; the
                        // callback passes the row's id with the new switch value the user chose.
                        items(exercises, key = { it.id }) { ex ->
                            ExerciseRow(ex) { checked ->
                                vm.toggleExercise(ex.id, checked)
                            }
                        }
                    }
                    val meds = dashboard?.medicationReminders ?: emptyList()
                    // Unlike exercises, which always get a header, the whole medication section,
                    // header included, is left out when there are no reminders.
                    if (meds.isNotEmpty()) {
                        item(key = "med-header") {
                            Text(
                                text = stringResource(R.string.wellness_meds),
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                        items(meds, key = { it.id }) { med ->
                            MedicationRow(med) { vm.markMedicationTaken(med.id) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one exercise as a card: title and optional streak on the left, a switch on the right that
 * reports the user's choice through onToggle.
 */
@Composable
private fun ExerciseRow(
    exercise: WellnessExercise,
    onToggle: (Boolean) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all width left over after the Switch, so long titles
            // wrap instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(exercise.title, style = MaterialTheme.typography.bodyLarge)
                // The streak line appears only for values above zero; a streak of 3 renders as
                // "Série 3 dní", and 0 shows nothing.
                if (exercise.streak > 0) {
                    Text(
                        "Série ${exercise.streak} dní",
                        style = MaterialTheme.typography.labelSmall,
                        color = hiroAccent,
                    )
                }
            }
            // The switch is controlled by doneToday alone, so it visibly flips only after the view
            // model updates the dashboard in response to onToggle.
            Switch(checked = exercise.doneToday, onCheckedChange = onToggle)
        }
    }
}

/**
 * Draws one reminder as a card with its title and a button that reports a tap through onTaken.
 */
@Composable
private fun MedicationRow(
    reminder: WellnessMedicationReminder,
    onTaken: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                reminder.title,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The button has no state of its own here; every tap calls onTaken.
            Button(
                onClick = onTaken,
                colors = ButtonDefaults.buttonColors(
                    containerColor = hiroAccent.copy(alpha = 0.2f),
                    contentColor = hiroAccent,
                ),
            ) {
                Text(stringResource(R.string.wellness_taken))
            }
        }
    }
}
