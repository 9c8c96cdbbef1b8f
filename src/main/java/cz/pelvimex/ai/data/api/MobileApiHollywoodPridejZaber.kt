/*
 * Posts a new shot for one project as JSON on the IO dispatcher and returns the parsed JSON reply.
 */
package cz.pelvimex.ai.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST hollywood/zaber/{projektId} — přidá záběr; prázdné presety se vynechají. */
internal suspend fun MobileApi.hollywoodPridejZaber(
    popis: String,
    predloha: String,
    snimku: Int,
    presety: Map<String, String>,
    projektId: String,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("popis", popis)
        .put("predloha", predloha)
        .put("snimku", snimku)
    // An empty map leaves out the presety key entirely, but a map holding only blank values still
    // sends an empty object.
    if (presety.isNotEmpty()) {
        val p = JSONObject()
        presety.forEach { (k, v) -> if (v.isNotBlank()) p.put(k, v) }
        body.put("presety", p)
    }
    postJson(coreUrl("hollywood/zaber/$projektId"), body, pub = true)
}
