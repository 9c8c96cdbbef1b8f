package cz.pelvimex.ai.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.remember
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the content as a ColumnScope lambda for the caller to place. The caller owns all three
 * MutableStates, and typing only changes them. Nothing is saved until the button is pressed.
 */
@Composable
fun SettingsMainColumnContent(
    fallbackEdgeUrlState: MutableState<String>,
    fieldColors: TextFieldColors,
    fallbackEdgeTokenState: MutableState<String>,
    sessionStore: SessionStore,
    statusMessageState: MutableState<String>,
): @Composable (ColumnScope.() -> Unit) = {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Záložní kamery (edge)",
                        color = hiroAccent,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = "Když serverové kamery přes API nejdou, aplikace zkusí načíst seznam přímo z edge serveru (Mac mini).",
                        color = hiroOnSurfaceMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The Uri keyboard type only changes the on-screen keyboard. This field does
                    // no format check on the URL.
                    OutlinedTextField(
                        value = fallbackEdgeUrlState.value,
                        onValueChange = { fallbackEdgeUrlState.value = it },
                        label = { Text("Edge URL", style = MaterialTheme.typography.labelSmall) },
                        placeholder = { Text("http://203.0.113.10:8787", style = MaterialTheme.typography.labelSmall) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        colors = fieldColors,
                    )
                    OutlinedTextField(
                        value = fallbackEdgeTokenState.value,
                        onValueChange = { fallbackEdgeTokenState.value = it },
                        label = { Text("Edge token (X-Hiro-Edge-Token)", style = MaterialTheme.typography.labelSmall) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = fieldColors,
                    )
                    // Both values are trimmed before saving. A blank URL is still passed on as an
                    // empty string, while a blank token becomes null. The edited fields keep their
                    // untrimmed text. The status message is set only after both calls return.
                    Button(
                        onClick = {
                            sessionStore.fallbackEdgeUrl = fallbackEdgeUrlState.value.trim()
                            val t = fallbackEdgeTokenState.value.trim()
                            // A blank token clears the stored one
                            sessionStore.fallbackEdgeToken = t.ifBlank { null }
                            statusMessageState.value = "Záložní edge server uložen"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = hiroAccent.copy(alpha = 0.15f),
                            contentColor = hiroAccent,
                        ),
                    ) {
                        Text("Uložit záložní edge server", fontSize = 14.sp)
                    }
                }
            }

/**
 * The ColumnScope receiver means this can only be called inside a Column's content.
 */
@Composable
internal fun ColumnScope.SettingsMainColumnContent(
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
