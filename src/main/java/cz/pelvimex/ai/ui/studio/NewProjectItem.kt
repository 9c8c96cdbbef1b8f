package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pole a tlačítko pro založení nového projektu.
 */
internal class NewProjectItem(
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val novyNazev: MutableState<String>,
    private val projekty: MutableState<List<Projekt>>,
    private val vybrany: MutableState<Projekt?>,
    private val hlaska: MutableState<String?>,
    private val chyba: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = novyNazev.value,
                    onValueChange = { novyNazev.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Nový projekt") },
                    singleLine = true,
                )
                Button(
                    onClick = {
                        scope.launch {
                            // Read once up front so the success message still knows a fallback
                            // name was used after the field is cleared.
                            val prazdny = novyNazev.value.isBlank()
                            // A blank field falls back to "Projekt " plus the clock in
                            // milliseconds modulo 100000, so the suffix is 0–99999 (e.g. 123456789
                            // ms gives "Projekt 23456").
                            val nazev = if (prazdny) "Projekt ${System.currentTimeMillis() % 100000}" else novyNazev.value
                            try {
                                api.hollywoodZalozProjekt(nazev)
                                // Cleared only after the create call succeeds; on failure the
                                // typed name stays for another try.
                                novyNazev.value = ""
                                nactiProjekty(api, projekty, vybrany, hlaska, chyba)
                                rekni(
                                    hlaska,
                                    chyba,
                                    if (prazdny) "Projekt založen jako „$nazev“." else "Projekt založen.",
                                )
                            } catch (e: Exception) {
                                // The final true flags this message as an error.
                                rekni(hlaska, chyba, "Nepodařilo se založit: ${e.message}", true)
                            }
                        }
                    },
                ) { Text("Založit") }
            }
        }
    }
}
