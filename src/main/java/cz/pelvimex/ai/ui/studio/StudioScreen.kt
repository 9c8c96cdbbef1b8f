/*
 * Builds a screen for managing video projects made of shots: picking or creating a project,
 * listing its shots, adding shots with a description, frame count and preset choices, starting
 * generation and assembling the result. StudioScreen holds the shared state in remembered
 * variables and passes values and callbacks to the private composables, which launch network calls
 * on its coroutine scope and report back through rekni, nactiStav or nactiProjekty. Startup
 * effects load the preset catalog, server load, project list and memory note. Selecting a project
 * loads its status, and while bezi is true the status is polled every three seconds. A successful
 * start sets bezi to true, and each status reply sets it from the server's value.
 */
package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.hollywoodPridejZaber
import cz.pelvimex.ai.data.api.hollywoodZalozProjekt
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared screen state lives in the remembered variables below, so the parts rendered further down
 * hold no state beyond their own dropdown flags; remember keeps values across recompositions but
 * not after the screen leaves composition.
 */
@Composable
fun StudioScreen(api: MobileApi, modifier: Modifier = Modifier) {
    // Jobs launched on uloha from button clicks are tied to this composition, so leaving the
    // screen cancels any request still in flight.
    val uloha = rememberCoroutineScope()
    // projekty comes from nactiProjekty and feeds the picker; vybrany is the project that every
    // shot, start, assemble and delete action targets, and its id keys the status-loading effects.
    var projekty by remember { mutableStateOf<List<Projekt>>(emptyList()) }
    var vybrany by remember { mutableStateOf<Projekt?>(null) }
    var nabidkaOtevrena by remember { mutableStateOf(false) }
    // zabery, celkem, hotovych, bezi, odhadMin and odhadZCeho are written by nactiStav from a
    // single status reply.
    var zabery by remember { mutableStateOf<List<Zaber>>(emptyList()) }
    var bezi by remember { mutableStateOf(false) }
    var hotovych by remember { mutableStateOf(0) }
    var celkem by remember { mutableStateOf(0) }
    // Null means the server sent no estimate; StudioStatusText and StudioZaberRow then fall back
    // to odhadZCeho or to the bare counts.
    var odhadMin by remember { mutableStateOf<Int?>(null) }
    var odhadZCeho by remember { mutableStateOf("") }
    var novyNazev by remember { mutableStateOf("") }
    var novyPopis by remember { mutableStateOf("") }
    // Skupiny předvoleb (klíč, název, volby) přicházejí ze serveru.
    var presetySkupiny by remember { mutableStateOf<List<Triple<String, String, List<Pair<String, String>>>>>(emptyList()) }
    // Maps a preset group key to the chosen option key; StudioPresetGroup adds to it,
    // StudioPridatZaberRow sends it with each new shot, and it is not cleared after adding.
    var presetyMapa by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var poradnikPopis by remember { mutableStateOf("") }
    // Held as text for the digits-only field; "49" matches the fallback used when the field cannot
    // be parsed.
    var snimku by remember { mutableStateOf("49") }
    var mez by remember { mutableStateOf("") }                // co se do paměti vejde
    var zprava by remember { mutableStateOf("") }
    var zpravaJeChyba by remember { mutableStateOf(false) }

    // Replaces the single message line, so a later call overwrites an earlier one and only the
    // last outcome is shown, coloured by the chyba flag in StudioZprava.
    fun rekni(s: String, chyba: Boolean = false) { zprava = s; zpravaJeChyba = chyba }

    suspend fun nactiProjekty() {
        try {
            // Each JSON object in the array becomes a Projekt; non-object entries are skipped by
            // the continue, and missing fields read as empty strings or 0 through the opt getters.
            val jarr = api.hollywoodProjekty()
            val seznam = ArrayList<Projekt>()
            for (i in 0 until jarr.length()) {
                val o = jarr.optJSONObject(i) ?: continue
                seznam.add(
                    Projekt(o.optString("id"), o.optString("nazev"),
                        o.optInt("zaberu"), o.optInt("hotovych"))
                )
            }
            projekty = seznam
            // A project is picked only while none is selected, so a refresh after creating a new
            // project keeps the current choice.
            if (vybrany == null && seznam.isNotEmpty()) vybrany = seznam.first()
            // The empty-list hint goes through rekni, so it appears in the message line rather
            // than in the list.
            if (seznam.isEmpty()) rekni("Zatím žádný projekt. Napiš název a dej „Nový“.")
        } catch (e: Exception) {
            // A failed load leaves the previous projekty and selection untouched.
            rekni("Projekty se nenačetly: ${e.message}", true)
        }
    }

    suspend fun nactiStav() {
        // With no project selected no request is made and the previous status values remain.
        val p = vybrany ?: return
        try {
            val o = api.hollywoodStav(p.id)
            celkem = o.optInt("zaberu")
            hotovych = o.optInt("hotovych")
            // This server flag is what ends the polling loop once a run finishes.
            bezi = o.optBoolean("bezi")
            // isNull is checked first because optInt would turn a missing or null estimate into 0,
            // which would print as zero minutes remaining.
            odhadMin = if (o.isNull("zbyva_odhad_min")) null else o.optInt("zbyva_odhad_min")
            odhadZCeho = o.optString("odhad_z_ceho")
            // optJSONArray gives null when the list is absent, so such a reply yields an empty
            // zabery and StudioEmptyHint appears.
            val arr = o.optJSONArray("zabery")
            val seznam = ArrayList<Zaber>()
            if (arr != null) for (i in 0 until arr.length()) {
                val z = arr.optJSONObject(i) ?: continue
                seznam.add(Zaber(z.optString("id"), z.optString("stav"), z.optString("popis"),
                    z.optString("chyba")))
            }
            zabery = seznam
        } catch (e: Exception) {
            // A failed poll only sets the message; bezi keeps its value, so the polling loop
            // carries on.
            rekni("Stav se nenačetl: ${e.message}", true)
        }
    }

    // ── start: katalog předvoleb a vytížení serveru ──
    LaunchedEffect(Unit) {
        // Katalog předvoleb; při chybě zůstane prázdný.
        try {
            // The reply is read as a skupiny array whose entries each carry klic, nazev and a
            // volby array of klic/nazev objects.
            val kat = api.studioPresety(true)
            val skupinyArr = kat.optJSONArray("skupiny")
            val skupiny = ArrayList<Triple<String, String, List<Pair<String, String>>>>()
            // The !! below cannot fire: when skupinyArr is null the range is 0 until 0 and the
            // body never runs, and the same holds for vArr. Example: a catalog with two groups of
            // three options yields two Triples, each holding three pairs.
            for (si in 0 until (skupinyArr?.length() ?: 0)) {
                // getJSONObject throws on a non-object entry, which aborts the whole parse and
                // leaves presetySkupiny empty.
                val s = skupinyArr!!.getJSONObject(si)
                val volby = ArrayList<Pair<String, String>>()
                val vArr = s.optJSONArray("volby")
                for (vi in 0 until (vArr?.length() ?: 0)) {
                    val v = vArr!!.getJSONObject(vi)
                    volby.add(v.optString("klic") to v.optString("nazev"))
                }
                skupiny.add(Triple(s.optString("klic"), s.optString("nazev"), volby))
            }
            // Assigned only after the whole catalog parses, so a partial catalog is never shown.
            presetySkupiny = skupiny
        } catch (_: Exception) { }
        // Vytížení serveru: kolik úloh běží a kolik čeká.
        try {
            val stav = api.rozvrhovacPoradnik()
            // This local bezi counts running jobs and shadows the screen's bezi state inside this
            // block only.
            val bezi = stav.optJSONArray("bezi")?.length() ?: 0
            val ceka = stav.optJSONArray("ceka")?.length() ?: 0
            // Example: no running and no waiting jobs with volno_gb 12.4 gives the idle sentence
            // with 12 GB, since %.0f rounds; one running and two waiting gives the busy sentence
            // with 1 and 2.
            poradnikPopis =
                if (bezi == 0 && ceka == 0) "Server je volný (%.0f GB paměti).".format(stav.optDouble("volno_gb", 0.0))
                else "Server pracuje: běží %d, čeká %d.".format(bezi, ceka)
        } catch (_: Exception) {
            // An empty value makes StudioPoradnikText render nothing.
            poradnikPopis = ""
        }
    }
    LaunchedEffect(Unit) {
        // Projects load before the memory note is requested, because both run one after the other
        // in this coroutine.
        nactiProjekty()
        // Co se teď vejde do paměti.
        try {
            val st = api.videoStav()
            // Example: volno_gb 23.7 is truncated by toInt to 23, unlike the server-load line,
            // whose %.0f would round it to 24.
            mez = "Do paměti se teď vejde: ${st.optString("nejvetsi_zaber")} · " +
                "volno ${st.optDouble("volno_gb", 0.0).toInt()} GB"
        } catch (_: Exception) { }
    }
    // Keyed on the id, so picking another project reloads its shots while re-picking the same one
    // does nothing; the first run with a null id returns at once inside nactiStav.
    LaunchedEffect(vybrany?.id) { nactiStav() }
    // Dokud běh běží, obnovuj stav každé 3 s.
    LaunchedEffect(bezi, vybrany?.id) {
        // The state-backed bezi is read afresh on each pass, so a status reply with bezi false
        // ends the loop.
        while (bezi) {
            // The wait comes before the fetch, so the first poll happens 3 s after the run starts
            // rather than at once.
            delay(3000L)
            nactiStav()
        }
    }

    // Shots and preset groups are expanded with items, so each shot and each group is its own lazy
    // row; every other section is a single item, in display order.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            StudioIntro()
        }

        item {
            StudioProjectPicker(
                projekty = projekty,
                vybrany = vybrany,
                onVyber = { vybrany = it },
                nabidkaOtevrena = nabidkaOtevrena,
                onNabidkaOtevrena = { nabidkaOtevrena = it }
            )
        }

        // nový komplet
        item {
            // nactiProjekty is passed by reference so the form can refresh the picker after
            // creating a project.
            StudioNewProjectForm(
                uloha = uloha,
                api = api,
                novyNazev = novyNazev,
                onNovyNazev = { novyNazev = it },
                rekni = { s, chyba -> rekni(s, chyba) },
                nactiProjekty = ::nactiProjekty
            )
        }

        item {
            StudioZaberyHeader()
        }
        // The hint shows whenever zabery is empty, which also covers no project selected and a
        // first status load that failed.
        if (zabery.isEmpty()) {
            item {
                StudioEmptyHint()
            }
        }
        items(zabery) { z ->
            StudioZaberRow(
                zaber = z,
                uloha = uloha,
                api = api,
                vybrany = vybrany,
                hotovych = hotovych,
                celkem = celkem,
                odhadMin = odhadMin,
                odhadZCeho = odhadZCeho,
                rekni = { s, chyba -> rekni(s, chyba) },
                nactiStav = ::nactiStav,
            )
        }

        item {
            StudioPoradnikText(poradnikPopis = poradnikPopis)
        }

        item {
            StudioNovyZaberPopis(
                novyPopis = novyPopis,
                onNovyPopis = { novyPopis = it },
            )
        }

        // Every group writes into the same presetyMapa under its own group key, so choices in
        // different groups coexist.
        items(presetySkupiny) { skupina ->
            StudioPresetGroup(
                skupina = skupina,
                presetyMapa = presetyMapa,
                onPresetyMapa = { presetyMapa = it },
            )
        }
        item {
            StudioPridatZaberRow(
                uloha = uloha,
                api = api,
                snimku = snimku,
                onSnimku = { snimku = it },
                vybrany = vybrany,
                presetyMapa = presetyMapa,
                novyPopis = novyPopis,
                onNovyPopis = { novyPopis = it },
                rekni = { s, chyba -> rekni(s, chyba) },
                nactiStav = ::nactiStav,
            )
        }

        // onBezi lets a successful start set the shared bezi, which disables the start button and
        // starts the polling effect.
        item {
            StudioFooter(
                uloha = uloha,
                api = api,
                vybrany = vybrany,
                bezi = bezi,
                onBezi = { bezi = it },
                rekni = { s, chyba -> rekni(s, chyba) },
            )
        }

        item {
            StudioStatusText(
                celkem = celkem,
                hotovych = hotovych,
                bezi = bezi,
                odhadMin = odhadMin,
                odhadZCeho = odhadZCeho,
                mez = mez,
            )
        }

        item {
            StudioZprava(zprava = zprava, zpravaJeChyba = zpravaJeChyba)
        }
    }
}

