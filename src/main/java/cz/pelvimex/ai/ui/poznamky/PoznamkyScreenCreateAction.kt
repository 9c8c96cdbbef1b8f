/*
 * Creates a note on the server with a fixed title, empty text and the current filtr value, and
 * opens it in edit mode. The API call runs on the IO dispatcher. On success it calls nacti with
 * the same shared states, and on failure it writes the message to chyba.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PoznamkyScreenCreateAction(
    private val api: MobileApi,
    private val filtr: MutableState<String>,
    private val vybrana: MutableState<Poznamka?>,
    private val nazev: MutableState<String>,
    private val text: MutableState<String>,
    private val upravy: MutableState<Boolean>,
    private val sdileneSeMnou: MutableState<Boolean>,
    private val seznam: MutableState<List<Poznamka>>,
    private val chyba: MutableState<String>
) {
    suspend operator fun invoke() {
        // runCatching turns any exception from the call into a Result, so invoke itself never
        // throws it.
        val vysledek = withContext(Dispatchers.IO) { runCatching { api.poznamkaVytvor("Nová poznámka", "", filtr.value) } }
        vysledek.onSuccess { odpoved ->
            val novaPoznamka = odpoved.optJSONObject("poznamka")?.naPoznamku()
            // If the response has no "poznamka" object or naPoznamku yields null, no note opens,
            // but nacti still runs.
            novaPoznamka?.let {
                vybrana.value = it
                nazev.value = it.nazev
                text.value = it.text
                upravy.value = true
            }
            nacti(api, sdileneSeMnou, filtr, seznam, chyba)
        }
        vysledek.onFailure { chyba.value = "Nepovedlo se: ${it.message}" }
    }
}
