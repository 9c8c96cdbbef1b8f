/*
 * Provides the Notes screen in Compose: a folder-filtered note list that switches to a single-note
 * editor when a note is opened. It also has helpers that turn folder parent links into a
 * breadcrumb path or a depth-ordered flat tree, and one that maps a JSON object to a Poznamka. All
 * screen state lives in remembered MutableState values inside PoznamkyScreen, and vybrana being
 * null selects list mode. The save, rename, move, duplicate, delete and new-folder actions pass
 * their MobileApi call through zrcadlitZapis and then reload the notes or folders. Dictation state
 * is mirrored from the shared Diktafon flow, and the share dialog reports its outcome back as a
 * message string.
 */
package cz.pelvimex.ai.ui.poznamky

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cesta od kořene k dané složce (nejvýše 12 úrovní). */
fun cestaKeSlozce(slozky: List<Slozka>, id: String): List<Slozka> {
    // Walks from the given folder up through rodic links, inserting each folder at index 0 so the
    // result reads root first. Example: C has rodic B, B has rodic A, and A has rodic "";
    // cestaKeSlozce(list, C.id) gives [A, B, C]. A blank id returns an empty list, an id missing
    // from slozky ends the walk early, and n caps the walk at 12 folders so a parent cycle cannot
    // loop forever.
    val v = mutableListOf<Slozka>(); var aktualni = id; var n = 0
    while (aktualni.isNotBlank() && n < 12) {
        val s = slozky.firstOrNull { it.id == aktualni } ?: break
        v.add(0, s); aktualni = s.rodic; n++
    }
    return v
}

/** Strom (vnořené složky) rozložený do plochého pořadí s informací o hloubce:
 *  každá složka s dětmi je hned u rodiče, s odsazením dle úrovně.
 *  Pojistka proti cyklům držená přímo ve funkci (max. hloubka). */
fun serad(slozky: List<Slozka>, rodic: String = ""): List<Pair<Slozka, Int>> {
    val v = mutableListOf<Pair<Slozka, Int>>()
    fun projdi(rod: String, hloubka: Int) {
        // Depths 0 through 8 are emitted and anything deeper is cut off, which bounds recursion
        // even if rodic links form a cycle.
        if (hloubka > 8) return
        // Each call rescans the whole list for direct children, keeping input order among
        // siblings, and every folder is emitted just before its subtree. For example, A at the
        // root with child B gives [(A,0),(B,1)]. Folders whose rodic matches no reached id never
        // appear.
        for (s in slozky.filter { it.rodic == rod }) {
            v.add(s to hloubka)
            projdi(s.id, hloubka + 1)
        }
    }
    projdi(rodic, 0)
    return v
}

/**
 * optString gives an empty string for absent keys, so no field is null and only the title gets a
 * fallback. For example, {"id":"7"} becomes a note titled "Bez názvu" with empty text, date and
 * folder.
 */
fun JSONObject.naPoznamku() = Poznamka(
    id = optString("id"),
    nazev = optString("nazev").ifBlank { "Bez názvu" },
    text = optString("text"),
    upraveno = optString("upraveno"),
    slozka = optString("slozka"),
)

