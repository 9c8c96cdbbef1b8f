/*
 * Runs once recording should end: the busy message shows while the session is closed, then the
 * session id and flags are cleared before the raw text, message and transcript are applied.
 */
package cz.pelvimex.ai.ui.poznamky

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi

/**
 * Zastaví nahrávání, ukončí sezení přepisu a připojí hotový přepis k textu poznámky.
 */
internal suspend fun dokonciDiktat(
    kontext: Context,
    api: MobileApi,
    pracuje: MutableState<String>,
    sezeniDiktatu: MutableState<String>,
    diktuje: MutableState<Boolean>,
    syrovyDiktat: MutableState<String>,
    zprava: MutableState<String>,
    text: MutableState<String>,
    spinavo: MutableState<Boolean>,
) {
    pracuje.value = "Dokončuji přepis…"
    Diktafon.zastav(kontext)
    val doklad = ukonciDiktat(api, sezeniDiktatu.value)
    sezeniDiktatu.value = ""
    diktuje.value = false
    pracuje.value = ""
    syrovyDiktat.value = doklad.syrovy
    if (doklad.poznamka.isNotBlank()) zprava.value = doklad.poznamka
    // Only a non-blank transcript changes the text and sets spinavo; text "A" plus "B" gives
    // "A\n\nB", and a blank text just becomes "B".
    if (doklad.text.isNotBlank()) {
        text.value = if (text.value.isBlank()) doklad.text
            else "${text.value}\n\n${doklad.text}"
        spinavo.value = true
    }
}
