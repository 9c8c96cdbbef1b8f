package cz.pelvimex.ai.ui.studio

import androidx.compose.runtime.MutableState

import cz.pelvimex.ai.data.api.MobileApi

/** Spustí generování vybraného projektu na pozadí. */
suspend fun spustitHollywood(
    api: MobileApi,
    vybrany: MutableState<Projekt?>,
    hlaska: MutableState<String>,
    chyba: MutableState<Boolean>,
    bezi: MutableState<Boolean>,
) {
    // Without a selected project this returns silently and leaves the message unchanged.
    val projekt = vybrany.value ?: return
    try {
        val odpoved = api.hollywoodSpust(projekt.id)
        // optBoolean gives false when "ok" is missing, so such a reply counts as refused.
        if (odpoved.optBoolean("ok")) {
            bezi.value = true
            rekni(hlaska, chyba, "Spuštěno — generuje se na pozadí.")
        } else {
            rekni(hlaska, chyba, odpoved.optString("duvod"), true)
        }
    } catch (e: Exception) {
        rekni(hlaska, chyba, "Nepodařilo se spustit: ${e.message}", true)
    }
}
