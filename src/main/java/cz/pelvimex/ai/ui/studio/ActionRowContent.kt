package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item with the two studio action buttons; each one launches its action in the screen's scope.
internal class ActionRowContent(private val rozsah: CoroutineScope, private val api: MobileApi, private val vybrany: MutableState<Projekt?>, private val hlaska: MutableState<String?>, private val chyba: MutableState<Boolean>, private val bezi: MutableState<Boolean>) {
    /**
     * Each tap launches a new coroutine in rozsah, so the action outlives this row's composition
     * and stops only when that scope is cancelled. Only the first action is handed the running
     * flag.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = {
                Button(
                    onClick = {
                        rozsah.launch { runStudioActionOne(api, vybrany, hlaska, chyba, bezi) }
                    },
                    content = { StudioActionOneLabel() }
                )
                OutlinedButton(
                    onClick = {
                        rozsah.launch { runStudioActionTwo(api, vybrany, hlaska, chyba) }
                    },
                    content = { StudioActionTwoLabel() }
                )
            })
    }
}
