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
    // Failure is discarded: the selection is cleared and the list reloaded even if the delete
    // failed.
    withContext(Dispatchers.IO) {
        runCatching { api.poznamkaSmaz(poznamka.id) }
    }
    if (vybrana.value?.id == poznamka.id) vybrana.value = null
    nacti(api, sdileneSeMnou, filtr, seznam, chyba)
}
