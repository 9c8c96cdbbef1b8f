/*
 * Uploads a picked file on the IO dispatcher while the shared message state reports progress and
 * then the outcome, and reloads the folder listing in either case.
 */
package cz.pelvimex.ai.ui.soubory

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Nahraje vybraný soubor a po každém výsledku obnoví seznam.
internal suspend fun nahrajAObnov(
    hlaska: MutableState<String>, api: MobileApi, kontext: Context, uri: Uri,
    korenKlic: MutableState<String>, cesta: MutableState<String>,
    nacita: MutableState<Boolean>, polozky: MutableState<List<JSONObject>>
) {
    // Set before switching to IO, so the progress text stays visible for the whole upload.
    hlaska.value = "Nahrávám…"
    val ok = withContext(Dispatchers.IO) { nahrajSoubor(api, kontext, uri, korenKlic, cesta) }
    // při úspěchu hlášku vynulujeme, jinak ukážeme chybu
    hlaska.value = if (ok) "" else "Nahrání se nepovedlo."
    souboryScreenNacti(nacita, api, korenKlic, cesta, hlaska, polozky)
}
