/*
 * Helpers for the notes screen: one-line read and write accessors over caller-owned Compose state
 * holders, suspend loaders and a save routine that call MobileApi on the IO dispatcher, a launcher
 * that sends text to a model for rewriting, two small composables and a dictation finisher. Each
 * network call is wrapped in runCatching, so exceptions come back as a Result rather than
 * escaping. The JSON is parsed back on the caller's context and written into the shared states.
 * uloz must run in a coroutine and always ends by calling nacti, so the list is reloaded after
 * every save attempt.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Čtení a zápis stavů obrazovky poznámek.
private fun readNotes(
    state: MutableState<List<Poznamka>>,
): List<Poznamka> = state.value

internal fun readFolders(
    state: MutableState<List<Slozka>>,
): List<Slozka> = state.value

internal fun writeNotes(state: MutableState<List<Poznamka>>, `value`: List<Poznamka>) {
    state.value = `value`
}

internal fun writeFolders(state: MutableState<List<Slozka>>, `value`: List<Slozka>) {
    state.value = `value`
}

internal fun writeStatus(state: MutableState<String>, `value`: String) {
    state.value = `value`
}

internal fun writeMessage(state: MutableState<String>, `value`: String) {
    state.value = `value`
}

internal fun readFilter(state: MutableState<String>): String = state.value

internal fun readSharedWithMe(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSharedWithMe(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun readSelectedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

internal fun readNoteTitle(state: MutableState<String>): String = state.value

internal fun readNoteText(state: MutableState<String>): String = state.value

internal fun readEditorOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeEditorOpen(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBusy(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

private fun readDraftTitle(state: MutableState<String>): String = state.value

private fun readDraftText(state: MutableState<String>): String = state.value

private fun readDraftFolder(state: MutableState<String>): String = state.value

private fun readEditedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun readOpenedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun readDeletedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun readPendingNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun readConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeConfirmOpen(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun readFolderName(state: MutableState<String>): String = state.value

internal fun readMenuFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeMenuFlag(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun readSortKey(state: MutableState<String>): String = state.value

internal fun readLabel(state: MutableState<String>): String = state.value

/**
 * Reads intValue directly, so the count is never boxed the way a MutableState<Int> would be.
 */
internal fun readCount(state: MutableIntState): Int = state.intValue

internal fun readPath(state: MutableState<String>): String = state.value