/**
 * Obrazovka Poznámky: seznam se složkami, editor s diktováním a úpravami modelem.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun PoznamkyScreen(api: MobileApi, onBack: () -> Unit) {
    // This scope is cancelled when the screen leaves composition, which also ends any save, reload
    // or dialog write still pending.
    val scope = rememberCoroutineScope()
    val kontext = LocalContext.current

    // slozky holds every folder as one flat list; the chip row and the move dialog derive their
    // views from it.
    val slozky = remember { mutableStateOf<List<Slozka>>(emptyList()) }
    val seznam = remember { mutableStateOf<List<Poznamka>>(emptyList()) }
    // filtr is the id of the folder being viewed. An empty string means the top level, whose
    // subfolders are those with rodic equal to "".
    val filtr = remember { mutableStateOf("") }
    val sdileneSeMnou = remember { mutableStateOf(false) } // scope poznámek: moje / sdílené se mnou

    // stav editoru
    val chyba = remember { mutableStateOf("") }
    // vybrana sets the mode of the whole screen: null shows the list, and a note shows the editor.
    // nazev and text are editable copies of that note's fields, so changes stay local until saved.
    val vybrana = remember { mutableStateOf<Poznamka?>(null) }
    val nazev = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val spinavo = remember { mutableStateOf(false) } // rozepsáno, ještě neuloženo
    val upravy = remember { mutableStateOf(false) } // false = jen čtení (výchozí po otevření)
    // zprava is an informational banner. pracuje is a progress label and also a busy flag, since
    // save and the model actions are enabled only while it is blank.
    val zprava = remember { mutableStateOf("") }
    val pracuje = remember { mutableStateOf("") }

    // dialogy
    val novaSlozka = remember { mutableStateOf(false) }
    // novyNazev is shared by the rename and new-folder dialogs; each opener resets it, to the note
    // title or to empty, before showing its dialog.
    val novyNazev = remember { mutableStateOf("") }
    // Each of these holds the note a dialog is open for; null means that dialog is hidden.
    val prejmenovava = remember { mutableStateOf<Poznamka?>(null) }
    val presouva = remember { mutableStateOf<Poznamka?>(null) }
    val sdili = remember { mutableStateOf<Poznamka?>(null) }
    val nabidka = remember { mutableStateOf<Poznamka?>(null) }

    // diktování živě — stav Diktafonu
    val hotoveZive = remember { mutableStateOf("") }
    val rozpracovane = remember { mutableStateOf("") }
    val vterin = remember { mutableIntStateOf(0) }
    val diktuje = remember { mutableStateOf(false) }
    // syrovyDiktat feeds the Syrový diktát dialog, and sezeniDiktatu is passed as a MutableState
    // to zahajDiktat and dokonciDiktat.
    val syrovyDiktat = remember { mutableStateOf("") }
    val sezeniDiktatu = remember { mutableStateOf("") }
    val ukazujeDiktat = remember { mutableStateOf(false) }
    val posuvZiveho = rememberScrollState()
    // stav diktafonu sleduj vždy (i v seznamu), nejen v editoru
    val stavDiktatu by Diktafon.stav.collectAsState()
    // Keyed on the collected value, this effect reruns on every new Diktafon state and copies it
    // into local state, so diktuje stays current even while the list is shown.
    LaunchedEffect(stavDiktatu) {
        hotoveZive.value = stavDiktatu.hotove
        rozpracovane.value = stavDiktatu.rozpracovane
        vterin.intValue = stavDiktatu.vterin
        diktuje.value = stavDiktatu.bezi
    }
    // živý náhled diktátu posuň na konec
    LaunchedEffect(hotoveZive.value, rozpracovane.value) { posuvZiveho.animateScrollTo(posuvZiveho.maxValue) }
    // Only a denial is handled; after a grant nothing starts on its own, so the user taps Diktovat
    // again.
    val povoleniMikrofonu = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) chyba.value = "Bez mikrofonu diktovat nejde."
    }

    // Folders load once per entry into composition. Notes reload whenever the folder filter or the
    // shared toggle changes, and both state objects are passed in to be filled.
    LaunchedEffect(Unit) { nactiSlozky(api, slozky) }
    LaunchedEffect(filtr.value, sdileneSeMnou.value) { nacti(api, sdileneSeMnou, filtr, seznam, chyba) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (vybrana.value == null) "Poznámky" else nazev.value, maxLines = 1)
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (vybrana.value == null) onBack()
                        else {
                            // Leaving the editor clears the selection, returns to read mode and
                            // reloads the list. nazev and text keep the last note's values until
                            // another note is opened.
                            vybrana.value = null; upravy.value = false
                            scope.launch { nacti(api, sdileneSeMnou, filtr, seznam, chyba) }
                        }
                    }) { Text("←", style = MaterialTheme.typography.titleMedium) }
                },
                actions = {
                    if (vybrana.value == null) {
                        // A new note lands in the folder being viewed and opens in edit mode.
                        TextButton(onClick = {
                            scope.launch { PoznamkyScreenCreateAction(api, filtr, vybrana, nazev, text, upravy, sdileneSeMnou, seznam, chyba)() }
                        }) { Text("+ Nová") }
                        // The field is cleared before the new-folder dialog opens, since the
                        // rename dialog may have left a title in it.
                        IconButton(onClick = { novyNazev.value = ""; novaSlozka.value = true }) { Text("📁") }
                    } else {
                        // Switches between the edit fields and the Markdown view of the same nazev
                        // and text; it does not save.
                        TextButton({ upravy.value = !upravy.value }) { Text(if (upravy.value) "Hotovo" else "Upravit") }
                    }
                },
            )
        },
    ) { vnitrek ->
        Column(Modifier.padding(vnitrek).fillMaxSize().padding(horizontal = 12.dp)) {
            // jemné bannery
            if (chyba.value.isNotBlank()) Text(chyba.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 6.dp))
            if (zprava.value.isNotBlank()) Text(zprava.value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 4.dp))
            // Any non-blank pracuje shows a spinner with that label, e.g. "Ukládám…" while saving.
            if (pracuje.value.isNotBlank()) Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Text("  ${pracuje.value}", style = MaterialTheme.typography.bodySmall)
            }

            if (vybrana.value == null) {
                // cesta ke složce, její podsložky a přepínač sdílených
                LazyRow(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Vše is highlighted only when no folder is chosen and the shared toggle is
                    // off. Tapping it resets both, which also retriggers the notes reload effect.
                    item { FilterChip(selected = filtr.value.isEmpty() && !sdileneSeMnou.value, onClick = { filtr.value = ""; sdileneSeMnou.value = false }, label = { Text("Vše") }) }
                    // Breadcrumb chips run from the root to the current folder, and the last one
                    // gets the open-folder icon. The c- prefix keeps their keys distinct from the
                    // child chips below, which use bare ids in the same LazyRow.
                    items(cestaKeSlozce(slozky.value, filtr.value), key = { "c-" + it.id }) { s ->
                        FilterChip(
                            selected = filtr.value == s.id,
                            onClick = { filtr.value = s.id; sdileneSeMnou.value = false },
                            label = { Text((if (filtr.value == s.id) "📂" else "📁") + " " + s.nazev) },
                        )
                    }
                    // These chips are the direct subfolders of the current folder; at the top
                    // level filtr is empty, so root folders are offered. Choosing any folder turns
                    // the shared view off.
                    items(slozky.value.filter { it.rodic == filtr.value }, key = { it.id }) { s ->
                        FilterChip(
                            selected = false,
                            onClick = { filtr.value = s.id; sdileneSeMnou.value = false },
                            label = { Text("📁 " + s.nazev) },
                        )
                    }
                    // The shared toggle leaves filtr unchanged, and nacti receives both states.
                    item { FilterChip(selected = sdileneSeMnou.value, onClick = { sdileneSeMnou.value = !sdileneSeMnou.value }, label = { Text("Sdílené se mnou") }) }
                }
                // The toggle picks the empty message: one text for the shared view and another for
                // the user's own notes.
                if (seznam.value.isEmpty()) {
                    Text(if (sdileneSeMnou.value) "Nikdo s vámi zatím nic nesdílel." else "Zatím žádné poznámky. Založte novou nebo nadiktujte.",
                        style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 24.dp))
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Notes are keyed by id, so each id in seznam must be unique, or LazyColumn
                    // fails on the duplicate key.
                    items(seznam.value, key = { it.id }) { polozka ->
                        Row(
                            Modifier.fillMaxWidth().combinedClickable(
                                onClick = {
                                    vybrana.value = polozka; nazev.value = polozka.nazev
                                    text.value = polozka.text
                                    spinavo.value = false; upravy.value = false; syrovyDiktat.value = "" // při vstupu jen čtení
                                },
                                onLongClick = { nabidka.value = polozka },
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(polozka.nazev, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f), maxLines = 1)
                        }
                    }
                }
            } else {
                // diktování živě — hotové úseky, pod nimi šedě právě rozpracovaná věta
                if (diktuje.value) {
                    // The live panel appears only while Diktafon reports it is running. It scrolls
                    // inside its own Column, so the effect above can keep it pinned to the bottom.
                    Surface(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    ) {
                        Column(Modifier.padding(10.dp).verticalScroll(posuvZiveho)) {
                            Text("Diktuji ${vterin.intValue} s", style = MaterialTheme.typography.labelSmall)
                            if (hotoveZive.value.isNotBlank()) Text(hotoveZive.value)
                            if (rozpracovane.value.isNotBlank()) {
                                // The unfinished sentence is drawn in onSurfaceVariant to set it
                                // apart from the finished text.
                                Text(rozpracovane.value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
                // režim úprav: pole pro název a text; režim čtení: jen render Markdownu
                if (upravy.value) {
                    // Every keystroke in either field marks the note dirty, which is what enables
                    // Uložit.
                    OutlinedTextField(nazev.value, { nazev.value = it; spinavo.value = true }, singleLine = true, label = { Text("Název") }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                    OutlinedTextField(
                        text.value, { text.value = it; spinavo.value = true },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        label = { Text("Poznámka") },
                    )
                } else {
                    // The scroll state is created inside this branch, so the reading position
                    // resets each time edit mode is left.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        if (text.value.isBlank()) Text("Poznámka je prázdná. Ťukněte na „Upravit“ a pište.", style = MaterialTheme.typography.bodyMedium)
                        else Markdown(text.value)
                    }
                }
                // akce editoru
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Enabled only with unsaved changes and no running task. The note v is
                    // captured at click time, while nazev and text are read when the write runs.
                    // spinavo and pracuje are cleared after zrcadlitZapis returns, and then the
                    // list reloads.
                    Button(enabled = spinavo.value && pracuje.value.isBlank(), onClick = {
                        vybrana.value?.let { v ->
                            scope.launch {
                                pracuje.value = "Ukládám…"
                                zrcadlitZapis(true) { api.poznamkaUprav(v.id, nazev.value, text.value) }
                                spinavo.value = false; pracuje.value = ""
                                nacti(api, sdileneSeMnou, filtr, seznam, chyba)
                            }
                        }
                    }) { Text("Uložit") }
                    // A running dictation is stopped and its transcript appended to the note.
                    // Otherwise recording starts only with RECORD_AUDIO granted, and the live
                    // preview is cleared first so old text does not flash.
                    Button(onClick = {
                        if (diktuje.value) scope.launch { dokonciDiktat(kontext, api, pracuje, sezeniDiktatu, diktuje, syrovyDiktat, zprava, text, spinavo) }
                        else if (ContextCompat.checkSelfPermission(kontext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            hotoveZive.value = ""; rozpracovane.value = ""; vterin.intValue = 0
                            scope.launch {
                                zahajDiktat(kontext, api, chyba, sezeniDiktatu, text, vybrana)
                            }
                        } else povoleniMikrofonu.launch(Manifest.permission.RECORD_AUDIO)
                    }) { Text(if (diktuje.value) "Zastavit" else "Diktovat") }
                    // Shown only once a transcript has been kept; opening another note clears
                    // syrovyDiktat and hides the button.
                    if (syrovyDiktat.value.isNotBlank()) {
                        OutlinedButton(onClick = { ukazujeDiktat.value = true }) { Text("Syrový diktát") }
                    }
                    // Opravit and Shrnout both go through upravModelem, differing only in the mode
                    // string and the progress label. Both need non-blank text and an idle pracuje.
                    OutlinedButton(enabled = text.value.isNotBlank() && pracuje.value.isBlank(), onClick = { upravModelem(scope, pracuje, api, text, chyba, syrovyDiktat, spinavo, zprava, "opravit", "Opravuji chyby…") }) { Text("Opravit") }
                    OutlinedButton(enabled = text.value.isNotBlank() && pracuje.value.isBlank(), onClick = { upravModelem(scope, pracuje, api, text, chyba, syrovyDiktat, spinavo, zprava, "shrnout", "Dělám body…") }) { Text("Shrnout") }
                    // Opens the same share dialog as the long-press menu, here for the open note.
                    OutlinedButton(onClick = { vybrana.value?.let { sdili.value = it } }) { Text("Sdílet") }
                }
            }
        }
    }

    // ── nabídka poznámky (dlouhý stisk) ──
    nabidka.value?.let { p ->
        AlertDialog(onDismissRequest = { nabidka.value = null }, confirmButton = { TextButton({ nabidka.value = null }){Text("Zavřít")} }, title = { Text(p.nazev) }, text = {
            Column {
                // Every menu entry first closes the menu, so only one dialog shows at a time;
                // Přejmenovat prefills the field with the current title.
                NabidkaPolozka("Přejmenovat", false) { nabidka.value = null; prejmenovava.value = p; novyNazev.value = p.nazev }
                NabidkaPolozka("Přesunout do složky", false) { nabidka.value = null; presouva.value = p }
                NabidkaPolozka("Sdílet / úkol", false) { nabidka.value = null; sdili.value = p }
                // The copy keeps the text and folder and gets " (kopie)" appended, e.g. "Nákup"
                // becomes "Nákup (kopie)".
                NabidkaPolozka("Duplikovat", false) { nabidka.value = null; scope.launch { zrcadlitZapis(true){ api.poznamkaVytvor(p.nazev+" (kopie)", p.text, p.slozka) }; nacti(api, sdileneSeMnou, filtr, seznam, chyba) } }
                // If the deleted note is open in the editor, the editor closes; the list reloads
                // in either case.
                NabidkaPolozka("Smazat", true) { nabidka.value = null; scope.launch { zrcadlitZapis(true){ api.poznamkaSmaz(p.id) }; if (vybrana.value?.id == p.id) vybrana.value = null; nacti(api, sdileneSeMnou, filtr, seznam, chyba) } }
            }
        })
    }
    prejmenovava.value?.let { p ->
        DialogSJednimPolem("Přejmenovat", novyNazev.value, { novyNazev.value = it }, { prejmenovava.value = null }) {
            // A blank or whitespace-only name falls back to "Bez názvu", as naPoznamku does. The
            // text sent with it is the one held in p, the note as it was when the menu opened.
            val n = novyNazev.value.trim().ifBlank { "Bez názvu" }
            scope.launch { zrcadlitZapis(true){ api.poznamkaUprav(p.id, n, p.text) }; prejmenovava.value = null; nacti(api, sdileneSeMnou, filtr, seznam, chyba) }
        }
    }
    if (novaSlozka.value) {
        DialogSJednimPolem("Nová složka", novyNazev.value, { novyNazev.value = it }, { novaSlozka.value = false }) {
            // A blank name falls back to "Nová složka". slozkaVytvor gets only the name, and
            // afterwards only the folders reload, not the notes.
            val n = novyNazev.value.trim().ifBlank { "Nová složka" }
            scope.launch { zrcadlitZapis(true){ api.slozkaVytvor(n) }; novaSlozka.value = false; nactiSlozky(api, slozky) }
        }
    }
    presouva.value?.let { p ->
        AlertDialog(onDismissRequest = { presouva.value = null }, confirmButton = { TextButton({ presouva.value = null }){Text("Zrušit")} }, title = { Text("Přesunout „${p.nazev}“") }, text = {
            Column {
                NabidkaPolozka("Ven ze složek", false) { scope.launch { zrcadlitZapis(true){ api.moveNote(p.id, null) }; presouva.value = null; nacti(api, sdileneSeMnou, filtr, seznam, chyba) } }
                // Ven ze složek passes null as the target folder. Below it, every folder is listed
                // in slozky order, without the nesting shown by serad.
                slozky.value.forEach { s -> NabidkaPolozka(s.nazev, false) { scope.launch { zrcadlitZapis(true){ api.moveNote(p.id, s.id) }; presouva.value = null; nacti(api, sdileneSeMnou, filtr, seznam, chyba) } } }
            }
        })
    }
    // The share dialog's message lands in the zprava banner, and the same callback closes the
    // dialog.
    sdili.value?.let { p ->
        DialogSdileni(api, p, { sdili.value = null }) { t -> sdili.value = null; zprava.value = t }
    }
    // okno s přesným přepisem diktátu (syrové)
    if (ukazujeDiktat.value) {
        // Použít replaces the whole note text with the raw transcript and marks it dirty; the
        // change is stored only when Uložit is pressed.
        AlertDialog(onDismissRequest = { ukazujeDiktat.value = false },
            confirmButton = { TextButton({ text.value = syrovyDiktat.value; spinavo.value = true; ukazujeDiktat.value = false }){Text("Použít")} },
            dismissButton = { TextButton({ ukazujeDiktat.value = false }){Text("Zavřít")} },
            title = { Text("Syrový diktát") },
            text = { Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                Text("Přesně to, co jsem slyšel, než se text učesal.", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp)); Text(syrovyDiktat.value)
            } })
    }
}

/**
 * The share dialog: it loads the list of people, keeps the chosen ones and offers to share the note.
 */
