package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun smazatPoznamku(
    api: MobileApi,
    poznamka: Poznamka,
    vybrana: MutableState<Poznamka?>,
    sdileneSeMnou: MutableState<Boolean>,
    filtr: MutableState<String>,
    seznam: MutableState<List<Poznamka>>,
    chyba: MutableState<String>
) {
    // The selection is cleared only when the delete went through; the list is reloaded either
    // way, and a failure is shown after the reload, whose success would clear it.
    val vysledek = withContext(Dispatchers.IO) {
        runCatching { api.poznamkaSmaz(poznamka.id) }
    }
    if (vysledek.isSuccess && vybrana.value?.id == poznamka.id) vybrana.value = null
    nacti(api, sdileneSeMnou, filtr, seznam, chyba)
    vysledek.onFailure { chyba.value = "Smazání selhalo: ${it.message}" }
}
