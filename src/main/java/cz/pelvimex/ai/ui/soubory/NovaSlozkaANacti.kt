package cz.pelvimex.ai.ui.soubory

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun novaSlozkaANacti(nacita: MutableState<Boolean>, api: MobileApi, nazev: String, korenKlic: MutableState<String>, cesta: MutableState<String>, hlaska: MutableState<String>, polozky: MutableState<List<JSONObject>>) {
    // The reload starts only after creation finishes on IO. A failed creation returns null, and
    // the reload runs either way.
    withContext(Dispatchers.IO) { vytvorSlozku(api, nazev, korenKlic.value, cesta.value) }; souboryScreenNacti(nacita, api, korenKlic, cesta, hlaska, polozky)
}
