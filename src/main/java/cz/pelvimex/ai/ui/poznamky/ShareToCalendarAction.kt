package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the captured states so it can be passed wherever a no-argument callback is expected. Each
 * call forwards all of them to launchShareToCalendar in this exact order.
 */
internal class ShareToCalendarAction(private val scope: CoroutineScope, private val poznamka: Poznamka, private val api: MobileApi, private val selectedShareRecipients: MutableState<Set<String>>, private val state: MutableState<Boolean>, private val parent: MutableState<List<PoznamkaTag>>, private val availableTags: MutableState<List<PoznamkaTag>>, private val onHotovo: MutableState<String?>, private val textState: MutableState<String?>, private val parent2: MutableState<String?>, private val flagState: MutableState<Boolean>) : () -> Any? {
    override fun invoke() = launchShareToCalendar(
        scope,
        poznamka,
        api,
        selectedShareRecipients,
        state,
        parent,
        availableTags,
        onHotovo,
        textState,
        parent2,
        flagState
    )
}

/**
 * Body of the share dialog's "Odeslat" when it is passed as a plain callback: the calendar task
 * and the share for the chosen people, reported through [onHotovo]. The other states are only
 * carried along.
 */
internal fun launchShareToCalendar(
    scope: CoroutineScope,
    poznamka: Poznamka,
    api: MobileApi,
    selectedShareRecipients: MutableState<Set<String>>,
    state: MutableState<Boolean>,
    parent: MutableState<List<PoznamkaTag>>,
    availableTags: MutableState<List<PoznamkaTag>>,
    onHotovo: MutableState<String?>,
    textState: MutableState<String?>,
    parent2: MutableState<String?>,
    flagState: MutableState<Boolean>,
): Any? = scope.launch {
    shareToCalendarAndReport(api, poznamka, selectedShareRecipients) { onHotovo.value = it }
}
