package cz.pelvimex.ai.ui.soubory

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import cz.pelvimex.ai.data.api.MobileApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Výpis složky a otevření souboru pro pomocné soubory, které drží stav v MutableState; obrazovka
// SouboryScreen má stejnou logiku uvnitř sebe (nacti, otevri).

/** Načte složku korenKlic/cesta do polozky; null od serveru ohlásí v hlasce. */
internal suspend fun souboryScreenNacti(
    nacita: MutableState<Boolean>, api: MobileApi,
    korenKlic: MutableState<String>, cesta: MutableState<String>,
    hlaska: MutableState<String>, polozky: MutableState<List<JSONObject>>
) {
    nacita.value = true
    val d = withContext(Dispatchers.IO) { api.souboryVypis(korenKlic.value, cesta.value) }
    nacita.value = false
    if (d == null) { hlaska.value = "Výpis se nenačetl — server neodpověděl."; return }
    val arr = d.optJSONArray("items") ?: d.optJSONArray("files") ?: JSONArray()
    polozky.value = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    hlaska.value = ""
}

/**
 * Otevře stažený soubor externí aplikací přes FileProvider a ACTION_VIEW; bez souboru nedělá nic.
 * priChybe se zavolá, když soubor neumí otevřít žádná aplikace.
 */
internal fun otevriSoubor(soubor: File?, nazev: String, kontext: Context, priChybe: () -> Unit) {
    if (soubor == null) return
    val uri = FileProvider.getUriForFile(kontext, kontext.packageName + ".fileprovider", soubor)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, typPodleNazvu(nazev))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    runCatching { kontext.startActivity(Intent.createChooser(intent, nazev)) }
        .onFailure { priChybe() }
}
