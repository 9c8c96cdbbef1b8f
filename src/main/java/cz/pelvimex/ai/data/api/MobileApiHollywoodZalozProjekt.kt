/*
 * Posts nazev, napis, prechod and kvalita as one JSON object to create a project, on the IO
 * dispatcher; every value is sent as given, blank ones included, unlike the preset filtering in
 * hollywoodPridejZaber.
 */
package cz.pelvimex.ai.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST hollywood/projekt — založí projekt. */
internal suspend fun MobileApi.hollywoodZalozProjekt(
    nazev: String,
    napis: String,
    prechod: String,
    kvalita: String,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("nazev", nazev)
        .put("napis", napis)
        .put("prechod", prechod)
        .put("kvalita", kvalita)
    postJson(coreUrl("hollywood/projekt"), body, pub = true)
}
