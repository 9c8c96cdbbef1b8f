package cz.pelvimex.ai.ui.plocha

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.plocha.PlochaKlient
import org.json.JSONObject

/**
 * One computer of the list: tapping it connects, as the screen's own list row does. A failed
 * connection reports its reason through [stav].
 */
@Composable
fun VzdalenaPlochaCardContent(
    klient: PlochaKlient,
    item: JSONObject,
    stav: MutableState<PlochaStav>,
    pripojeno: MutableState<Boolean>,
) {
    TextButton(onClick = {
        stav.value = PlochaStav()
        klient.pripoj(item.optString("id")) { ok, duvod -> if (!ok) stav.value = PlochaStav(duvod.orEmpty()) }
        pripojeno.value = true
    }) { Text(item.optString("nazev")) }
}
