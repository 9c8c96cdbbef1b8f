package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareNoteAndReport(
    api: MobileApi,
    poznamka: Poznamka,
    selectedShareRecipients: MutableState<Set<String>>,
    onHotovo: (String) -> Unit,
) {
    // The network call runs on the IO dispatcher, off the caller's thread.
    val vysledek = withContext(Dispatchers.IO) {
        shareNote(api, poznamka, selectedShareRecipients)
    }
    // This runs after withContext returns, back on the caller's context. The count is the set's
    // size at that moment; a failed share reports the failure instead.
    onHotovo(if (vysledek.isSuccess) "Sdíleno s ${selectedShareRecipients.value.size} lidmi." else "Sdílení se nepovedlo.")
}
