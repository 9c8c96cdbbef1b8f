/*
 * Draws the "Zpět" button. With a note selected, it first saves pending edits through uloz when
 * spinavo marks them unsaved, then deselects the note and leaves edit mode. With no note selected,
 * it calls onBack. All of this work reads and writes states shared with the screen's other
 * actions.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PoznamkyScreenSaveButton(
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val onBack: () -> Unit,
    private val vybrana: MutableState<Poznamka?>,
    private val spinavo: MutableState<Boolean>,
    private val pracuje: MutableState<String>,
    private val nazev: MutableState<String>,
    private val text: MutableState<String>,
    private val chyba: MutableState<String>,
    private val sdileneSeMnou: MutableState<Boolean>,
    private val filtr: MutableState<String>,
    private val seznam: MutableState<List<Poznamka>>,
    private val upravy: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(
            // With a note open: save pending changes, then close the note once they are saved;
            // otherwise leave the screen.
            onClick = {
                if (vybrana.value != null) {
                    // The click handler only launches the work on the given scope, so spinavo and
                    // the other states are read when the coroutine runs.
                    scope.launch {
                        if (spinavo.value) {
                            uloz(
                                vybrana,
                                pracuje,
                                api,
                                nazev,
                                text,
                                chyba,
                                spinavo,
                                sdileneSeMnou,
                                filtr,
                                seznam
                            )
                            // uloz leaves spinavo set when the save failed: the note stays open
                            // with its unsaved title and text.
                            if (spinavo.value) return@launch
                        }
                        // Once vybrana is null, the next press of this button calls onBack.
                        vybrana.value = null
                        // Clearing upravy switches the mode label back to "Upravit".
                        upravy.value = false
                    }
                } else onBack()
            },
            content = { Text("Zpět") }
        )
    }
}
