/*
 * Creates a copy of a note on the server off the main thread, then sets a confirmation message and
 * reloads the list through nacti so the copy shows up.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun vytvoritKopii(
    api: MobileApi,
    poznamka: Poznamka,
    zprava: MutableState<String>,
    sdileneSeMnou: MutableState<Boolean>,
    filtr: MutableState<String>,
    seznam: MutableState<List<Poznamka>>,
    chyba: MutableState<String>
) {
    // Nothing is caught here, so a failed call throws out before the message and reload.
    withContext(Dispatchers.IO) {
        vytvoritKopiiNaServeru(api, poznamka)
    }
    zprava.value = "Kopie vytvořena."
    nacti(api, sdileneSeMnou, filtr, seznam, chyba)
}

/** Kopie poznámky na serveru: stejný text ve stejné složce, k názvu „ (kopie)“. */
internal fun vytvoritKopiiNaServeru(api: MobileApi, poznamka: Poznamka): JSONObject =
    api.poznamkaVytvor(poznamka.nazev + " (kopie)", poznamka.text, poznamka.slozka)
