package cz.pelvimex.ai.ui.studio

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi

internal suspend fun studioScreenAddZaber(
    api: MobileApi,
    vybrany: MutableState<Projekt?>,
    hlaska: MutableState<String>,
    chyba: MutableState<Boolean>,
    popisZaberu: MutableState<String>,
    snimku: MutableState<String>,
    presetyVyber: MutableState<Map<String, String>>,
    celkem: MutableState<Int>,
    hotovych: MutableState<Int>,
    bezi: MutableState<Boolean>,
    odhad: MutableState<Int>,
    odhadZCeho: MutableState<String>,
    zabery: MutableState<List<Zaber>>,
) {
    // Both checks run before any network call and report through hlaska and chyba.
    val projekt = vybrany.value
    if (projekt == null) {
        studioScreenRekni(hlaska, chyba, "Nejdřív vyber projekt.", true)
        return
    }
    if (popisZaberu.value.isBlank()) {
        studioScreenRekni(hlaska, chyba, "Napiš, co se má v záběru dít.", true)
        return
    }
    try {
        // A snimku that is not an integer, such as "" or "4.5", falls back to 49.
        api.hollywoodPridejZaber(
            projektId = projekt.id,
            popis = popisZaberu.value,
            dobaSnimku = snimku.value.toIntOrNull() ?: 49,
            presety = presetyVyber.value,
        )
        // Cleared only after the add succeeds, so a failed call keeps the text for another try.
        popisZaberu.value = ""
        studioScreenNactiStav(
            api = api,
            vybrany = vybrany,
            celkem = celkem,
            hotovych = hotovych,
            bezi = bezi,
            odhad = odhad,
            odhadZCeho = odhadZCeho,
            zabery = zabery,
            hlaska = hlaska,
            chyba = chyba,
        )
        studioScreenRekni(hlaska, chyba, "Záběr přidán.")
    } catch (e: Exception) {
        // Any failure from the add or the reload ends up here.
        studioScreenRekni(hlaska, chyba, "Záběr se nepřidal: " + e.message, true)
    }
}