// ── Části obrazovky. Stav drží StudioScreen; části dostávají hodnoty a zpětná volání a hlásí se
// přes rekni, nactiStav a nactiProjekty obrazovky. ──

@Composable
private fun StudioIntro() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Studio", style = MaterialTheme.typography.titleLarge, color = hiroAccent)
        Text(
            "Popiš záběry, server je vygeneruje jeden po druhém a nakonec složí do jednoho videa.",
            style = MaterialTheme.typography.bodySmall,
            color = hiroOnSurfaceMuted,
        )
    }
}

/** Výběr projektu; nabidkaOtevrena je otevřená nabídka projektů. */
@Composable
private fun StudioProjectPicker(
    projekty: List<Projekt>,
    vybrany: Projekt?,
    onVyber: (Projekt) -> Unit,
    nabidkaOtevrena: Boolean,
    onNabidkaOtevrena: (Boolean) -> Unit,
) {
    Box {
        // Disabled until at least one project has loaded, so the menu cannot open empty.
        OutlinedButton(onClick = { onNabidkaOtevrena(true) }, enabled = projekty.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text(vybrany?.let { "Projekt: ${it.nazev}" } ?: "Vyber projekt")
        }
        // The open flag lives in StudioScreen and is cleared both on dismiss and after a choice.
        DropdownMenu(expanded = nabidkaOtevrena, onDismissRequest = { onNabidkaOtevrena(false) }) {
            projekty.forEach { p ->
                DropdownMenuItem(
                    text = { Text("${p.nazev} (${p.hotovych}/${p.zaberu})") },
                    onClick = {
                        onVyber(p)
                        onNabidkaOtevrena(false)
                    },
                )
            }
        }
    }
}

