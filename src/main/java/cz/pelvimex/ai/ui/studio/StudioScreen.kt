package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.delay

@Composable
fun StudioScreen(api: MobileApi, modifier: Modifier = Modifier) {
    val uloha = rememberCoroutineScope()
    var projekty by remember { mutableStateOf<List<Projekt>>(emptyList()) }
    var vybrany by remember { mutableStateOf<Projekt?>(null) }
    var novyDialog by remember { mutableStateOf(false) }
    var zabery by remember { mutableStateOf<List<Zaber>>(emptyList()) }
    var bezi by remember { mutableStateOf(false) }
    var hotovych by remember { mutableStateOf(0) }
    var celkem by remember { mutableStateOf(0) }
    var odhadMin by remember { mutableStateOf<Int?>(null) }
    var odhadZCeho by remember { mutableStateOf("") }
    var novyNazev by remember { mutableStateOf("") }
    var presetyPopis by remember { mutableStateOf("") }
    // Skupiny předvoleb (klíč, název, volby) přicházejí ze serveru.
    var presetySkupiny by remember { mutableStateOf<List<Triple<String, String, List<Pair<String, String>>>>>(emptyList()) }
    var presetyMapa by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var poradnikPopis by remember { mutableStateOf("") }
    var rok by remember { mutableStateOf("49") }
    var mez by remember { mutableStateOf("") }                // co se do paměti vejde
    var zprava by remember { mutableStateOf("") }
    var zpravaJeChyba by remember { mutableStateOf(false) }

    // There is only one message slot, so each call overwrites the text and the error flag of the
    // previous one.
    fun rekni(s: String, chyba: Boolean = false) { zprava = s; zpravaJeChyba = chyba }

    suspend fun nactiProjekty() {
        try {
            val jarr = api.hollywoodProjekty()
            val seznam = ArrayList<Projekt>()
            for (i in 0 until jarr.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                val o = jarr.optJSONObject(i) ?: continue
                seznam.add(
                    Projekt(o.optString("id"), o.optString("nazev"),
                        o.optInt("zaberu"), o.optInt("hotovych"))
                )
            }
            projekty = seznam
            // Picks the first project only when nothing is selected yet, so a reload after
            // creating a project keeps the current choice.
            if (vybrany == null && seznam.isNotEmpty()) vybrany = seznam.first()
            if (seznam.isEmpty()) rekni("Zatím žádný projekt. Napiš název a dej „Nový“.")
        } catch (e: Exception) {
            // On failure the previous project list is kept unchanged.
            rekni("Projekty se nenačetly: ${e.message}", true)
        }
    }

    suspend fun nactiStav() {
        val p = vybrany ?: return
        try {
            val o = api.hollywoodStav(p.id)
            celkem = o.optInt("zaberu")
            hotovych = o.optInt("hotovych")
            bezi = o.optBoolean("bezi")
            // optInt would turn a missing or null value into 0, which would look like "no time
            // left"; null means there is no estimate.
            odhadMin = if (o.isNull("zbyva_odhad_min")) null else o.optInt("zbyva_odhad_min")
            odhadZCeho = o.optString("odhad_z_ceho")
            val arr = o.optJSONArray("zabery")
            val seznam = ArrayList<Zaber>()
            if (arr != null) for (i in 0 until arr.length()) {
                val z = arr.optJSONObject(i) ?: continue
                seznam.add(Zaber(z.optString("id"), z.optString("stav"), z.optString("popis"),
                    z.optString("chyba")))
            }
            // Replaces the list as a whole so the LazyColumn sees a new state value.
            zabery = seznam
        } catch (e: Exception) {
            rekni("Stav se nenačetl: ${e.message}", true)
        }
    }

    // ── start: katalog předvoleb a vytížení serveru ──
    LaunchedEffect(Unit) {
        // Katalog předvoleb; při chybě zůstane prázdný.
        try {
            val kat = api.studioPresety(true)
            val skupinyArr = kat.optJSONArray("skupiny")
            val skupiny = ArrayList<Triple<String, String, List<Pair<String, String>>>>()
            for (si in 0 until (skupinyArr?.length() ?: 0)) {
                // The !! cannot fail here, because the range is empty when the array is missing.
                val s = skupinyArr!!.getJSONObject(si)
                val volby = ArrayList<Pair<String, String>>()
                val vArr = s.optJSONArray("volby")
                for (vi in 0 until (vArr?.length() ?: 0)) {
                    val v = vArr!!.getJSONObject(vi)
                    volby.add(v.optString("klic") to v.optString("nazev"))
                }
                skupiny.add(Triple(s.optString("klic"), s.optString("nazev"), volby))
            }
            // Assigned only after the whole catalog parses. A non-object entry makes getJSONObject
            // throw, and the catch then leaves the list empty rather than showing part of it.
            presetySkupiny = skupiny
        } catch (_: Exception) { }
        // Vytížení serveru: kolik úloh běží a kolik čeká.
        try {
            val stav = api.rozvrhovacPoradnik()
            // These local counts shadow the bezi state and only feed the text below; they never
            // change whether polling runs.
            val bezi = stav.optJSONArray("bezi")?.length() ?: 0
            val ceka = stav.optJSONArray("ceka")?.length() ?: 0
            // %.0f rounds, so 12.6 GB shows as "13 GB". The memory line further down uses toInt()
            // and would show "12".
            poradnikPopis =
                if (bezi == 0 && ceka == 0) "Server je volný (%.0f GB paměti).".format(stav.optDouble("volno_gb", 0.0))
                else "Server pracuje: běží %d, čeká %d.".format(bezi, ceka)
        } catch (_: Exception) {
            poradnikPopis = ""
        }
    }
    // Runs in its own coroutine beside the catalog effect, so a slow or failing catalog or
    // server-load call does not hold back the project list.
    LaunchedEffect(Unit) {
        nactiProjekty()
        // Co se teď vejde do paměti.
        try {
            val st = api.videoStav()
            mez = "Do paměti se teď vejde: ${st.optString("nejvetsi_zaber")} · " +
                "volno ${st.optDouble("volno_gb", 0.0).toInt()} GB"
        } catch (_: Exception) { }
    }
    // Reloads status on every change of the selected project id. With no project selected,
    // nactiStav returns at once and the previous shots stay on screen.
    LaunchedEffect(vybrany?.id) { nactiStav() }
    // Dokud běh běží, obnovuj stav každé 3 s.
    LaunchedEffect(bezi, vybrany?.id) {
        while (bezi) {
            delay(3000L)
            nactiStav()
        }
    }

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
                novyDialog = novyDialog,
                onNovyDialog = { novyDialog = it }
            )
        }

        // nový komplet
        item {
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
            StudioPresetsHeader()
        }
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
            StudioPresetyPopis(
                presetyPopis = presetyPopis,
                onPresetyPopis = { presetyPopis = it },
            )
        }

        items(presetySkupiny) { skupina ->
            StudioPresetGroup(
                skupina = skupina,
                presetyMapa = presetyMapa,
                onPresetyMapa = { presetyMapa = it },
            )
        }
        item {
            StudioPresetActions(
                uloha = uloha,
                api = api,
                rok = rok,
                onRok = { rok = it },
                vybrany = vybrany,
                presetyMapa = presetyMapa,
                presetyPopis = presetyPopis,
                rekni = { s, chyba -> rekni(s, chyba) },
                nactiStav = ::nactiStav,
            )
        }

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
            StudioHint(zprava = zprava, zpravaJeChyba = zpravaJeChyba)
        }
    }
}
