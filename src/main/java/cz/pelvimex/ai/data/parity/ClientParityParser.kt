/*
 * Turns the hub_tiles array of a JSON object into ParityHubTile values sorted by their order
 * field; a missing array yields an empty list.
 */
package cz.pelvimex.ai.data.parity

import org.json.JSONArray
import org.json.JSONObject

object ClientParityParser {
    fun parseHubTiles(json: JSONObject): List<ParityHubTile> {
        val arr = json.optJSONArray("hub_tiles") ?: JSONArray()
        val out = ArrayList<ParityHubTile>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or whose key is blank after trimming, are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val key = o.optString("key").trim()
            if (key.isEmpty()) continue
            // Missing fields fall back: title to the key, route to "/key", and order to the index
            // times ten (index 3 gives 30); span is clamped, so 0 becomes 1 and 9 becomes 4.
            out.add(
                ParityHubTile(
                    key = key,
                    title = o.optString("title", key),
                    route = o.optString("route", "/$key"),
                    layout = o.optString("layout", ""),
                    order = o.optInt("order", i * 10),
                    span = o.optInt("span", 1).coerceIn(1, 4),
                    status = o.optString("status", "planned"),
                ),
            )
        }
        return out.sortedBy { it.order }
    }
}
