/*
 * Builds the item lambda for a lazy row of shared-folder chips. Each chip's label prefers the name
 * of the folder in slozky with the same id, then the item's own nazev, then the fixed label
 * "sdílená", and it appends poradi when that is positive. Chips are never drawn as selected,
 * whatever filtr holds. A click goes through SharedFolderClick, which sets filtr to the folder id
 * and turns sdileneSeMnou on, whereas the own-folder chips turn it off.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun SharedFolderFilterChip(items: List<Slozka>, filtr: MutableState<String>, sdileneSeMnou: MutableState<Boolean>, slozky: MutableState<List<Slozka>>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onClick = remember(item) {
        SharedFolderClick(item, filtr, sdileneSeMnou)
    }
    FilterChip(
        selected = false,
        onClick = onClick,
        label = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Share, null, Modifier.size(16.dp))
            }
            Spacer(modifier = Modifier.width(6.dp))
            val slozkaName = slozky.value?.firstOrNull { it.id == item.id }?.nazev ?: item.nazev
            Text(slozkaName ?: "sdílená")
            if (item.poradi > 0) {
                Text("  " + item.poradi)
            }
        })
}

/** Click of a shared folder chip: filters by that folder and stays in the shared scope. */
internal class SharedFolderClick(
    private val item: Slozka,
    private val filtr: MutableState<String>,
    private val sdileneSeMnou: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        filtr.value = item.id
        sdileneSeMnou.value = true
    }
}