private fun readCheckedFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeCheckedFlag(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun readChosen(state: MutableState<String>): String = state.value

/**
 * On failure nothing is written, so the previous folder list stays in place. If the response has
 * no "slozky" array, pole is null, the loop runs zero times and an empty list replaces the
 * folders.
 */
internal suspend fun nactiSlozky(api: MobileApi, slozkyStav: MutableState<List<Slozka>>) {
    val vysl = withContext(Dispatchers.IO) { runCatching { api.poznamkySlozky() } }
    vysl.onSuccess { json ->
        val pole = json.optJSONArray("slozky")
        val seznam = mutableListOf<Slozka>()
        var i = 0
        // A null array counts as length 0. The bound is re-read on every pass, but the array does
        // not change inside the loop.
        while (i < (pole?.length() ?: 0)) {
            val slozkaJson = pole?.optJSONObject(i)
            // Entries that are not JSON objects are skipped, so [folder, 5, folder] yields two
            // folders. Missing keys become empty strings through optString.
            val s = if (slozkaJson != null) Slozka(slozkaJson.optString("id"), slozkaJson.optString("nazev"), slozkaJson.optString("rodic")) else null
            if (s != null) seznam.add(s)
            i++
        }
        writeFolders(slozkyStav, seznam)
    }
}

/**
 * The sharedWithMe flag picks the endpoint; the folder filter is used only for the plain list. On
 * success the whole list is replaced and the status is cleared. On failure the old list stays and
 * the status gets the error text.
 */
internal suspend fun nacti(api: MobileApi, sdileneStav: MutableState<Boolean>, slozkaStav: MutableState<String>, poznamkyStav: MutableState<List<Poznamka>>, status: MutableState<String>) {
    val vysl = withContext(Dispatchers.IO) {
        runCatching {
            // Spouští se mimo hlavní vlákno: buď poznámky sdílené se mnou, nebo seznam podle filtru.
            if (readSharedWithMe(sdileneStav)) api.poznamkySdileneSeMnou() else api.poznamkySeznam(readFilter(slozkaStav)) }
    }
    vysl.onSuccess { json ->
        val pole = json.optJSONArray("poznamky")
        val seznam = mutableListOf<Poznamka>()
        var i = 0
        while (i < (pole?.length() ?: 0)) {
            val poznamkaJson = pole?.optJSONObject(i)
            // As with folders, array entries that are not objects are dropped before conversion.
            val p = if (poznamkaJson != null) poznamkaJson.naPoznamku() else null
            if (p != null) seznam.add(p)
            i++
        }
        writeNotes(poznamkyStav, seznam)
        // Clearing the status here also removes any error text left from an earlier load.
        writeStatus(status, "")
    }.onFailure { writeStatus(status, "Seznam se nenačetl: ${it.message}") }
}

/**
 * With no selected note it returns at once, without showing a message or reloading.
 */
internal suspend fun uloz(vybranaStav: MutableState<Poznamka?>, zprava: MutableState<String>, api: MobileApi, nazevStav: MutableState<String>, textStav: MutableState<String>, status: MutableState<String>, editorOtevreny: MutableState<Boolean>, sdileneStav: MutableState<Boolean>, slozkaStav: MutableState<String>, poznamkyStav: MutableState<List<Poznamka>>) {
    val p = readSelectedNote(vybranaStav) ?: return
    // This progress text is cleared at the end whether the save succeeds or fails.
    writeMessage(zprava, "Ukládám…")
    val vysl = withContext(Dispatchers.IO) {
        // Title and text are read at the moment of the request, so edits typed before this point
        // are included.
        runCatching { api.poznamkaUprav(p.id, readNoteTitle(nazevStav), readNoteText(textStav)) }
    }
    vysl.onFailure { writeStatus(status, "Uložení selhalo: ${it.message}") }
    // On failure the editor stays open, so the user's unsaved title and text remain available for
    // another try.
    if (vysl.isSuccess) writeEditorOpen(editorOtevreny, false)
    writeMessage(zprava, "")
    // The reload runs after both outcomes and is awaited, because nacti suspends.
    nacti(api, sdileneStav, slozkaStav, poznamkyStav, status)
}

// Pošle text modelu k úpravě; původní text se odloží do syrového diktátu.
internal fun upravModelem(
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
    // It returns immediately; the work runs in the given scope. While the request runs, pracuje
    // holds popis as a busy label, and it is reset to an empty string before the result is
    // handled.
    scope.launch {
        pracuje.value = popis
        // v is a Result carrying the response JSON; the rewrite kind druh and the current text
        // state are passed through.
        val v = withContext(Dispatchers.IO) { upravText(api, druh, text) }
        pracuje.value = ""
        v.onSuccess { out ->
            // Bez „text" bere model návrh z „navrh".
            val novy = out.optString("text").ifBlank { out.optString("navrh") }
            // A blank answer from both keys leaves the text and the raw-dictation state untouched
            // and sets only the error message.
            if (novy.isBlank()) {
                chyba.value = "Model nic nevrátil, text zůstal beze změny."
            } else {
                // The old text must be copied before it is overwritten, otherwise the original
                // would be lost. spinavo marks the text as changed.
                syrovyDiktat.value = text.value
                text.value = novy
                spinavo.value = true
                zprava.value = "Hotovo. Původní text je pod „Syrový diktát“."
            }
        }
        v.onFailure { chyba.value = "Úprava se nepovedla: ${it.message}" }
    }
}

// Položka nabídky přes celou šířku; nebezpečná položka má barvu chyby.
@Composable
internal fun NabidkaPolozka(nazev: String, nebezpecna: Boolean = false, onClick: () -> Unit) {
    // Both the button and the label fill the width, so the whole row is clickable and the text
    // starts at the left edge.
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
internal fun DialogSJednimPolem(
    titulek: String,
    hodnota: String,
    naZmenu: (String) -> Unit,
    naZavri: () -> Unit,
    naPotvrz: () -> Unit,
) {
    // The caller owns hodnota, so naZmenu must write the new value back or the field will not
    // change. A tap outside and the cancel button both call naZavri. A value of only spaces keeps
    // the confirm button disabled.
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

/** Ukončí diktát na serveru a vrátí text, syrový přepis a poznámku; při chybě jen hlášku v poznámce. */
suspend fun ukonciDiktat(api: MobileApi, sezeni: String): VysledekDiktatu =
    withContext(Dispatchers.IO) {
        // Any exception or null response ends in the fallback result: empty text, empty raw
        // transcript and the error message in the note slot.
        val odpoved = runCatching { api.prepisUkonci(sezeni, true) }.getOrNull()
            ?: return@withContext VysledekDiktatu("", "", "Přepis se nepovedlo ukončit.")
        val syrovy = odpoved.optString("syrovy")
        // When "text" is blank, the raw transcript is used instead. For example, text "" with
        // syrovy "ahoj" gives text "ahoj".
        val text = odpoved.optString("text").ifBlank { syrovy }
        val poznamka = odpoved.optString("poznamka")
        VysledekDiktatu(text, syrovy, poznamka)
    }
