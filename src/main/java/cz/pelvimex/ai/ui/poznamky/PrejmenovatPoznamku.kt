package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prejmenovatPoznamku(
    api: MobileApi,
    poznamka: Poznamka,
    novyNazev: MutableState<String>,
    vybrana: MutableState<Poznamka?>,
    nazev: MutableState<String>,
    prejmenovava: MutableState<Poznamka?>,
    sdileneSeMnou: MutableState<Boolean>,
    filtr: MutableState<String>,
    seznam: MutableState<List<Poznamka>>,
    chyba: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        // Failure is discarded, so rename mode below still closes.
        runCatching { api.poznamkaUprav(poznamka.id, novyNazev.value, null) }
    }
    // The edited title follows the new name only when the renamed note is the one open.
    if (vybrana.value?.id == poznamka.id) {
        nazev.value = novyNazev.value
    }
    prejmenovava.value = null
    nacti(api, sdileneSeMnou, filtr, seznam, chyba)
}
