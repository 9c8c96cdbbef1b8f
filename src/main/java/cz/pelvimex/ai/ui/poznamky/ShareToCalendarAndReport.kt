package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareToCalendarAndReport(
    api: MobileApi,
    poznamka: Poznamka,
    selectedShareRecipients: MutableState<Set<String>>,
    onHotovo: (String) -> Unit,
) {
    // Both requests run on the IO dispatcher, one after the other.
    val vysledek = withContext(Dispatchers.IO) {
        shareAndAddToCalendar(api, poznamka, selectedShareRecipients)
    }
    // This runs back on the caller's context once the share and task calls have returned. A
    // failed call or an empty selection reports the failure instead.
    onHotovo(if (vysledek.isSuccess) "Úkol založen." else "Úkol do kalendáře selhal.")
}
