package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.Pair
import kotlin.Triple

/**
 * Dropdown for one preset group: the field shows the chosen name, and each entry of skupina.third
 * becomes a selectable item.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class StudioScreenMenuBoxContent(
    private val nazevVybrane: String,
    private val skupina: Triple<String, String, List<Pair<String, String>>>,
    private val otevreno: MutableState<Boolean>,
    private val presetyVyber: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        OutlinedTextField(
            value = nazevVybrane,
            onValueChange = StudioScreenTextChangeIgnored,
            readOnly = true,
            label = StudioScreenSearchLabel(skupina),
            trailingIcon = StudioScreenExpandIcon(otevreno),
            modifier = with(scope) { Modifier.fillMaxWidth().menuAnchor() },
        )
        val expanded = otevreno.value
        // Remembered without keys, so this lambda keeps the otevreno given on first composition.
        val onDismiss = remember { { StudioScreenDismissMenu(otevreno) } }
        scope.ExposedDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
            skupina.third.forEach { pair ->
                val onClick = remember(skupina, pair) { { StudioScreenPresetSelected(skupina, pair, presetyVyber, otevreno) } }
                DropdownMenuItem(
                    text = StudioScreenPresetItemText(pair),
                    onClick = onClick,
                )
            }
        }
    }
}
