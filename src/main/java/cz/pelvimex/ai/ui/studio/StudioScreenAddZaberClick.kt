package cz.pelvimex.ai.ui.studio

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler that adds the described shot in the background.
internal fun studioScreenAddZaberClick(
    scope: CoroutineScope,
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
): () -> Unit = {
    scope.launch {
        // Runs in the given scope, so the click returns at once; cancelling that scope also
        // cancels the add and the reload that follows.
        studioScreenAddZaber(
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
}