/**
 * Pole a tlačítko pro založení nového projektu.
 */
@Composable
private fun StudioNewProjectForm(
    uloha: CoroutineScope,
    api: MobileApi,
    novyNazev: String,
    onNovyNazev: (String) -> Unit,
    rekni: (String, Boolean) -> Unit,
    nactiProjekty: suspend () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            value = novyNazev,
            onValueChange = onNovyNazev,
            modifier = Modifier.weight(1f),
            label = { Text("Nový projekt") },
            singleLine = true,
        )
        Button(
            onClick = {
                uloha.launch {
                    // The blank check is kept so the success message can name the generated title.
                    val prazdny = novyNazev.isBlank()
                    // A blank name falls back to the last five digits of the millisecond clock, so
                    // a clock ending in 712345 gives "Projekt 12345"; leading zeros drop, so an
                    // ending of 00042 gives "Projekt 42".
                    val nazev = if (prazdny) "Projekt ${System.currentTimeMillis() % 100000}" else novyNazev
                    try {
                        // The form has only the name; caption, transition and quality go
                        // blank and the server uses its own.
                        api.hollywoodZalozProjekt(nazev, napis = "", prechod = "", kvalita = "")
                        // The field clears only on success, so a failed attempt keeps the typed
                        // name for a retry.
                        onNovyNazev("")
                        // nactiProjekty reports its own failures through rekni, and the success
                        // message set right after replaces such a message.
                        nactiProjekty()
                        rekni(
                            if (prazdny) "Projekt založen jako „$nazev“." else "Projekt založen.",
                            false,
                        )
                    } catch (e: Exception) {
                        rekni("Nepodařilo se založit: ${e.message}", true)
                    }
                }
            },
        ) { Text("Nový") }
    }
}