@Composable
private fun DialogSdileni(
    api: MobileApi,
    poznamka: Poznamka,
    onZavri: () -> Unit,
    onHotovo: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // lide holds (id, display name) pairs. vybrani holds the chosen ids, so checking and then
    // unchecking the same person leaves the set as it was.
    val lide = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val vybrani = remember { mutableStateOf<Set<String>>(emptySet()) }
    val chyba = remember { mutableStateOf("") }

    // Runs once when the dialog opens. loadUsers runs on Dispatchers.IO inside runCatching, and
    // parsing and the state writes happen back in the effect's own context.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { loadUsers(api) } }
            .onSuccess { odpoved ->
                lide.value = odpoved.optJSONArray("uzivatele")?.let { arr ->
                    (0 until arr.length()).mapNotNull { s ->
                        val o = arr.optJSONObject(s) ?: return@mapNotNull null
                        // Entries that are not objects or lack an id are dropped, and a blank
                        // jmeno falls back to the id, so {"id":"u3"} is listed as u3. A missing
                        // uzivatele array gives an empty list.
                        val id = o.optString("id")
                        if (id.isBlank()) null
                        else id to o.optString("jmeno").ifBlank { id }
                    }
                } ?: emptyList()
            }
            .onFailure { chyba.value = "Seznam lidí se nenačetl." }
    }

    AlertDialog(
        onDismissRequest = onZavri,
        title = { Text("Sdílet „${poznamka.nazev}“") },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                if (chyba.value.isNotBlank()) {
                    Text(chyba.value, color = MaterialTheme.colorScheme.error)
                }
                // An empty list with no error shows Načítám…, and an empty or missing uzivatele
                // array leaves that text on screen too.
                if (lide.value.isEmpty() && chyba.value.isBlank()) Text("Načítám…")
                lide.value.forEach { (id, jmeno) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Adding or removing an id builds a new Set, so the state object changes
                        // and the checkbox recomposes.
                        Checkbox(
                            checked = vybrani.value.contains(id),
                            onCheckedChange = { zaskrtli ->
                                vybrani.value = if (zaskrtli) vybrani.value + id else vybrani.value - id
                            },
                        )
                        Text(jmeno)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "Úkol pošle poznámku do kalendáře vybraným lidem; sdílení ji jen zpřístupní ke čtení.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = vybrani.value.isNotEmpty(),
                onClick = {
                    scope.launch {
                        // A false ok flag and an exception report the same text. On success the
                        // count is the number of selected ids, e.g. two checked people give
                        // "Sdíleno (2).".
                        runCatching {
                            withContext(Dispatchers.IO) { sendNote(api, poznamka, vybrani.value) }
                        }.onSuccess { rr ->
                            onHotovo(if (rr.optBoolean("ok")) "Sdíleno (${vybrani.value.size})." else "Sdílení se nepovedlo.")
                        }.onFailure { onHotovo("Sdílení se nepovedlo.") }
                    }
                },
            ) { Text("Sdílet") }
        },
        dismissButton = {
            Row {
                TextButton(
                    enabled = vybrani.value.isNotEmpty(),
                    onClick = {
                        // Nejdřív úkol pošle poznámku do kalendáře, pak zapíše sdílení.
                        // Kdyby úkol selhal, nic se nesdílí.
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) { sendKalendar(api, poznamka, vybrani.value) }
                            }.onSuccess { r ->
                                if (r == null) return@launch
                                // The share write runs only after an ok calendar result, and the
                                // final message adds the response's odeslano value on a second
                                // line.
                                if (r.optBoolean("ok")) {
                                    val rr = withContext(Dispatchers.IO) { sendNote(api, poznamka, vybrani.value) }
                                    onHotovo(if (rr.optBoolean("ok")) "Sdíleno (${vybrani.value.size}).\nDo kalendáře: ${r.optString("odeslano")}"
                                             else "Sdílení se nepovedlo.")
                                } else onHotovo("Úkol do kalendáře selhal — nic nesdíleno.")
                            }.onFailure { onHotovo("Úkol do kalendáře selhal — nic nesdíleno.") }
                        }
                    },
                ) { Text("Odeslat") }
                TextButton(onClick = onZavri) { Text("Zavřít") }
            }
        },
    )
}
