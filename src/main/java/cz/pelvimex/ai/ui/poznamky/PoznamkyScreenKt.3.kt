package cz.pelvimex.ai.ui.poznamky

import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ukončí diktát na serveru a vrátí text, syrový přepis a poznámku; při chybě jen hlášku v poznámce. */
suspend fun ukonciDiktat(api: MobileApi, sezeni: String): VysledekDiktatu =
    withContext(Dispatchers.IO) {
        // A thrown call or null reply both end here with empty texts.
        val odpoved = runCatching { api.prepisUkonci(sezeni, true) }.getOrNull()
            ?: return@withContext VysledekDiktatu("", "", "Přepis se nepovedlo ukončit.")
        val syrovy = odpoved.optString("syrovy")
        // An empty or whitespace-only text falls back to the raw transcript, so the caller still
        // gets the dictation.
        val text = odpoved.optString("text").ifBlank { syrovy }
        val poznamka = odpoved.optString("poznamka")
        VysledekDiktatu(text, syrovy, poznamka)
    }