@Composable
private fun StudioZaberyHeader() {
    Text("Záběry", style = MaterialTheme.typography.titleMedium, color = hiroAccent)
}

@Composable
private fun StudioEmptyHint() {
    Text(
        "Projekt zatím nemá žádný záběr. Popiš ho níže a přidej.",
        style = MaterialTheme.typography.bodySmall,
        color = hiroOnSurfaceMuted,
    )
}

/** Jeden záběr: popis, stav, případná chyba a smazání. */
@Composable
private fun StudioZaberRow(
    zaber: Zaber,
    uloha: CoroutineScope,
    api: MobileApi,
    vybrany: Projekt?,
    hotovych: Int,
    celkem: Int,
    odhadMin: Int?,
    odhadZCeho: String,
    rekni: (String, Boolean) -> Unit,
    nactiStav: suspend () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(zaber.popis, style = MaterialTheme.typography.bodyMedium)
                // The shot being generated carries the project's progress, so the row says how far
                // the run is without scrolling to the status line.
                val stav = if (zaber.stav == "generuje") {
                    "generuje se · hotovo $hotovych z $celkem" + (odhadMin?.let { ", zbývá asi $it min" } ?: "")
                } else {
                    // Any other state string is shown as sent. For the generating state, hotovych
                    // 2, celkem 5 and odhadMin 4 give the counts followed by a four-minute tail; a
                    // null odhadMin drops the tail.
                    zaber.stav
                }
                Text(stav, style = MaterialTheme.typography.labelSmall, color = hiroOnSurfaceMuted)
                // chyba is empty when the server sends none, since optString fills a missing field
                // with an empty string, so the red line then stays hidden.
                if (zaber.chyba.isNotBlank()) {
                    Text(zaber.chyba, style = MaterialTheme.typography.labelSmall, color = hiroError)
                }
            }
            TextButton(
                onClick = {
                    uloha.launch {
                        // With none selected it returns silently, with no message.
                        val projekt = vybrany ?: return@launch
                        try {
                            // Deletes by project and shot id, then reloads the status, so the row
                            // disappears only after the server has accepted the delete.
                            api.hollywoodSmazZaber(projekt.id, zaber.id)
                            nactiStav()
                            // Set after nactiStav, so it replaces any message from that reload.
                            rekni("Záběr smazán.", false)
                        } catch (e: Exception) {
                            rekni("Nepodařilo se smazat: ${e.message}", true)
                        }
                    }
                },
            ) { Text("Smazat") }
        }
    }
}

