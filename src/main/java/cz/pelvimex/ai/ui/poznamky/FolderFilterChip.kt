/*
 * Builds the item lambda for a lazy row of folder filter chips, where each chip shows a folder
 * icon, the folder's name and, when positive, its poradi value. Both selection and clicks work on
 * two states the caller owns: filtr holds the chosen folder id, and sdileneSeMnou holds the
 * shared-scope flag. A chip is drawn as selected only when its id equals filtr and the shared flag
 * is off. Clicking it sets exactly that pair, so the chip becomes selected on the next
 * recomposition.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun FolderFilterChip(items: List<Slozka>, filtr: MutableState<String>, sdileneSeMnou: MutableState<Boolean>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val selected = filtr.value == item.id && !sdileneSeMnou.value
    val onClick = remember(item) {
        // Keyed on the folder, so recompositions reuse one click object until this index holds a
        // different folder.
        FolderFilterClick(item, filtr, sdileneSeMnou)
    }
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Folder, null, Modifier.size(16.dp))
            }
            Spacer(modifier = Modifier.width(6.dp))
            Text(item.nazev)
            if (item.poradi > 0) {
                Text("  " + item.poradi)
            }
        })
}

/** Click of a folder chip: filters by that folder, back in the user's own notes. */
internal class FolderFilterClick(
    private val item: Slozka,
    private val filtr: MutableState<String>,
    private val sdileneSeMnou: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        filtr.value = item.id
        sdileneSeMnou.value = false
    }
}
