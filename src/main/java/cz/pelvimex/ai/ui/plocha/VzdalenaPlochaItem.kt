/*
 * Instances are invoked per lazy-list index, look up that JSONObject and pass it, with the shared
 * client and both MutableState holders, to VzdalenaPlochaCardContent.
 */
package cz.pelvimex.ai.ui.plocha

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cz.pelvimex.ai.data.plocha.PlochaKlient

import org.json.JSONObject

// Renders one entry of the remote desktop list as a full-width card.
class VzdalenaPlochaItem(
    private val items: List<JSONObject>,
    private val klient: PlochaKlient,
    private val stav: MutableState<PlochaStav>,
    private val pripojeno: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
        val item = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // The states go in as holders, not values, so the card content shares them.
            VzdalenaPlochaCardContent(klient, item, stav, pripojeno)
        }
    }
}