@Composable
private fun StudioPoradnikText(poradnikPopis: String) {
    // Blank text renders nothing, which covers both the initial state and a failed server-load
    // query.
    if (poradnikPopis.isNotBlank()) {
        Text(poradnikPopis, style = MaterialTheme.typography.bodySmall, color = hiroOnSurfaceMuted)
    }
}

/** Popis nového záběru; předvolby pod ním ho doplní. */
@Composable
private fun StudioNovyZaberPopis(novyPopis: String, onNovyPopis: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Nový záběr", style = MaterialTheme.typography.titleMedium, color = hiroAccent)
        OutlinedTextField(
            value = novyPopis,
            onValueChange = onNovyPopis,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Co se má v záběru dít") },
            minLines = 2,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudioPresetGroup(
    skupina: Triple<String, String, List<Pair<String, String>>>,
    presetyMapa: Map<String, String>,
    onPresetyMapa: (Map<String, String>) -> Unit,
) {
    // Each group keeps its own open flag here, unlike the project picker, whose flag lives in
    // StudioScreen.
    var otevreno by remember { mutableStateOf(false) }
    // Název zvolené volby této skupiny; bez volby zůstane pole prázdné.
    val nazevVybrane = skupina.third.firstOrNull { it.first == presetyMapa[skupina.first] }?.second.orEmpty()
    ExposedDropdownMenuBox(expanded = otevreno, onExpandedChange = { otevreno = it }) {
        // The field is read-only and ignores edits, so its value only comes from the menu;
        // menuAnchor ties the menu's position to it.
        OutlinedTextField(
            value = nazevVybrane,
            onValueChange = {},
            readOnly = true,
            label = { Text(skupina.second) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = otevreno) },
            modifier = Modifier.fillMaxWidth().menuAnchor(),
        )
        ExposedDropdownMenu(expanded = otevreno, onDismissRequest = { otevreno = false }) {
            // Choosing an option writes a new map that adds or replaces this group's entry, e.g.
            // {a=x} plus choosing y in group a gives {a=y}; a choice can be changed here but not
            // cleared.
            skupina.third.forEach { pair ->
                DropdownMenuItem(
                    text = { Text(pair.second) },
                    onClick = {
                        onPresetyMapa(presetyMapa + (skupina.first to pair.first))
                        otevreno = false
                    },
                )
            }
        }
    }
}

/** Řádek s počtem snímků a tlačítkem, které na pozadí přidá záběr s popisem a předvolbami. */
@Composable
private fun StudioPridatZaberRow(
    uloha: CoroutineScope,
    api: MobileApi,
    snimku: String,
    onSnimku: (String) -> Unit,
    vybrany: Projekt?,
    presetyMapa: Map<String, String>,
    novyPopis: String,
    onNovyPopis: (String) -> Unit,
    rekni: (String, Boolean) -> Unit,
    nactiStav: suspend () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Non-digits are stripped on every change, so pasting "4 9x" leaves "49"; an empty field
        // is still possible.
        OutlinedTextField(
            value = snimku,
            modifier = Modifier.weight(1f),
            singleLine = true,
            // Do pole projdou jen číslice.
            onValueChange = { v ->
                val cisla = v.filter { it.isDigit() }
                onSnimku(cisla)
            },
            label = { Text("Počet snímků") },
        )

        Button(
            onClick = {
                uloha.launch {
                    // Both checks run before any network call and report through rekni.
                    val projekt = vybrany
                    if (projekt == null) {
                        rekni("Nejdřív vyber projekt.", true)
                        return@launch
                    }
                    if (novyPopis.isBlank()) {
                        rekni("Napiš, co se má v záběru dít.", true)
                        return@launch
                    }
                    try {
                        // toIntOrNull yields null for an empty field or for digits beyond Int
                        // range such as 9999999999, and either case sends 49; predloha goes out
                        // empty from this form.
                        api.hollywoodPridejZaber(
                            projektId = projekt.id,
                            popis = novyPopis,
                            predloha = "",
                            snimku = snimku.toIntOrNull() ?: 49,
                            presety = presetyMapa,
                        )
                        // Only the description clears after success; the frame count and preset
                        // choices stay for the next shot.
                        onNovyPopis("")
                        nactiStav()
                        rekni("Záběr přidán.", false)
                    } catch (e: Exception) {
                        rekni("Záběr se nepřidal: " + e.message, true)
                    }
                }
            },
            modifier = Modifier,
        ) {
            Icon(Icons.Default.Movie, null)
            Spacer(Modifier.width(8.dp))
            Text("Přidat záběr")
        }
    }
}

