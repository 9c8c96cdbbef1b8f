package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Čtení a zápis stavů obrazovky poznámek.
private fun PoznamkaskreensKt_readNotes(
    state: MutableState<List<Poznamka>>,
): List<Poznamka> = state.value

internal fun PoznamkaskreensKt_readFolders(
    state: MutableState<List<Slozka>>,
): List<Slozka> = state.value

internal fun PoznamkaskreensKt_readFilter(state: MutableState<String>): String = state.value

internal fun PoznamkaskreensKt_readSharedWithMe(state: MutableState<Boolean>): Boolean = state.value

internal fun PoznamkaskreensKt_writeSharedWithMe(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun PoznamkaskreensKt_readSelectedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

internal fun PoznamkaskreensKt_readNoteTitle(state: MutableState<String>): String = state.value

internal fun PoznamkaskreensKt_readNoteText(state: MutableState<String>): String = state.value

internal fun PoznamkaskreensKt_readEditorOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun PoznamkaskreensKt_writeEditorOpen(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun PoznamkaskreensKt_readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun PoznamkaskreensKt_writeBusy(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

private fun PoznamkaskreensKt_readDraftTitle(state: MutableState<String>): String = state.value

private fun PoznamkaskreensKt_readDraftText(state: MutableState<String>): String = state.value

private fun PoznamkaskreensKt_readDraftFolder(state: MutableState<String>): String = state.value

private fun PoznamkaskreensKt_readEditedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun PoznamkaskreensKt_readOpenedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun PoznamkaskreensKt_readDeletedNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun PoznamkaskreensKt_readPendingNote(state: MutableState<Poznamka?>): Poznamka? =
        state.value

private fun PoznamkaskreensKt_readConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun PoznamkaskreensKt_writeConfirmOpen(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun PoznamkaskreensKt_readFolderName(state: MutableState<String>): String = state.value

internal fun PoznamkaskreensKt_readMenuFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun PoznamkaskreensKt_writeMenuFlag(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun PoznamkaskreensKt_readSortKey(state: MutableState<String>): String = state.value

internal fun PoznamkaskreensKt_readLabel(state: MutableState<String>): String = state.value

internal fun PoznamkaskreensKt_readCount(state: MutableIntState): Int = state.intValue

internal fun PoznamkaskreensKt_readPath(state: MutableState<String>): String = state.value

private fun PoznamkaskreensKt_readCheckedFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun PoznamkaskreensKt_writeCheckedFlag(state: MutableState<Boolean>, `value`: Boolean) {
    state.value = `value`
}

internal fun PoznamkaskreensKt_readChosen(state: MutableState<String>): String = state.value

internal suspend fun nactiSlozky(api: MobileApi, slozkyStav: MutableState<List<Slozka>>) {
    // There is no failure branch here, so a failed call leaves the folder state as it was and
    // shows no status.
    val vysl = withContext(Dispatchers.IO) { runCatching { api.poznamkySlozky() } }
    vysl.onSuccess { json ->
        val pole = json.optJSONArray("slozky")
        val seznam = mutableListOf<Slozka>()
        var i = 0
        // A missing "slozky" array counts as length 0, so an empty list is written and replaces
        // the previous folders.
        while (i < (pole?.length() ?: 0)) {
            val obj = pole?.optJSONObject(i)
            // optString yields an empty string for a missing key, so such a folder is still added.
            // Entries that are not objects are skipped.
            val s = if (obj != null) Slozka(obj.optString("id"), obj.optString("nazev"), obj.optString("rodic")) else null
            if (s != null) seznam.add(s)
            i++
        }
        PoznamkaskreensKt_writeFolders(slozkyStav, seznam)
    }
}

internal suspend fun nacti(api: MobileApi, sdileneStav: MutableState<Boolean>, slozkaStav: MutableState<String>, poznamkyStav: MutableState<List<Poznamka>>, status: MutableState<String>) {
    val vysl = withContext(Dispatchers.IO) {
        runCatching {
            // Spouští se mimo hlavní vlákno: buď poznámky sdílené se mnou, nebo seznam podle filtru.
            if (PoznamkaskreensKt_readSharedWithMe(sdileneStav)) api.poznamkySdileneSeMnou() else api.poznamkySeznam(PoznamkaskreensKt_readFilter(slozkaStav)) }
    }
    vysl.onSuccess { json ->
        val pole = json.optJSONArray("poznamky")
        val seznam = mutableListOf<Poznamka>()
        var i = 0
        // Entries that are not objects or that yield no note are dropped, so the list can be
        // shorter than the array.
        while (i < (pole?.length() ?: 0)) {
            val obj = pole?.optJSONObject(i)
            val p = if (obj != null) obj.naPoznamku() else null
            if (p != null) seznam.add(p)
            i++
        }
        PoznamkaskreensKt_writeNotes(poznamkyStav, seznam)
        // A successful load clears any earlier status text.
        PoznamkaskreensKt_writeStatus(status, "")
    }.onFailure { PoznamkaskreensKt_writeStatus(status, "Seznam se nenačetl: ${it.message}") }
}

internal suspend fun uloz(vybranaStav: MutableState<Poznamka?>, zprava: MutableState<String>, api: MobileApi, stit: MutableState<String>, ttext: MutableState<String>, status: MutableState<String>, editorOtevreny: MutableState<Boolean>, sdileneStav: MutableState<Boolean>, slozkaStav: MutableState<String>, poznamkyStav: MutableState<List<Poznamka>>) {
    // With no note selected, nothing is saved, no message is shown and the list is not reloaded.
    val p = PoznamkaskreensKt_readSelectedNote(vybranaStav) ?: return
    PoznamkaskreensKt_writeMessage(zprava, "Ukládám…")
    val vysl = withContext(Dispatchers.IO) {
        // Title and text are read at the moment of the call, so edits made while switching to the
        // IO dispatcher are included.
        runCatching { api.poznamkaUprav(p.id, PoznamkaskreensKt_readNoteTitle(stit), PoznamkaskreensKt_readNoteText(ttext)) }
    }
    vysl.onFailure { PoznamkaskreensKt_writeStatus(status, "Uložení selhalo: ${it.message}") }
    // The editor closes only after a successful save. On failure it stays open with the typed
    // title and text.
    if (vysl.isSuccess) PoznamkaskreensKt_writeEditorOpen(editorOtevreny, false)
    // The "Ukládám…" message is cleared whatever the outcome.
    PoznamkaskreensKt_writeMessage(zprava, "")
    // The reload runs after both outcomes. A successful reload writes an empty status, which
    // overwrites the save-failure text.
    nacti(api, sdileneStav, slozkaStav, poznamkyStav, status)
}
