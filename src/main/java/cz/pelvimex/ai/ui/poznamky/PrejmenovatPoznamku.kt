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
    val vysledek = withContext(Dispatchers.IO) {
        // Rename mode below closes whatever the outcome; a failure is shown after the reload.
        runCatching { api.poznamkaUprav(poznamka.id, novyNazev.value, null) }
    }
    // The edited title follows the new name only when the rename went through and the renamed
    // note is the one open.
    if (vysledek.isSuccess && vybrana.value?.id == poznamka.id) {
        nazev.value = novyNazev.value
    }
    prejmenovava.value = null
    nacti(api, sdileneSeMnou, filtr, seznam, chyba)
    // Set after the reload, whose success would clear it.
    vysledek.onFailure { chyba.value = "Přejmenování selhalo: ${it.message}" }
}
