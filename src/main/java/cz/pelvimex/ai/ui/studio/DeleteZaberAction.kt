package cz.pelvimex.ai.ui.studio

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Akce: smaže záběr a znovu načte stav. */
internal class DeleteZaberAction(
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val zaber: Zaber,
    private val vybrany: MutableState<Projekt?>,
    private val celkem: MutableState<Int>,
    private val hotovych: MutableState<Int>,
    private val bezi: MutableState<Boolean>,
    private val odhad: MutableState<Int?>,
    private val odhadZCeho: MutableState<String?>,
    private val zabery: MutableState<List<Zaber>>,
    private val hlaska: MutableState<String?>,
    private val chyba: MutableState<Boolean>,
) {
    operator fun invoke() {
        scope.launch {
            // The selection is read when the coroutine runs; with none selected it returns
            // silently, with no message.
            val projekt = vybrany.value ?: return@launch
            try {
                api.hollywoodSmazZaber(projekt.id, zaber.id)
                // Counts, estimate and shot list are reloaded only after a successful delete; on
                // failure they stay untouched.
                nactiStav(api, vybrany, celkem, hotovych, bezi, odhad, odhadZCeho, zabery, hlaska, chyba)
                rekni(hlaska, chyba, "Záběr smazán.")
            } catch (e: Exception) {
                rekni(hlaska, chyba, "Nepodařilo se smazat: ${e.message}", true)
            }
        }
    }
}
