package cz.pelvimex.ai.ui.studio

import androidx.compose.runtime.MutableState

import cz.pelvimex.ai.data.api.MobileApi

/** Složí výsledek vybraného projektu a ohlásí jeho rozměry a délku. */
suspend fun slozitHollywood(
    api: MobileApi,
    vybrany: MutableState<Projekt?>,
    hlaska: MutableState<String>,
    chyba: MutableState<Boolean>,
) {
    // Without a selected project nothing is reported, not even the progress message.
    val projekt = vybrany.value ?: return
    // Shown before the request so the wait has feedback; the result or error replaces it.
    rekni(hlaska, chyba, "Skládám…")
    try {
        val odpoved = api.hollywoodSloz(projekt.id)
        if (odpoved.optBoolean("ok")) {
            // A missing "delka_s" prints as NaN and a missing "rozmery" as empty text.
            rekni(hlaska, chyba, "Hotovo: ${odpoved.optString("rozmery")}, ${odpoved.optDouble("delka_s")} s", false)
        } else {
            rekni(hlaska, chyba, odpoved.optString("duvod"), true)
        }
    } catch (e: Exception) {
        rekni(hlaska, chyba, "Složení selhalo: ${e.message}", true)
    }
}
