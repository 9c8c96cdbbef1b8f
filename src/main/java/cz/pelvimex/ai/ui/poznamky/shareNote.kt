package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

internal suspend fun shareNote(
    api: MobileApi,
    poznamka: Poznamka,
    selectedShareRecipients: MutableState<Set<String>>,
): Result<JSONObject> = runCatching {
    // The recipients are read when the call runs. Converting the set to a list keeps duplicate
    // names out of the request.
    api.poznamkaSdilej(
        id = poznamka.id,
        sharedWith = selectedShareRecipients.value.toList(),
    )
}
