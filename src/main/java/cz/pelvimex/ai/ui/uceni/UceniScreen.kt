/*
 * Shows a screen, loaded once from the server, with what the assistant knows and what it learned
 * from each video, and lets the user send a clarification for one video. A single background load
 * fills the summary and the video list. The load also clears the loading flag and, if both come
 * back empty, sets an error message. The video cards expand one at a time, keyed by their name.
 * All cards share one draft text field, and each card keeps its own send result.
 */
package cz.pelvimex.ai.ui.uceni

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Přehled učení: co SENTRA ví a co se naučila z videí. Všechno se čte přes API serveru.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UceniScreen(api: MobileApi, zpet: () -> Unit) {
    val scope = rememberCoroutineScope()
    var prehled by remember { mutableStateOf<JSONObject?>(null) }
    var videa by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Která karta videa je rozbalená a její rozepsané upřesnění.
    var otevreno by remember { mutableStateOf("") }
    // The draft is shared by every card and is not cleared when a different card is opened, so an
    // unsent text carries over to the next card.
    var text by remember { mutableStateOf("") }
    var hlaska by remember { mutableStateOf("") }
    // Starts true so the spinner shows on first composition and the "nothing yet" text stays
    // hidden until loading ends.
    var nacita by remember { mutableStateOf(true) }

    // Jednorázové načtení přehledu i videí na pozadí.
    LaunchedEffect(Unit) {
        // loadUceni runs off the main thread, and its result is unpacked into the summary and a
        // second object that may be null.
        val (p, meta) = withContext(Dispatchers.IO) { loadUceni(api) }
        prehled = p
        // The video array is read from "videa", then from "items", and otherwise becomes empty, so
        // a null or unexpected response yields an empty list rather than a crash.
        val videaJson = meta?.optJSONArray("videa") ?: meta?.optJSONArray("items") ?: JSONArray()
        // mapNotNull drops array entries that are not JSON objects.
        videa = (0 until videaJson.length()).mapNotNull { videaJson.optJSONObject(it) }
        nacita = false
        // The error appears only when both parts are empty, so a missing summary with videos
        // present shows no error.
        if (prehled == null && videa.isEmpty()) {
            hlaska = "Přehled učení se nenačetl — server neodpověděl."
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Učení") },
                navigationIcon = { TextButton(onClick = zpet) { Text("←") } },
            )
        },
    ) { vnitrek ->
        Column(
            modifier = Modifier.padding(vnitrek).fillMaxSize().padding(horizontal = 12.dp).verticalScroll(rememberScrollState()),
        ) {
            if (nacita) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("  načítám…", style = MaterialTheme.typography.bodySmall)
            }
            if (hlaska.isNotBlank()) Text(hlaska, style = MaterialTheme.typography.bodySmall)

            // ── CO SENTRA VÍ ──────────────────────────────────────────────────────
            prehled?.let { p ->
                Text("Co SENTRA ví", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                // Each count uses a fallback chain. "poucek" falls back to "ucebnice", then to 0,
                // and "z_videi" falls back to the loaded video count. Counts of zero or less are
                // hidden. For example, {"ucebnice": 12} prints only "poučky v učebnici: 12", plus
                // the video count if any videos loaded.
                listOf(
                    "poučky v učebnici" to p.optInt("poucek", p.optInt("ucebnice", 0)),
                    "oblasti" to p.optInt("oblasti", 0),
                    "poznámky z videí" to p.optInt("z_videi", videa.size),
                ).forEach { (nazev, n) ->
                    if (n > 0) Text("• $nazev: $n", style = MaterialTheme.typography.bodyMedium)
                }
            }

            // ── CO SE NAUČILA Z VIDEÍ ─────────────────────────────────────────────
            Text("Co se naučila z videí", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
            // Waits for loading to end so an empty list during loading is not reported as "nothing
            // yet".
            if (videa.isEmpty() && !nacita) Text("Zatím nic. Videa se učí přes Učení na počítači.", style = MaterialTheme.typography.bodyMedium)

            // Každé video zvlášť — klepnutím se rozbalí, co se z něj naučila, a pole pro upřesnění.
            LazyColumn(modifier = Modifier.heightIn(max = 3000.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The enclosing LazyColumn sits inside a vertically scrolling Column. Its 3000 dp
                // height cap keeps it from being given an unbounded height, which Compose does not
                // allow for lazy lists.
                items(videa) { v ->
                    val jmeno = v.optString("jmeno", v.optString("soubor", "video")); val open = otevreno == jmeno
                    var vysledek by remember { mutableStateOf("") }
                    // Tapping an open card closes it. Tapping another card replaces the key, so at
                    // most one name is expanded at a time.
                    Column(modifier = Modifier.fillMaxWidth().clickable { otevreno = if (open) "" else jmeno }) {
                        Text("${if (open) "▾" else "▸"} ${v.optString("nazev", jmeno)}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        val dratPole = v.optString("drat_pole")
                        if (dratPole.isNotBlank()) Text(dratPole, fontSize = 12.sp)
                        if (open) Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Co se naučilo:", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            val pravidla = v.optString("pravidla")
                            val pozn = v.optString("poznamky_text")
                            // optString returns an empty string for a missing key, so a video with
                            // neither field shows the placeholder.
                            if (pravidla.isBlank() && pozn.isBlank()) Text("zatím nic", fontSize = 12.sp)
                            if (pravidla.isNotBlank()) Text("Co si odnést: $pravidla", fontSize = 12.sp)
                            if (pozn.isNotBlank()) Text(pozn, fontSize = 12.sp)
                            Text("Sem napiš, co zůstalo nejasné (nepovinné):", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            OutlinedTextField(
                                value = text, onValueChange = { text = it }, singleLine = false,
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 72.dp),
                            )
                            Button(
                                onClick = {
                                    val pudaVerze = v.optString("pouda_verze").toIntOrNull() ?: 0
                                    scope.launch {
                                        // The shared draft is read when the send runs, and it may
                                        // be empty because the note is optional.
                                        val odpoved = withContext(Dispatchers.IO) { odeslatUpresneni(api, jmeno, pudaVerze, text) }
                                        // A null reply means the send failed. A reply with "ok"
                                        // true is accepted, and any other reply shows its "error"
                                        // text, or nothing after "Chyba:".
                                        vysledek = when { odpoved == null -> "Nepovedlo se odeslat."; odpoved.optBoolean("ok") -> "Zadáno."; else -> "Chyba: ${odpoved.optString("error", "")}" }
                                        // The draft is cleared after every outcome, including a
                                        // failed send.
                                        text = ""
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 42.dp),
                            ) { Text("Zadat", fontSize = 14.sp) }
                            // The result stays under this card even after it is collapsed and
                            // reopened, because it is remembered per list item.
                            if (vysledek.isNotBlank()) Text(vysledek, fontSize = 12.sp)
                        }
                    }
                }
            }
            Text("Totéž je v Obsidianu: Brain/vault/Ucebnice/_uceni_rozcestnik.md", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 16.dp))
        }
    }
}
