package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cz.pelvimex.ai.data.api.MobileApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Řádek s počtem snímků a tlačítkem, které na pozadí spustí generování záběrů. */
@Composable
fun OAnketaContentCC(
    rozsah: CoroutineScope,
    api: MobileApi,
    vybrany: MutableState<Projekt?>,
    hlaska: MutableState<String>,
    chyba: MutableState<Boolean>,
    popisZaberu: MutableState<String>,
    snimku: MutableState<String>,
    presetyVyber: MutableState<Map<String, String>>,
    celkem: MutableState<Int>,
    hotovych: MutableState<Int>,
    bezi: MutableState<Boolean>,
    odhad: MutableState<Int>,
    odhadZCeho: MutableState<String>,
    zabery: MutableState<List<Zaber>>,
) {
    // The weighted field takes whatever width the button leaves.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only digits are kept, so pasting "12a" leaves "12" and a minus sign is dropped; the
        // field can still end up empty.
        OutlinedTextField(
            value = snimku.value,
            modifier = Modifier.weight(1f),
            singleLine = true,
            // Do pole projdou jen číslice.
            onValueChange = { v ->
                val cisla = v.filter { it.isDigit() }
                snimku.value = cisla
            },
            label = { Text("Počet snímků") },
        )

        Button(
            onClick = {
                rozsah.launch {
                    // The chain runs in rozsah, so onClick returns at once and each click starts
                    // its own coroutine.
                    spustitRetezec(
                        api,
                        vybrany,
                        hlaska,
                        chyba,
                        popisZaberu,
                        snimku,
                        presetyVyber,
                        celkem,
                        hotovych,
                        bezi,
                        odhad,
                        odhadZCeho,
                        zabery,
                    )
                }
            },
            modifier = Modifier,
        ) {
            // No content description, because the text beside the icon already labels the button.
            Icon(Icons.Default.Movie, null)
            Spacer(Modifier.width(8.dp))
            Text("Spustit řetězec")
        }
    }
}
