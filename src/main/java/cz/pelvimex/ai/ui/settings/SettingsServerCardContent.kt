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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Server address section of the settings card: edit, save and check the API origin. */
@Composable
internal fun ColumnScope.SettingsServerCardContent(
    apiOrigin: MutableState<String>,
    fieldColors: TextFieldColors,
    sessionStore: SessionStore,
    scope: CoroutineScope,
    statusMessage: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Server",
            style = MaterialTheme.typography.titleSmall,
            color = HiroAccent,
        )
        // Every keystroke updates only apiOrigin. The store changes only when the save
        // button is pressed.
        OutlinedTextField(
            value = apiOrigin.value,
            onValueChange = { apiOrigin.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Adresa serveru") },
            placeholder = { Text("https://…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
            ),
            colors = fieldColors,
        )
        Button(
            onClick = {
                sessionStore.apiOrigin = apiOrigin.value.trim()
                statusMessage.value = "Adresa serveru uložena"
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.15f),
                contentColor = HiroAccent,
            ),
            content = { Text("Uložit adresu") },
        )
        Button(
            onClick = {
                scope.launch {
                    // The check receives the store, not the field text, so unsaved edits are not
                    // passed to it. Each tap launches its own coroutine; when several overlap, the
                    // last to finish sets the status.
                    reportConnectionStatus(sessionStore, statusMessage)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroOnSurfaceMuted.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            ),
            content = { Text("Ověřit spojení (/health nebo root)") },
        )
    }
}
