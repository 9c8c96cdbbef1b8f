/*
 * Private suspend wrapper that forwards every note, filter and UI state holder unchanged, in the
 * same order, to uloz and adds no logic of its own.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi

private suspend fun ulozPoznamku(
    vybrana: MutableState<Poznamka?>,
    pracuje: MutableState<String>,
    api: MobileApi,
    nazev: MutableState<String>,
    text: MutableState<String>,
    chyba: MutableState<String>,
    spinavo: MutableState<Boolean>,
    sdileneSeMnou: MutableState<Boolean>,
    filtr: MutableState<String>,
    seznam: MutableState<List<Poznamka>>,
) {
    uloz(vybrana, pracuje, api, nazev, text, chyba, spinavo, sdileneSeMnou, filtr, seznam)
}
