/*
 * Requests a new folder whose name is prefixed by the current path unless that path is blank.
 */
package cz.pelvimex.ai.ui.soubory

import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

internal suspend fun vytvorSlozku(api: MobileApi, nazev: String, korenKlic: String, cesta: String): JSONObject? {
    val celyNazev = if (cesta.isBlank()) nazev else "$cesta/$nazev"; return api.souboryVytvor(korenKlic, "", celyNazev)
}