/** Spuštění generování a složení výsledku vybraného projektu. */
@Composable
private fun StudioFooter(
    uloha: CoroutineScope,
    api: MobileApi,
    vybrany: Projekt?,
    bezi: Boolean,
    onBezi: (Boolean) -> Unit,
    rekni: (String, Boolean) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = {
            Button(
                onClick = {
                    uloha.launch {
                        // Without a selected project the click does nothing and shows no message.
                        val projekt = vybrany ?: return@launch
                        try {
                            val odpoved = api.hollywoodSpust(projekt.id)
                            // ok true sets bezi through onBezi, which disables this button and
                            // starts polling; otherwise the server's duvod text becomes the error
                            // message.
                            if (odpoved.optBoolean("ok")) {
                                onBezi(true)
                                rekni("Spuštěno — generuje se na pozadí.", false)
                            } else {
                                rekni(odpoved.optString("duvod"), true)
                            }
                        } catch (e: Exception) {
                            rekni("Nepodařilo se spustit: ${e.message}", true)
                        }
                    }
                },
                // A second start while the run goes would only be refused by the server.
                enabled = !bezi,
                content = { Text("Spustit generování") }
            )
            OutlinedButton(
                onClick = {
                    uloha.launch {
                        val projekt = vybrany ?: return@launch
                        // The interim message stays while the call waits and is then replaced by
                        // the result or the error.
                        rekni("Skládám…", false)
                        try {
                            val odpoved = api.hollywoodSloz(projekt.id)
                            if (odpoved.optBoolean("ok")) {
                                // Success shows rozmery and delka_s from the reply; assembling
                                // does not touch bezi.
                                rekni("Hotovo: ${odpoved.optString("rozmery")}, ${odpoved.optDouble("delka_s")} s", false)
                            } else {
                                rekni(odpoved.optString("duvod"), true)
                            }
                        } catch (e: Exception) {
                            rekni("Složení selhalo: ${e.message}", true)
                        }
                    }
                },
                content = { Text("Složit") }
            )
        })
}

