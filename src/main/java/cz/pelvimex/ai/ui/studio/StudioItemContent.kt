package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope

// Renders the shot at the given index as a full-width card.
internal class StudioItemContent(private val items: List<Zaber>, private val rozsah: CoroutineScope, private val api: MobileApi, private val vybrany: MutableState<Projekt?>, private val celkem: MutableState<Int>, private val hotovych: MutableState<Int>, private val bezi: MutableState<Boolean>, private val odhad: MutableState<Int?>, private val odhadZCeho: MutableState<String>, private val zabery: MutableState<List<Zaber>>, private val hlaska: MutableState<String?>, private val chyba: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads from items as passed in, not from zabery; an index past its end throws.
        val zaber = items.get(index)
        // The card gets every shared state so its actions update the same progress, list and
        // message this screen shows.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                zaberCardContent(zaber, rozsah, api, vybrany, celkem, hotovych, bezi, odhad, odhadZCeho, zabery, hlaska, chyba)
            }
        )
    }
}
