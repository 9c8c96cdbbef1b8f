package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Pošle text modelu k úpravě; původní text se odloží do syrového diktátu.
private fun upravModelem(
    scope: CoroutineScope,
    pracuje: MutableState<String>,
    api: MobileApi,
    text: MutableState<String>,
    chyba: MutableState<String>,
    syrovyDiktat: MutableState<String>,
    spinavo: MutableState<Boolean>,
    zprava: MutableState<String>,
    druh: String,
    popis: String,
) {
    scope.launch {
        pracuje.value = popis
        // The text is read when the request starts. Anything typed while waiting is replaced on
        // success.
        val v = withContext(Dispatchers.IO) { api.upravText(druh, text.value) }
        // Cleared before either outcome is handled, so the busy label ends on both success and
        // failure.
        pracuje.value = ""
        v.onSuccess { out ->
            // Bez „text" bere model návrh z „navrh".
            val novy = out.optString("text").ifBlank { out.optString("navrh") }
            // Blank output from both keys leaves the text and the dirty flag untouched.
            if (novy.isBlank()) {
                chyba.value = "Model nic nevrátil, text zůstal beze změny."
            } else {
                // Keep the text as it is now before overwriting it, so the raw copy holds the
                // pre-edit text. Swapping these two lines would store the model's output twice.
                syrovyDiktat.value = text.value
                text.value = novy
                spinavo.value = true
                zprava.value = "Hotovo. Původní text je pod „Původní text“."
            }
        }
        v.onFailure { chyba.value = "Úprava se nepovedla: ${it.message}" }
    }
}

// Načte poznámky ze serveru do seznamu.
private fun nactiPoznamky(
    scope: CoroutineScope,
    api: MobileApi,
    poznamky: MutableState<List<Poznamka>>,
    target: MutableState<String>,
    stav: MutableState<String>,
) {
    scope.launch {
        stav.value = "Načítám poznámky…"
        val v = withContext(Dispatchers.IO) { api.audioStav() }
        v.onFailure { stav.value = "Načtení selhalo: ${it.message}" }.onSuccess { out ->
            target.value = out.optString("model", target.value)
            val arr = out.optJSONArray("poznamky")
            // A missing array empties the list rather than keeping the old one.
            poznamky.value = if (arr == null) emptyList() else (0 until arr.length()).map {
                val p = arr.getJSONObject(it)
                Poznamka(
                    p.optLong("id"), p.optString("obsah"), p.optString("created_at"),
                    p.optString("zdroj"), p.optString("potreba", "prejit"),
                    p.optString("odkaz"), p.optString("stazeno")
                )
            }
            // The status is cleared only on success, so a failure message stays visible.
            stav.value = ""
        }
    }
}

// Uloží upravenou poznámku; po úspěchu zavře editaci.
private fun ulozitPoznamku(
    scope: CoroutineScope,
    p: Poznamka,
    api: MobileApi,
    editId: MutableState<Long?>,
    editObsah: MutableState<String>,
    editPotreba: MutableState<String>,
    editOdkaz: MutableState<String>,
    editStahnout: MutableState<String>,
    editAnotace: MutableState<String>,
    stav: MutableState<String>,
) {
    scope.launch {
        val v = withContext(Dispatchers.IO) {
            api.poznamkaUpravit(
                p.id, editObsah.value, editPotreba.value,
                editOdkaz.value, editStahnout.value, editAnotace.value
            )
        }
        // On failure editId stays set, so the editor remains open with the user's edits.
        v.onFailure { stav.value = "Uložení selhalo: ${it.message}" }.onSuccess { editId.value = null }
    }
}

// Položka nabídky přes celou šířku; nebezpečná položka má barvu chyby.
@Composable
private fun NabidkaPolozka(nazev: String, nebezpecna: Boolean = false, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(
            nazev,
            modifier = Modifier.fillMaxWidth(),
            color = if (nebezpecna) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
        )
    }
}

// Dialog s jedním textovým polem; potvrdit jde jen s neprázdnou hodnotou.
@Composable
private fun DialogSJednimPolem(
    titulek: String,
    hodnota: String,
    naZmenu: (String) -> Unit,
    naZavri: () -> Unit,
    naPotvrz: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = naZavri,
        title = { Text(titulek) },
        text = {
            OutlinedTextField(
                value = hodnota, onValueChange = naZmenu, singleLine = true
            )
        },
        confirmButton = { TextButton(onClick = naPotvrz, enabled = hodnota.isNotBlank()) { Text("Uložit") } },
        dismissButton = { TextButton(onClick = naZavri) { Text("Zrušit") } }
    )
}
