/*
 * Starts dictation by opening a Czech transcription session on the IO dispatcher and storing its
 * id. It then starts the recorder with two callbacks: one sends audio chunks for transcription,
 * and one writes merged text to the note through the API.
 */
package cz.pelvimex.ai.ui.poznamky

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun zahajDiktat(
    kontext: Context,
    api: MobileApi,
    chyba: MutableState<String>,
    sezeniDiktatu: MutableState<String>,
    text: MutableState<String>,
    vybrana: MutableState<Poznamka?>,
) {
    val sezeni = withContext(Dispatchers.IO) {
        runCatching { api.prepisZacni("cs") }.getOrNull()?.optString("sezeni")
    }
    // A failed request, or a missing or blank session id, ends here with an error, and no recorder
    // is started.
    if (sezeni.isNullOrBlank()) {
        chyba.value = "Diktování se nepodařilo spustit."
        return
    }
    sezeniDiktatu.value = sezeni
    // Přepis se připojuje za text, který poznámka měla při spuštění diktátu.
    val doplnit = text.value
    val aktivniUuid = vybrana.value?.id.orEmpty()
    val spusteno = Diktafon.spust(
        kontext,
        { pcm, cast ->
            runCatching { api.prepisKus(sezeni, pcm, cast) }.getOrNull()
        },
        { dotaz ->
            val slouceno = if (doplnit.isBlank()) dotaz else "$doplnit\n\n$dotaz"
            // A failed note update is reported to the recorder as false.
            runCatching {
                api.poznamkaUprav(aktivniUuid, null, slouceno)
                true
            }.getOrDefault(false)
        },
    )
    if (!spusteno) chyba.value = "Mikrofon se nepodařilo otevřít."
}
