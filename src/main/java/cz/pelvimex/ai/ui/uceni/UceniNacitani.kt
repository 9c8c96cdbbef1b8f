package cz.pelvimex.ai.ui.uceni

import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

/**
 * Přehled (co SENTRA ví) a metadata videí. Blokující, volá se na IO. Nikdy nevyhodí: část, která
 * se nenačte, je null, takže obrazovka ukáže aspoň tu druhou.
 */
fun loadUceni(api: MobileApi): Pair<JSONObject?, JSONObject?> {
    val prehled = runCatching { api.uceniPrehled() }.getOrNull()
    val videa = runCatching { api.uceniVidea() }.getOrNull()
    return prehled to videa
}

/**
 * Pošle upřesnění k videu [jmeno] ve verzi [verze]. Null znamená, že požadavek selhal; jinak
 * odpověď serveru ({ok} nebo {ok: false, error}).
 */
fun odeslatUpresneni(api: MobileApi, jmeno: String, verze: Int, text: String): JSONObject? =
    runCatching { api.uceniUpresneni(jmeno, verze, text) }.getOrNull()
