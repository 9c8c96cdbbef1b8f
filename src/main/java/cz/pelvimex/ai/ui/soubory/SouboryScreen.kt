/*
 * Shows a server-side file browser screen: it loads the available roots, lists the folder given by
 * korenKlic and cesta, and lets the user open, upload, create, rename and delete entries through
 * MobileApi. Changing korenKlic or cesta re-runs the listing through a LaunchedEffect, and each
 * upload, create, rename or delete ends by calling nacti() so the list reflects the server.
 * Opening downloads the file through the API, wraps it in a FileProvider URI and hands it to an
 * external app with a VIEW intent. The top-level helpers classify listing entries, format sizes,
 * pick icons and guess MIME types from the file suffix.
 */
package cz.pelvimex.ai.ui.soubory

import android.content.Intent
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * ax_soubory v mobilu: výpis složky, otevření (stáhne a spustí externí aplikací),
 * nahraní, vytvoření složky, přejmenování, mazání.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SouboryScreen(api: MobileApi, zpet: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var koreny by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) } // (key, label)
    // Starts as "brain", so the first listing uses that key before any root has been picked from
    // koreny.
    var korenKlic by remember { mutableStateOf("brain") }
    var cesta by remember { mutableStateOf("") } // relativní v rámci kořene
    var polozky by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var hlaska by remember { mutableStateOf("") }
    var nacita by remember { mutableStateOf(false) }
    var nabidkaPro by remember { mutableStateOf("") } // jméno položky s otevřenou nabídkou akcí
    // A non-null entry shows the rename dialog for that entry, and setting it back to null closes
    // it. maze works the same way for the delete dialog.
    var prejmenovava by remember { mutableStateOf<JSONObject?>(null) }
    var novyNazev by remember { mutableStateOf("") }
    var novaSlozka by remember { mutableStateOf(false) }
    var nazevSlozky by remember { mutableStateOf("") }
    var maze by remember { mutableStateOf<JSONObject?>(null) }

    // Accepts either a "roots" or an "items" array. Each entry's key comes from "key", or else
    // "root_key", and entries with neither are dropped. The label falls back to the key, so
    // {"root_key":"x"} becomes ("x","x").
    suspend fun nactiKoreny() {
        withContext(Dispatchers.IO) {
            val d = api.souboryKoreny()
            // Primárně 'roots', záložně 'items'.
            val arr = d?.optJSONArray("roots") ?: d?.optJSONArray("items") ?: JSONArray()
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val k = o.optString("key").ifBlank { o.optString("root_key") }
                if (k.isBlank()) null else k to (o.optString("label").ifBlank { k })
            }
            koreny = list
        }
    }
    // The loading flag brackets only the IO call. A null response keeps the previous polozky and
    // shows a message. A response without "items" or "files" gives an empty list.
    suspend fun nacti() {
        nacita = true
        val d = withContext(Dispatchers.IO) { api.souboryVypis(korenKlic, cesta) }
        nacita = false
        if (d == null) { hlaska = "Výpis se nenačetl — server neodpověděl."; return }
        val arr = d.optJSONArray("items") ?: d.optJSONArray("files") ?: JSONArray()
        polozky = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        hlaska = ""
    }

    // Otevření souboru: stáhne ho a otevře externí aplikací (FileProvider + VIEW).
    fun otevri(p: JSONObject) {
        val nazev = p.optString("name").ifBlank { "soubor" }
        // Prefers the server's "path" field. Otherwise it joins the current folder and the name:
        // with cesta "docs" and name "a.pdf" this gives "docs/a.pdf", and at the root just
        // "a.pdf".
        val relativni = p.optString("path").ifBlank { if (cesta.isBlank()) nazev else "$cesta/$nazev" }
        scope.launch {
            hlaska = "Stahuji $nazev…"
            val soubor = withContext(Dispatchers.IO) { api.souboryStahni(context, relativni = relativni, nazev = nazev, korenKlic = korenKlic) }
            hlaska = if (soubor == null) "Soubor se nepodařilo stáhnout." else ""
            if (soubor == null) return@launch
            // FileProvider.getUriForFile throws unless the authority matches a provider declared
            // for the app.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", soubor)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, typPodleNazvu(nazev))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser always lists the matching apps. If no activity can take the intent,
            // startActivity throws and the failure is shown as a message instead of crashing the
            // screen.
            runCatching { context.startActivity(Intent.createChooser(intent, nazev)) }
                .onFailure { hlaska = "Tenhle typ souboru telefon otevřít neumí." }
        }
    }

    // On first composition this loads the roots and then the listing. The effect on the next line
    // also fires once at start, so the initial listing is requested twice.
    LaunchedEffect(Unit) { nactiKoreny(); nacti() }
    LaunchedEffect(korenKlic, cesta) { nacti() }

    // OpenDocument returns null when the user cancels the picker, and then nothing is uploaded.
    val vyberSouboru = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val cr = context.contentResolver
            // DISPLAY_NAME may be missing (index -1), or the query may return null. Then the URI's
            // last segment is used, then "soubor". The query and the read run off the main thread.
            val nazev = withContext(Dispatchers.IO) {
                cr.query(uri, null, null, null, null)?.use { c ->
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (c.moveToFirst() && i >= 0) c.getString(i) else null
                }
            } ?: uri.lastPathSegment ?: "soubor"
            // Reads the whole file into memory before upload. A null stream is treated as
            // unreadable.
            val bytes = withContext(Dispatchers.IO) { cr.openInputStream(uri)?.use { it.readBytes() } }
            if (bytes == null) { hlaska = "Soubor se nepodařilo přečíst."; return@launch }
            // Success means only that the API returned a non-null response. The listing is
            // reloaded after success or failure alike.
            val ok = withContext(Dispatchers.IO) { api.souboryNahraj(korenKlic, cesta, nazev, bytes) } != null
            hlaska = if (ok) "Nahráno: $nazev" else "Nahrání selhalo."
            nacti()
        }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Soubory") },
            navigationIcon = { TextButton(onClick = zpet) { Text("Zpět") } },
            actions = {
                TextButton(onClick = { vyberSouboru.launch(arrayOf("*/*")) }) { Text("Nahrát") }
                TextButton(onClick = { nazevSlozky = ""; novaSlozka = true }) { Text("Nová složka") }
            })
    }) { vnitrek ->
        Column(modifier = Modifier.padding(vnitrek).fillMaxSize().padding(horizontal = 12.dp)) {
            // Výběr kořene + breadcrumb
            LazyRow(modifier = Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking a root also clears cesta, so browsing starts at that root's top level.
                items(koreny) { (k, popis) ->
                    TextButton(onClick = { korenKlic = k; cesta = "" }) { Text(popis) }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().horizontalScrollovani(),
                verticalAlignment = Alignment.CenterVertically) {
                // Shows the root key rather than its label, and tapping it returns to the root.
                TextButton(onClick = { cesta = "" }) { Text(korenKlic) }
                // Blank segments from leading, trailing or doubled slashes are dropped. For cesta
                // "a/b/c" the loop emits buttons a, b and c that set cesta to "a", "a/b" and
                // "a/b/c".
                val dily = cesta.split("/").filter { it.isNotBlank() }
                var predpona = ""
                for (d in dily) {
                    predpona = if (predpona.isBlank()) d else "$predpona/$d"
                    Text("›", color = MaterialTheme.colorScheme.outline)
                    // Copy the prefix into a val so each button's lambda keeps its own path. A
                    // lambda capturing the var predpona would see only its last value.
                    val target = predpona
                    TextButton(onClick = { cesta = target }) { Text(d) }
                }
            }
            if (hlaska.isNotBlank()) Text(hlaska, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 4.dp))
            if (nacita) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp); Text("  načítám…", style = MaterialTheme.typography.bodySmall)
            }
            if (polozky.isEmpty() && !nacita) Text("Tady nic není.", modifier = Modifier.padding(top = 16.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Sorting happens on each composition and leaves polozky itself unchanged.
                // compareByDescending on the Boolean puts folders (true) before files, then orders
                // by name.
                items(polozky.sortedWith(compareByDescending<JSONObject> { jeSlozka(it) }.thenBy { it.optString("name") })) { p ->
                    val nazev = p.optString("name")
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        TextButton(onClick = {
                            if (jeSlozka(p)) cesta = p.optString("path")
                            else otevri(p)
                        }, modifier = Modifier.weight(1f)) {
                            val ikona = if (jeSlozka(p)) "📁" else ikonaSouboru(nazev)
                            Text("$ikona $nazev  ${velikostText(p.optLong("size"))}")
                        }
                        TextButton(onClick = { nabidkaPro = nazev }) { Text("⋯") }
                        // The menu is expanded for the row whose name equals nabidkaPro. Each
                        // action clears nabidkaPro first so the menu closes.
                        DropdownMenu(expanded = nabidkaPro == nazev, onDismissRequest = { nabidkaPro = "" }) {
                            // Pre-fills the rename field with the current name.
                            DropdownMenuItem(text = { Text("Přejmenovat") }, onClick = { nabidkaPro = ""; novyNazev = nazev; prejmenovava = p })
                            DropdownMenuItem(text = { Text("Smazat") }, onClick = { nabidkaPro = ""; maze = p })
                        }
                    }
                }
            }
        }
    }

    // The name is trimmed and the dialog closes before the request. A blank name closes the dialog
    // without calling the API. The result of souboryVytvor is not inspected, and only the
    // refreshed list shows the outcome.
    if (novaSlozka) AlertDialog(onDismissRequest = { novaSlozka = false },
        title = { Text("Nová složka") },
        text = { OutlinedTextField(value = nazevSlozky, onValueChange = { nazevSlozky = it }, singleLine = true) },
        confirmButton = { TextButton(onClick = { val n = nazevSlozky.trim(); novaSlozka = false; if (n.isNotBlank()) scope.launch { api.souboryVytvor(korenKlic, cesta, n); nacti() } }) { Text("Vytvořit") } },
        dismissButton = { TextButton(onClick = { novaSlozka = false }) { Text("Zrušit") } })
    // Builds the relative path the same way otevri does, with "path" first and then cesta joined
    // with the name. The new name is trimmed, and a blank one skips the request.
    prejmenovava?.let { p ->
        AlertDialog(onDismissRequest = { prejmenovava = null },
            title = { Text("Přejmenovat") },
            text = { OutlinedTextField(value = novyNazev, onValueChange = { novyNazev = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = { val n = novyNazev.trim(); val rel = p.optString("path").ifBlank { if (cesta.isBlank()) p.optString("name") else "$cesta/${p.optString("name")}" }; prejmenovava = null; if (n.isNotBlank()) scope.launch { api.souboryPrejmenuj(korenKlic, rel, n); nacti() } }) { Text("Přejmenovat") } },
            dismissButton = { TextButton(onClick = { prejmenovava = null }) { Text("Zrušit") } })
    }
    // Deletion runs only after this confirmation. The dialog is closed before the request, and the
    // list is reloaded afterwards.
    maze?.let { p ->
        AlertDialog(onDismissRequest = { maze = null },
            title = { Text("Smazat ${p.optString("name")}?") },
            text = { Text("Tohle nejde vrátit zpět.") },
            confirmButton = { TextButton(onClick = { val rel = p.optString("path").ifBlank { if (cesta.isBlank()) p.optString("name") else "$cesta/${p.optString("name")}" }; maze = null; scope.launch { api.souborySmaz(korenKlic, rel); nacti() } }) { Text("Smazat") } },
            dismissButton = { TextButton(onClick = { maze = null }) { Text("Zrušit") } })
    }
}

