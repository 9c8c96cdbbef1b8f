package cz.pelvimex.ai.ui.soubory

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Na pozadí provede operaci se starým a novým jménem a pak znovu načte obsah složky.
internal suspend fun nacitejSlozku(
    api: MobileApi, stara: String, jmeno: String,
    korenKlic: MutableState<String>, cesta: MutableState<String>,
    nacita: MutableState<Boolean>, hlaska: MutableState<String>,
    polozky: MutableState<List<JSONObject>>
) {
    // The rename runs on the IO dispatcher and finishes before the reload, so the listing already
    // shows the new name.
    withContext(Dispatchers.IO) { prejmenujPolozku(api, stara, jmeno, korenKlic.value, cesta.value) }
    souboryScreenNacti(nacita, api, korenKlic, cesta, hlaska, polozky)
}
