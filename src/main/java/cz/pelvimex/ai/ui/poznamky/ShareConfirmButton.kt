/*
 * Renders the share dialog's confirm button: it is disabled while no recipient is selected, and a
 * tap launches the share in the given scope, reporting a message through onHotovo.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ShareConfirmButton(
    scope: CoroutineScope,
    api: MobileApi,
    poznamka: Poznamka,
    onHotovo: (String) -> Unit,
    selectedShareRecipients: MutableState<Set<String>>,
) {
    TextButton(
        enabled = selectedShareRecipients.value.isNotEmpty(),
        onClick = {
            scope.launch {
                // The network call runs on Dispatchers.IO inside shareNoteAndReport, so a UI scope
                // stays unblocked.
                shareNoteAndReport(
                    api = api,
                    poznamka = poznamka,
                    selectedShareRecipients = selectedShareRecipients,
                    onHotovo = onHotovo,
                )
            }
        },
        content = { Text("Sdílet") },
    )
}
