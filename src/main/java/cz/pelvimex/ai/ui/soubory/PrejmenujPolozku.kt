/*
 * Renames an item to the new name placed under the current path; a blank path leaves the name
 * bare.
 */
package cz.pelvimex.ai.ui.soubory

import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

internal suspend fun prejmenujPolozku(api: MobileApi, stary: String, novy: String, korenKlic: String, cesta: String): JSONObject? {
    val cilovy = if (cesta.isBlank()) novy else "$cesta/$novy"; return api.souboryPrejmenuj(korenKlic, stary, cilovy)
}
