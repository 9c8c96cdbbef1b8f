/*
 * Shows either the list of platform modules or the chosen module's screen, depending on one
 * saveable selection. Tapping a row stores that module. PlatformModuleScreen then takes over the
 * whole area, and its onBack clears the selection to return to the list. The module screen
 * receives the API and the logout callback unchanged.
 */
package cz.pelvimex.ai.ui.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.PlatformModule
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnBackground
import cz.pelvimex.ai.ui.theme.hiroSurface

/**
 * The shell's Platform overlay: every [PlatformModule] as a row, and the chosen one in
 * [PlatformModuleScreen]. Back from a module returns to this list; the shell's own back closes the
 * overlay. A 401 in a module logs out through [onLogout].
 */
@Composable
fun PlatformHubScreen(
    api: MobileApi,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saveable, so a rotation keeps the open module.
    var selected by rememberSaveable { mutableStateOf<PlatformModule?>(null) }
    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val module = selected
    // While a module is selected, this branch replaces the list entirely.
    if (module != null) {
        PlatformModuleScreen(
            api = api,
            module = module,
            onBack = { selected = null },
            onLogout = onLogout,
            modifier = modifier,
        )
        // The early return keeps the list from being composed as well.
        return
    }
    // Shown only when nothing is selected, with a title row followed by one row per module.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading is an ordinary list item, so it scrolls away with the rows.
        item {
            Text(
                "Platforma",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = hiroOnBackground,
            )
        }
        // Rows follow the declaration order of PlatformModule.entries and have no explicit key, so
        // they are keyed by position. Because clickable comes before padding, the padded area
        // inside the rounded background also reacts to a tap.
        items(PlatformModule.entries) { entry ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(hiroSurface, RoundedCornerShape(10.dp))
                    .clickable { selected = entry }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
            ) {
                // Each row shows only the module's title, in the accent colour.
                Text(entry.title, style = MaterialTheme.typography.bodyLarge, color = hiroAccent)
            }
        }
    }
}