// Pomocné funkce nad položkami výpisu (JSONObject)
@Composable
private fun Modifier.horizontalScrollovani(): Modifier = horizontalScroll(rememberScrollState())
/**
 * Accepts three listing shapes for a directory: an is_dir flag, type "dir" or kind "dir".
 */
fun jeSlozka(o: JSONObject): Boolean = o.optBoolean("is_dir", false) || o.optString("type") == "dir" || o.optString("kind") == "dir"
/**
 * Zero or negative sizes give an empty string, because folders or missing sizes come through
 * optLong as 0. Examples: 512 gives "512 B", 1536 gives "1 kB" (integer division) and 3145728
 * gives "3.0 MB". String.format uses the default locale, so the decimal separator can be a comma.
 */
fun velikostText(b: Long): String = when { b <= 0 -> ""; b < 1024 -> "$b B"; b < 1024*1024 -> "${b/1024} kB"; else -> String.format("%.1f MB", b/1024.0/1024.0) }
/**
 * Matches suffixes case-insensitively after lowercase(), so "PHOTO.JPG" gets the image icon, and
 * anything unmatched gets the plain document icon.
 */
fun ikonaSouboru(nazev: String): String { val n = nazev.lowercase(); return when { n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".webp") -> "🖼"; n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".mkv") -> "🎬"; n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".m4a") -> "🎵"; n.endsWith(".pdf") -> "📕"; n.endsWith(".zip") || n.endsWith(".tar") || n.endsWith(".gz") -> "🗜"; else -> "📄" } }

internal fun typPodleNazvu(nazev: String): String {
    val n = nazev.lowercase()
    return when {
        n.endsWith(".png") -> "image/png"
        n.endsWith(".jpg") || n.endsWith(".jpeg") -> "image/jpeg"
        n.endsWith(".webp") -> "image/webp"
        n.endsWith(".mp4") -> "video/mp4"
        n.endsWith(".mp3") -> "audio/mpeg"
        n.endsWith(".wav") -> "audio/wav"
        n.endsWith(".pdf") -> "application/pdf"
        n.endsWith(".txt") || n.endsWith(".md") || n.endsWith(".log") -> "text/plain"
        n.endsWith(".json") -> "application/json"
        else -> "*/*"
    }
}
