/*
 * Runs a remote-desktop screen in two phases, switched by pripojeno. While it is false, a loop
 * asks the PlochaKlient for reachable machines and lists them, and tapping one starts pripoj and
 * switches to the connected phase at once. In the connected phase the client's Video fills a black
 * area. Taps and long presses on it are mapped to fractions of the picture and sent as left and
 * right clicks, and a bottom bar sends typed text and two keys. Odpojit sets pripojeno back to
 * false, which restarts the search, and stav is the single status line both phases share.
 */
package cz.pelvimex.ai.ui.plocha

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.plocha.PlochaKlient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VzdalenaPlochaScreen(api: MobileApi, zpet: () -> Unit) {
    val ctx = LocalContext.current
    // remember has no keys, so one client lasts for the whole time the screen is composed, even if
    // api changes.
    val klient = remember { PlochaKlient(api, ctx) }
    var stroje by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var stav by remember { mutableStateOf("") }
    var pripojeno by remember { mutableStateOf(false) }
    var psani by remember { mutableStateOf("") }
    // Holds the width and height reported by the video. It is null until the first report, and
    // while it is null every tap is dropped.
    var rozmerVidea by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Dokud neni pripojeno, kazdych 10 s znovu hleda pocitace
    LaunchedEffect(pripojeno) {
        // The effect is keyed on pripojeno, so connecting cancels the running loop at its next
        // suspension point and relaunches here, returning at once. Disconnecting relaunches it to
        // search again.
        if (pripojeno) return@LaunchedEffect
        // This is set only before the loop, so the spinner below shows only during the first scan
        // of each search round. Later scans only switch stav between the empty-list message and
        // "".
        stav = "Hledám počítače…"
        while (!pripojeno) {
            // The lookup runs on the IO dispatcher and its result replaces the list wholesale, so
            // a machine that stops answering vanishes on the next pass.
            val nalezene = withContext(Dispatchers.IO) { klient.stroje() }
            stroje = nalezene
            stav = if (nalezene.isEmpty()) "Žádný počítač se nehlásí. Na cílovém počítači musí běžet SENTRA."
            else ""
            delay(10000)
        }
    }

    // Closes the client when the screen leaves composition. The back button also closes it, so on
    // that path ukonci runs twice.
    DisposableEffect(Unit) { onDispose { klient.ukonci() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Vzdálená plocha") },
                navigationIcon = {
                    IconButton(onClick = { klient.ukonci(); zpet() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                    }
                },
                actions = {
                    if (pripojeno) {
                        // Setting pripojeno to false brings back the list and restarts the search
                        // effect, which also overwrites any failure message with the searching
                        // text.
                        TextButton(onClick = { klient.ukonci(); pripojeno = false }) { Text("Odpojit") }
                    }
                }
            )
        }
    ) { vnitrek ->
        Column(Modifier.padding(vnitrek).fillMaxSize()) {
            // A blank status takes no space. In the connected phase this line carries the failure
            // reason passed back by pripoj.
            if (!stav.isBlank()) {
                Text(stav, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            }

            if (!pripojeno) {
                // seznam nalezenych pocitacu -> tuknuti = pripojit
                LazyColumn(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each entry is a JSON object: "id" goes to pripoj and "nazev" is the label,
                    // and optString yields an empty string when a key is missing. pripojeno flips
                    // before the callback can answer, so the view switches without waiting for the
                    // outcome.
                    items(stroje) { stroj ->
                        TextButton(onClick = {
                            stav = ""
                            // A failure keeps the remote view open with the reason in the status
                            // line; "Odpojit" goes back to the list.
                            klient.pripoj(stroj.optString("id")) { ok, duvod -> if (!ok) stav = duvod.orEmpty() }
                            pripojeno = true
                        }) { Text(stroj.optString("nazev")) }
                    }
                }
                // The spinner shows only while the list is empty and the round's first scan has
                // not finished. A finished scan sets stav to either the empty-list message or "",
                // which hides it.
                if (stroje.isEmpty() && stav.startsWith("Hledám")) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    }
                }
            } else {
                // plocha ciloveho pocitace + dotyk
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth().background(Color.Black)
                ) {
                    // Constraints are in pixels, the same unit as tap offsets, so naPlochu needs
                    // no density conversion.
                    val sirka = constraints.maxWidth.toFloat()
                    val vyska = constraints.maxHeight.toFloat()
                    // bod dotyku -> souradnice na plose ciloveho pocitace
                    fun naPlochu(bod: Offset): Pair<Float, Float>? {
                        val (w, h) = rozmerVidea ?: return null
                        // The renderer fits the video into the box keeping its aspect, centred,
                        // and klik takes 0..1 fractions of the picture. Box 1000x1000, video 16:9:
                        // the picture is 1000x562.5 from y = 218.75, so a tap at (500, 500)
                        // becomes (0.5, 0.5). Taps on the bars are clamped to the edge by klik.
                        val pomer = w.toFloat() / h.toFloat()
                        // A box wider than the video puts bars on the left and right. For example,
                        // a 2000x1000 box with a 4:3 video gives a 1333.3x1000 picture starting at
                        // x = 333.3, so a tap at (1000, 500) maps to (0.5, 0.5).
                        val (obrazSirka, obrazVyska) =
                            if (sirka / vyska > pomer) pomer * vyska to vyska else sirka to sirka / pomer
                        return (bod.x - (sirka - obrazSirka) / 2f) / obrazSirka to (bod.y - (vyska - obrazVyska) / 2f) / obrazVyska
                    }
                    // Video is drawn first, so the transparent Box after it sits on top and
                    // receives the touches. The size callback feeds rozmerVidea.
                    klient.Video(Modifier.fillMaxSize()) { w, h -> rozmerVidea = w to h }
                    Box(
                        Modifier.fillMaxSize().pointerInput(sirka, vyska) {
                            detectTapGestures(
                                onTap = { bod -> naPlochu(bod)?.let { (x, y) -> klient.klik(x, y, "levé") } },
                                onLongPress = { bod -> naPlochu(bod)?.let { (x, y) -> klient.klik(x, y, "pravé") } }
                            )
                        }
                    )
                }
                // ovladaci lista: psani textu + specialni klavesy
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        psani,
                        { psani = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Text") },
                        singleLine = true
                    )
                    // An empty field sends nothing, and after sending the field is cleared.
                    TextButton(onClick = {
                        if (psani.isNotEmpty()) { klient.text(psani); psani = "" }
                    }) { Text("Poslat") }
                    // Enter and Backspace are sent by name through klavesa, separately from the
                    // text sent by Poslat.
                    TextButton(onClick = { klient.klavesa("Enter") }) { Text("Enter") }
                    TextButton(onClick = { klient.klavesa("Backspace") }) { Text("⌫") }
                }
                Text(
                    "Ťuknutí = klik · dlouhé podržení = pravé tlačítko · dvěma prsty = kolečko",
                    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
