package cz.pelvimex.ai.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this can only be called inside a Column's content.
 */
@Composable
internal fun ColumnScope.SettingsAppUpdateCardContent(
    scope: CoroutineScope,
    context: Context,
    api: MobileApi,
    store: SessionStore,
    autoAppUpdates: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Aktualizace aplikace",
            style = MaterialTheme.typography.titleSmall,
            color = hiroAccent,
        )
        Text(
            "Verze 0.26.0 (build 50)",
            style = MaterialTheme.typography.labelSmall,
            color = hiroOnSurfaceMuted,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the leftover width, so long labels wrap
            // instead of squeezing the Switch.
            Column(Modifier.weight(1f)) {
                Text("Automatické aktualizace", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Kontrola nové verze ze serveru a stažení APK",
                    style = MaterialTheme.typography.bodySmall,
                    color = hiroOnSurfaceMuted,
                )
            }
            Switch(
                checked = autoAppUpdates.value,
                onCheckedChange = remember(autoAppUpdates, store) {
                    { checked: Boolean ->
                        autoAppUpdates.value = checked
                        // The UI state is set first so the switch flips at once, then the
                        // choice is written to the store.
                        store.autoAppUpdates = checked
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = hiroAccent,
                    checkedTrackColor = hiroAccent.copy(alpha = 0.35f),
                ),
            )
        }
        // The click lambda is remembered by these keys so recomposition reuses it rather
        // than creating a new one. It captures statusMessage from the first composition
        // for the same keys.
        Button(
            onClick = remember(scope, context, api, store) {
                {
                    // Every tap starts its own coroutine in the caller's scope, so the
                    // check runs outside composition and is cancelled with that scope.
                    // Results reach the UI only through statusMessage.
                    scope.launch {
                        runSettingsMainUpdateCheck(context, api, store, statusMessage)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = hiroAccent.copy(alpha = 0.15f),
                contentColor = hiroAccent,
            ),
        ) { Text("Zkontrolovat a nainstalovat během chvíle") }
    }
}