// Generation progress bar, the status line and the optional limit note.
@Composable
private fun StudioStatusText(
    celkem: Int,
    hotovych: Int,
    bezi: Boolean,
    odhadMin: Int?,
    odhadZCeho: String,
    mez: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Guards the division below: with celkem 0 no bar is drawn; with 3 done of 12 the bar
        // shows 0.25.
        if (celkem > 0) {
            LinearProgressIndicator(
                progress = { hotovych.toFloat() / celkem },
                modifier = Modifier.fillMaxWidth()
            )

        }
        // Branches are tried in order: when not running the plain count wins even if an estimate
        // exists, and while running an estimate wins over odhadZCeho. Example: bezi true, odhadMin
        // null and a nonblank odhadZCeho select the third branch.
        val text = when {
                !bezi -> "Hotovo ${hotovych} z ${celkem}."
                odhadMin != null -> "Generuje se… hotovo ${hotovych} z ${celkem}, zbývá asi ${odhadMin} min."
                odhadZCeho.isNotBlank() -> "Generuje se… hotovo ${hotovych} z ${celkem} — ${odhadZCeho}."
                else -> "Generuje se… hotovo ${hotovych} z ${celkem}."
            }
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall
        )
        // mez stays blank when videoStav failed, and the note is then left out.
        if (mez.isNotBlank()) {
            Text(
                text = mez,
                style = MaterialTheme.typography.bodySmall
            )

        }
    }
}

/** Poslední hláška obrazovky; chyby červeně. */
@Composable
private fun StudioZprava(zprava: String, zpravaJeChyba: Boolean) {
    // Nothing is drawn until rekni has set a nonblank message; non-error messages take the success
    // colour.
    if (zprava.isNotBlank()) {
        Text(
            zprava,
            style = MaterialTheme.typography.bodyMedium,
            color = if (zpravaJeChyba) hiroError else hiroSuccess,
        )
    }
}
