package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the captured states so it can be passed wherever a no-argument callback is expected. Each
 * call forwards all of them to lambda14Body in this exact order.
 */
internal class PoznamkyScreenLambda14(private val scope: CoroutineScope, private val poznamka: Poznamka, private val api: MobileApi, private val selectedShareRecipients: MutableState<Set<String>>, private val state: MutableState<Boolean>, private val parent: MutableState<List<PoznamkaTag>>, private val availableTags: MutableState<List<PoznamkaTag>>, private val onHotovo: MutableState<String?>, private val textState: MutableState<String?>, private val parent2: MutableState<String?>, private val flagState: MutableState<Boolean>) : () -> Any? {
    override fun invoke() = lambda14Body(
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
