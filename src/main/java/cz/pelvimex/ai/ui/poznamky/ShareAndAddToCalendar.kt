package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

// Shares the note, then creates a calendar task assigned to the first selected recipient.
internal suspend fun shareAndAddToCalendar(
    api: MobileApi,
    poznamka: Poznamka,
    selectedShareRecipients: MutableState<Set<String>>,
): Result<JSONObject> = runCatching {
    // The share goes first. If it throws, no calendar task is created.
    api.poznamkaSdilej(
        id = poznamka.id,
        sharedWith = selectedShareRecipients.value.toList(),
    )
    // first() throws on an empty set. runCatching turns that into a failure, but only after the
    // share has already gone out.
    api.poznamkaDoKalendare(
        id = poznamka.id,
        title = "",
        assignedTo = selectedShareRecipients.value.first(),
    )
}

/**
 * Úkol z poznámky do kalendáře každému vybranému člověku. Vrátí odpověď na poslední z nich
 * ({ok, odeslano}), nebo null, když nikdo vybraný není.
 */
internal fun sendKalendar(api: MobileApi, poznamka: Poznamka, prijemci: Set<String>): JSONObject? {
    var posledni: JSONObject? = null
    for (komu in prijemci) {
        // A failing call throws, so no later recipient gets the task either.
        posledni = api.poznamkaDoKalendare(poznamka.id, poznamka.nazev, komu)
    }
    return posledni
}
