/*
 * Shares a note with the chosen recipients; shareNote returns failures as a Result, and sendNote
 * wraps a plain set in fresh state and rethrows them.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

internal suspend fun shareNote(
    api: MobileApi,
    poznamka: Poznamka,
    selectedShareRecipients: MutableState<Set<String>>,
): Result<JSONObject> = runCatching {
    // The selection is read once, when the request is built.
    api.poznamkaSdilej(
        id = poznamka.id,
        sharedWith = selectedShareRecipients.value.toList(),
    )
}

/** Sdílí poznámku vybraným lidem a vrátí odpověď serveru; chyba se vyhodí volajícímu. */
internal suspend fun sendNote(api: MobileApi, poznamka: Poznamka, prijemci: Set<String>): JSONObject =
    shareNote(api, poznamka, mutableStateOf(prijemci)).getOrThrow()
