/*
 * Builds the body of the settings card where the user sets a fallback edge server URL and access
 * token. Both text fields edit caller-owned MutableState values, so typing persists nothing. Only
 * the save button copies the trimmed values into SessionStore and then reports success through the
 * shared status state.
 */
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

/**
 * Returns a ColumnScope lambda instead of emitting UI, so the caller chooses the container that
 * runs it; the states are read and written only inside that lambda.
 */
@Composable
fun settingsFallbackEdgeCardContent(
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
        // Edits go straight into fallbackEdgeUrlState untrimmed, so surrounding spaces stay
        // visible while typing and are only stripped on save; the URI keyboard type affects input
        // only, not validation.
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
        // The label shows the header name the token belongs with; like the URL, the value is kept
        // as typed until the button trims it.
        OutlinedTextField(
            value = fallbackEdgeTokenState.value,
            onValueChange = { fallbackEdgeTokenState.value = it },
            label = { Text("Edge token (X-Hiro-Edge-Token)", style = MaterialTheme.typography.labelSmall) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
        )
        // Unlike the token, a blank URL is not turned into null: an input of "  " is saved as "",
        // while a token of "  " becomes null; the status message is set only after both writes.
        Button(
            onClick = {
                sessionStore.fallbackEdgeUrl = fallbackEdgeUrlState.value.trim()
                val token = fallbackEdgeTokenState.value.trim()
                // A blank token clears the stored one
                sessionStore.fallbackEdgeToken = token.ifBlank { null }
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
