/*
 * Shows each file-list entry as a full-width clickable card whose body comes from
 * SouboryCardContent with the shared menu, rename and delete states. A tap on a folder moves the
 * shared path into it; a tap on a file fetches it on the IO dispatcher and opens it, writing any
 * exception into the shared message state.
 */
package cz.pelvimex.ai.ui.soubory

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private class SouboryItemCard(
    private val items: List<JSONObject>,
    private val rozsah: CoroutineScope,
    private val api: MobileApi,
    private val kontext: Context,
    private val cesta: MutableState<String>,
    private val hlaska: MutableState<String>,
    private val korenKlic: MutableState<String>,
    private val nabidkaPro: MutableState<String?>,
    private val prejmenovava: MutableState<JSONObject?>,
    private val novyNazev: MutableState<String>,
    private val maze: MutableState<JSONObject?>
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val item = items[i]
        val nazev = item.optString("name"); val jeSlozkou = jeSlozka(item)
        // The click lambda is remembered against these keys, so it is not rebuilt on every
        // recomposition while they stay equal.
        val onClick: () -> Unit = remember(jeSlozkou, item, nazev, rozsah, api, kontext) { {
            if (jeSlozkou) { cesta.value = item.optString("path") }
            else {
                // Launched in the supplied scope, so the download runs outside composition and
                // lasts only as long as that scope.
                rozsah.launch {
                    try {
                        val soubor = withContext(Dispatchers.IO) { ziskejSoubor(api, kontext, item.optString("path"), nazev, korenKlic) }
                        otevriSoubor(soubor, nazev, kontext) {}
                    } catch (e: Exception) { hlaska.value = "Chyba: " + (e.message ?: "neznámá") }
                }
            }
        } }
        Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
            SouboryCardContent(item, jeSlozkou, nazev, nabidkaPro, prejmenovava, novyNazev, maze)
        }
    }
}
